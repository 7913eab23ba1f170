/*
 * Answers HTTP messages by turning the request path into an event class name, creating that event
 * and running it on a shared cached thread pool, then waiting up to a configured timeout for its
 * response. Static initialization reads the environment, loads face-verification core records from
 * the metadata database and builds two generator factories and pools, one standard and one V1,
 * failing class loading on any error. Each non-cancel event is handed generators that are borrowed
 * once and then kept in static fields for all later requests. A synchronized map from session id
 * to running futures is shared with every event and emptied for that session after each request.
 * setService must be called before dispatch, because a failed borrow stops that service.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.common.ffss.util.LoggerBuilder;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.jni.FvCoreInfo;
import com.zennolor.psn.ffss.jni.GeneratorPool;
import com.zennolor.psn.ffss.jni.msm.FvArrayGenerator;
import com.zennolor.psn.ffss.jni.msm.FvArrayGeneratorFactory;
import com.zennolor.psn.ffss.jni.msm.FvArrayGeneratorFactoryV1;
import com.zennolor.psn.ffss.jni.msm.FvArrayGeneratorInitialParameter;
import com.zennolor.psn.ffss.jni.msm.FvArrayGeneratorV1;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.event.FutureInfo;
import com.zennolor.pss.common.lgn.adaptor.manager.util.MddbInfoSearchThread;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.MetaStorageManagerService;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.MetastorageManagerEvent;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.NullBodyResponse;
import com.zennolor.pss.lgn.adaptor.metastoragemanager.event.XStatus;
import com.zennolor.pss.mdw.common.menvironment.EnvironmentException;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.body.NullBody;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;
import com.zennolor.pss.tcpip.http.server.HttpDispatcher;
import com.zennolor.pss.tcpip.http.server.HttpEvent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.xml.sax.SAXException;

public class MetaStorageManagerDispatcher extends HttpDispatcher{
	/** ロガー */
	protected static final ThrowableLogger LOGGER = LoggerBuilder.getLogger();
	/** Mddb情報格納用キー：コアのファイルパス */
	protected static final String MDDB_INFO_CORE_FILE_PATH = "core_file_path";
	/** Mddb情報格納用キー：モデルのファイルパス */
	protected static final String MDDB_INFO_FV_MODEL_PATH = "fv_model_path";
	/** Mddb情報格納用キー：コア種別  */
	protected static final String MDDB_INFO_CORE_VERSION = "core_version";
	/** マルチスレッド用Executor Service */
	private static final ExecutorService exec = Executors.newCachedThreadPool();
	/** プロセス管理用 */
	private static final Map<String,List<FutureInfo>> process = Collections.<String, List<FutureInfo>>synchronizedMap(new HashMap<String, List<FutureInfo>>());
	/** デフォルト文字セット */
	private static final Charset DEFAULT_CHARSET;
	/** ファクトリ */
	private static FvArrayGeneratorFactory factory;
	/** 特徴情報生成ループプール */
	private static GeneratorPool<FvArrayGenerator, FvArrayGeneratorInitialParameter, FvArrayGeneratorFactory> pool;
	/** タイムアウト時間[ミリ秒] */
	private static long timeOut;
	/** ファクトリ */
	private static FvArrayGeneratorFactoryV1 factoryV1;
	/** 特徴情報生成ループプール */
	private static GeneratorPool<FvArrayGeneratorV1, FvArrayGeneratorInitialParameter, FvArrayGeneratorFactoryV1> poolV1;
	/** ジェネレータ */
	private static FvArrayGenerator fag = null;
	/** MSMS*/
	private static MetaStorageManagerService msms;
	/** ジェネレータ(V1) */
	private static FvArrayGeneratorV1 fagV1 = null;
	/** V1コアを使用するか */
	private static Boolean fUseV1Core = false;

	static {
		// Steps run in this order, and any exception thrown here, including a non-numeric pool
		// size from Integer.valueOf, fails class initialization so no dispatcher can be created.
		IEnvironment env = LoggerBuilder.getEnv();
		try {
			DEFAULT_CHARSET = Charset.forName(env.getValue("default-charset"));
		} catch (
				IllegalArgumentException e) {
			throw new ExceptionInInitializerError(e);
		}

		// getInitParam runs before the pool is built because the factory needs the core records it
		// loads from the database.
		try {
			factory = FvArrayGeneratorFactory.getInstance(getInitParam(env));
			pool = GeneratorPool.getInstance(
					factory,
					Integer.valueOf(env.getValue("face_feature_generator_pool_max_idle")),
					Integer.valueOf(env.getValue("init_idle_capacity")));
		} catch (JNIException e) {
			throw new ExceptionInInitializerError(e);
		}

		// The V1 factory has its own parameter set, and calling getInitParamV1 here is also what
		// sets fUseV1Core.
		try {
			LOGGER.logWrite("0057","★★★FvArrayGeneratorFactoryV1 インスタンス取得");
			factoryV1 = FvArrayGeneratorFactoryV1.getInstance(getInitParamV1(env));
			LOGGER.logWrite("0057","★★★FvArrayGeneratorFactoryV1 インスタンス取得完了");

			poolV1 = GeneratorPool.getInstance(
					factoryV1,
					Integer.valueOf(env.getValue("face_feature_generator_pool_max_idle")),
					Integer.valueOf(env.getValue("init_idle_capacity")));

			LOGGER.logWrite("0057","★★★GeneratorPool 完了");
		} catch (JNIException e) {
			LOGGER.logWrite("0091", e);
			throw new ExceptionInInitializerError(e);
		}

		// Read as milliseconds by dispatch's future.get; for example a value of 30000 lets an
		// event run 30 seconds before a timeout response.
		timeOut = Long.valueOf(env.getValue("search_time_out"));
	}

	/**
	 * 特徴情報生成クラス初期パラメータ編集
	 *
	 * @param env 環境
	 * @return 編集された初期パラメータ
	 */
	private static FvArrayGeneratorInitialParameter getInitParam(IEnvironment env) {
		// Copies the generator settings from the environment, then appends one FvCoreInfo for each
		// core record returned by the database query.
		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		FvArrayGeneratorInitialParameter initParam = new FvArrayGeneratorInitialParameter();
		initParam.setMaxIDNum(env.getValue("fvArrayGeneratorMaxIdNum"));
		initParam.setFaceDetectModelPath(env.getValue("faceDetectModelPath"));
		initParam.setPointDetectModelPath(env.getValue("point_detect_model_path"));
		initParam.setEvaluationValueA(env.getValue("evaluationValueA"));
		initParam.setEvaluationValueB(env.getValue("evaluationValueB"));
		initParam.setEyeIntervalValue(env.getValue("eyeIntervalValue"));
		initParam.setImgWidthMin(env.getValue("imgWidthMin"));
		initParam.setImgHeightMin(env.getValue("imgHeightMin"));
		initParam.setImgWidthMax(env.getValue("imgWidthMax"));
		initParam.setImgHeightMax(env.getValue("imgHeightMax"));
		initParam.setScaleRateMax(env.getValue("scaleRateMax"));
		initParam.setRectNumMax(env.getValue("rectNumMax"));
		initParam.setResultNumMax(env.getValue("resultNumMax"));
		initParam.setImgGrayWidth(env.getValue("imgGrayWidth"));
		initParam.setImgGrayHeight(env.getValue("imgGrayHeight"));
		initParam.setImgExcessRegion(env.getValue("imgExcessRegion"));
		try {
			// The DB configuration is validated against its XSD before a parameter publisher is
			// taken from the loader.
			loader.load(new File(env.getValue("db-conf-xsd")), new File(env.getValue("db-conf-xml")));
			MddbInfoSearchThread mddbInfoSearchThread = new MddbInfoSearchThread(
					"MSM00005",
					MetaDataManager.getInstance(),
					loader.newSQLParameterPublisher());
			// start followed at once by join makes the query synchronous; getResult is read only
			// after the thread has finished.
			mddbInfoSearchThread.start();
			mddbInfoSearchThread.join();
			List<Map<String, String>> mddbInfos = mddbInfoSearchThread.getResult();
			// An empty result adds no core info; the parameter object is still returned with only
			// the environment settings.
			for (Map<String, String> row : mddbInfos) {
				initParam.addFaceVerifyCoreInfo(new FvCoreInfo(
						row.get(MDDB_INFO_CORE_VERSION),
						row.get(MDDB_INFO_CORE_FILE_PATH),
						row.get(MDDB_INFO_FV_MODEL_PATH)));
			}

		} catch (SAXException
				| MSStructurelFileException
				| InterruptedException
				| ExecutionException e) {
			// Checked failures are rethrown as ExceptionInInitializerError because this method is
			// called only from the static block.
			throw new ExceptionInInitializerError(e);
		}
		return initParam;
	}

	/**
	 * 特徴情報生成クラス初期パラメータ編集
	 *
	 * @param env 環境
	 * @return 編集された初期パラメータ
	 */
	private static FvArrayGeneratorInitialParameter getInitParamV1(IEnvironment env) {
		// Same as getInitParam except for the V1 detection model paths and query id "MSM00016",
		// and it also flags V1 use from the returned rows.
		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		FvArrayGeneratorInitialParameter initParam = new FvArrayGeneratorInitialParameter();
		initParam.setMaxIDNum(env.getValue("fvArrayGeneratorMaxIdNum"));
		initParam.setFaceDetectModelPath(env.getValue("v1_fd_model_path"));
		initParam.setPointDetectModelPath(env.getValue("v1_pd_model_path"));
		initParam.setEvaluationValueA(env.getValue("evaluationValueA"));
		initParam.setEvaluationValueB(env.getValue("evaluationValueB"));
		initParam.setEyeIntervalValue(env.getValue("eyeIntervalValue"));
		initParam.setImgWidthMin(env.getValue("imgWidthMin"));
		initParam.setImgHeightMin(env.getValue("imgHeightMin"));
		initParam.setImgWidthMax(env.getValue("imgWidthMax"));
		initParam.setImgHeightMax(env.getValue("imgHeightMax"));
		initParam.setScaleRateMax(env.getValue("scaleRateMax"));
		initParam.setRectNumMax(env.getValue("rectNumMax"));
		initParam.setResultNumMax(env.getValue("resultNumMax"));
		initParam.setImgGrayWidth(env.getValue("imgGrayWidth"));
		initParam.setImgGrayHeight(env.getValue("imgGrayHeight"));
		initParam.setImgExcessRegion(env.getValue("imgExcessRegion"));
		try {
			loader.load(new File(env.getValue("db-conf-xsd")), new File(env.getValue("db-conf-xml")));
			MddbInfoSearchThread mddbInfoSearchThread = new MddbInfoSearchThread(
					"MSM00016",
					MetaDataManager.getInstance(),
					loader.newSQLParameterPublisher());
			mddbInfoSearchThread.start();
			mddbInfoSearchThread.join();
			List<Map<String, String>> mddbInfos = mddbInfoSearchThread.getResult();
			for (Map<String, String> row : mddbInfos) {
				initParam.addFaceVerifyCoreInfo(new FvCoreInfo(
						row.get(MDDB_INFO_CORE_VERSION),
						row.get(MDDB_INFO_CORE_FILE_PATH),
						row.get(MDDB_INFO_FV_MODEL_PATH)));
				// コアのファイルパスに"_V1"を含む場合はV1コアを使用する
				if(row.get(MDDB_INFO_CORE_FILE_PATH).contains("_V1"))
					fUseV1Core = true;
			}


		} catch (SAXException
				| MSStructurelFileException
				| InterruptedException
				| ExecutionException e) {
			throw new ExceptionInInitializerError(e);
		}
		return initParam;
	}


	/**
	 * コンストラクタ
	 * @throws EnvironmentException 環境定義で予期しない例外が発生した場合
	 * @throws SAXException 環境構築で予期しない例外が発生した場合
	 */
	public MetaStorageManagerDispatcher() throws EnvironmentException, SAXException {
	}

	/**
	 * Static, so one service is shared by all dispatcher instances; dispatch calls its Stopsevice
	 * when borrowing a generator fails.
	 */
	public static void setService(MetaStorageManagerService service){
		msms = service;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HttpResponse dispatch(byte[] message) throws DataTransmissionException {
		//リクエスト作成
		HttpRequest<?> request = new HttpRequest<Map<String, String>>(message);

		// リクエストログ出力
		requestLogWrite(request);

		//セッションID取得
		String xMddbSessionId = request.getHeader().getHeaderValue("X-Mddb-Session-Id");
		// The session id keys the process map, so a request without it is rejected before any
		// event is created.
		if(xMddbSessionId == null){
			DataTransmissionException e = new DataTransmissionException("header field [X-Mddb-Session-Id] is null");
			logger.logWrite("0091", e);
			throw e;
		}

		//イベント初期化
		HttpEvent event = null;

		//path取得
		String path = request.getHeader().getURI().getPath();

		if(path == null || path.isEmpty()){
			DataTransmissionException e = new DataTransmissionException("path in requestLine is null");
			logger.logWrite("0091", e);
			throw e;
		}

		//拡張したクラスのフルパスを生成
		String fullyQualifiedClassName = path.replaceFirst("/", "").replaceAll("/", ".");
		LOGGER.logWrite("INFO", "dispatch class => " + fullyQualifiedClassName);

		// CancelEventかどうかを判定
		boolean isCancelEvent = (path.indexOf("CancelEvent") != -1);

		Constructor<HttpEvent> eventConstractor = null;

		// Constructors are cached by class name, so reflection and the type check below run only
		// on the first request for each class.
		if(eventConstructors.containsKey(fullyQualifiedClassName)){
			eventConstractor = eventConstructors.get(fullyQualifiedClassName);

		}else{
			try {
				// Loaded with initialize=false, so a class's static initializers do not run just
				// from being named in a path.
				Class<?> eventClass = Class.forName(
						fullyQualifiedClassName, false, MetaStorageManagerDispatcher.class.getClassLoader());
				// The class must be both an HttpEvent and a MetastorageManagerEvent, since
				// dispatch casts to both types below.
				if (!HttpEvent.class.isAssignableFrom(eventClass)
						|| !MetastorageManagerEvent.class.isAssignableFrom(eventClass)) {
					DataTransmissionException ex = new DataTransmissionException(
							"dispatch class is not an event class: " + fullyQualifiedClassName);
					logger.logWrite("0091", ex);
					throw ex;
				}
				// Only a public no-argument constructor is accepted; its absence surfaces as
				// NoSuchMethodException and a DataTransmissionException.
				eventConstractor = (Constructor<HttpEvent>) eventClass.getConstructor();
				eventConstructors.put(fullyQualifiedClassName, eventConstractor);
			} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalArgumentException e) {
				logger.logWrite("0091", e);
				throw new DataTransmissionException(e);
			}
		}

		try {
			event = eventConstractor.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			logger.logWrite("0091", e);
			throw new DataTransmissionException(e);
		}

		// All of these setters run before the event is submitted, so the event sees request,
		// charset and process map when call begins.
		event.setLogger(logger);
		((MetastorageManagerEvent)event).setDefaultCharset(DEFAULT_CHARSET);
		((MetastorageManagerEvent)event).setHttpRequest(request);
		((MetastorageManagerEvent)event).setProcess(process);
		((MetastorageManagerEvent)event).wasSetFutureInfoList(false);

		// Cancel events receive null generators and never borrow from either pool.
		if (isCancelEvent) {
			((MetastorageManagerEvent)event).setFvArrayGenerator(null, null);
		} else {
			try {
				// Borrowed on the first non-cancel request and then reused by every later request,
				// so the pool lends at most one standard generator here.
				if (fag == null) {
					fag = pool.borrowObject();
				}
				// The V1 generator is borrowed only when static initialization found a V1 core
				// path.
				if (fUseV1Core) {
					if (fagV1 == null) {
						try {
							fagV1 = poolV1.borrowObject();
							LOGGER.logWrite("0057","★★★fagV1 = poolV1.borrowObject()実行");
						} catch (Exception e)
						{

						}
					}
				}
			} catch (Exception e) {
				// A failed standard borrow stops the service registered through setService before
				// the request fails.
				logger.logWrite("0091", e);
				msms.Stopsevice();
				throw new DataTransmissionException(e);
			}
			((MetastorageManagerEvent)event).setFvArrayGenerator(fag, fagV1);
		}

		// Submitted before the future is registered, so the event can start running before its
		// FutureInfo is in the session list.
		Future<HttpResponse> future = exec.submit((MetastorageManagerEvent)event);

		if(process.containsKey(xMddbSessionId) == false
				&& process.get(xMddbSessionId) == null){
			// Each session gets its own synchronized list because events and other dispatch
			// threads read the same map.
			process.put(xMddbSessionId,  Collections.<FutureInfo>synchronizedList(new ArrayList<FutureInfo>()));
		}
		HttpResponse response = null;
		try {
			process.get(xMddbSessionId).add(new FutureInfo(future, fullyQualifiedClassName));
			((MetastorageManagerEvent)event).wasSetFutureInfoList(true);
			// Blocks for at most timeOut milliseconds; the four catch branches below map each way
			// the wait can end to a response.
			response = future.get(timeOut, TimeUnit.MILLISECONDS);
			// An event that ends in an unexpected exception returns null; it is answered like an
			// ExecutionException, so the connection still gets a reply.
			if (response == null) {
				response = createErrorResponse(HttpStatusCode.INTERNAL_SERVER_ERROR, xMddbSessionId);
			}
		} catch (CancellationException e) {
			// A future cancelled while this thread waits is answered with status OK and an empty
			// body instead of an error.
			response = new NullBodyResponse(DEFAULT_CHARSET, XStatus.OK, xMddbSessionId);
		} catch (InterruptedException e) {
			logger.logWrite("0091", e);
			// An interrupted wait reports BUSSY rather than an HTTP error code.
			response = new NullBodyResponse(DEFAULT_CHARSET, XStatus.BUSSY, xMddbSessionId);
		} catch (ExecutionException e) {
			logger.logWrite("0091", e);
			response = createErrorResponse(HttpStatusCode.INTERNAL_SERVER_ERROR, xMddbSessionId);
		} catch (TimeoutException e) {
			// cancel(true) interrupts the worker thread so the event can stop, then a 408-style
			// timeout response is built.
			future.cancel(true);
			logger.logWrite("0091", e);
			response = createErrorResponse(HttpStatusCode.REQUEST_TIMEOUT, xMddbSessionId);
		} finally{
			// Runs on every path, clearing every FutureInfo recorded for the session, not only the
			// one added by this request.
			List<FutureInfo> futureInfoList = process.get(xMddbSessionId);
			logger.logWrite("0053", "NAA-Dispatcher-002");
			futureInfoList.clear();
		}
		return response;
	}

	/**
	 * @param code {@link HttpStatusCode}
	 * @param xMddbSessionId セッションID
	 * @return HTTPレスポンス
	 */
	protected HttpResponse createErrorResponse(HttpStatusCode code, String xMddbSessionId)  throws DataTransmissionException {
		// Builds the shared error reply: the given HTTP code, X-Status NG, the caller's session id
		// echoed back and an empty body.
		logger.logWrite("0091",code.getCode() + " " + code.getMessage());
		HttpResponse response = new HttpResponse(DEFAULT_CHARSET, code);
		response.getHeader().add("X-Status", XStatus.NG.realName());
		response.getHeader().add("X-Mddb-Session-Id", xMddbSessionId);
		response.setBody(new NullBody());
		return response;
	}

	public static void closeFaceFeatureGeneratorPool() throws Exception {
		// Each pool is set to null after closing, so a second call skips the close calls.
		if (pool != null) {
			pool.close();
		}
		pool = null;

		if (poolV1 != null) {
			poolV1.close();
		}
		poolV1 = null;
	}


	/**
	 * リクエストログ書き出し
	 */
	@SuppressWarnings("unchecked")
	private void requestLogWrite(HttpRequest<?> request) {
		// The header is logged at DEBUG, while the body goes to INFO after image fields have been
		// blanked.
		LOGGER.logWrite("DEBUG", "request Header:" + request.getHeader().toString());

		StringBuilder sb = new StringBuilder();
		Map<String, Object> content = null;
		ObjectMapper om = new ObjectMapper();
		try {
			// Expects the body to be a JSON object string; a different body type or invalid JSON
			// ends in the catch and no body line is logged.
			content = (Map<String, Object>) om.readValue((String) request.getBody().getContent(), Map.class);
			for (Map.Entry<String, Object> entry : content.entrySet()) {
				String key = entry.getKey();
				// 特徴画像の場合はログ出力しない
				String strVal = "";
				// Keys containing "img_cond" are written with an empty value, e.g.
				// {"id":"7","img_cond1":"..."} logs "[id:7],[img_cond1:]".
				if (key.indexOf("img_cond") == -1) {
					Object value = entry.getValue();
					if (value != null) {
						strVal = value.toString();
					}
				}
				sb.append("[");
				sb.append(key);
				sb.append(":");
				sb.append(strVal);
				sb.append("]");
				sb.append(",");
			}
			// Removes the trailing comma; with an empty JSON object there is nothing to remove,
			// deleteCharAt(-1) throws and the catch skips the log line.
			sb.deleteCharAt(sb.length()-1);
			LOGGER.logWrite("INFO", "request Body:" + sb.toString());
		} catch (Exception e) {
			// ログ出力処理のための例外を外部に投げない
		}
		// Called on every path, since the catch swallows all exceptions and never returns early.
		om.clearProblemHandlers();
	}
}
