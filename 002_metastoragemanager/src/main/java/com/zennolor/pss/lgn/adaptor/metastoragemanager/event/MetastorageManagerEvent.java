/*
 * Abstract base for HTTP events that run as Callables: call() hands the request stored by
 * setHttpRequest to execute and returns the resulting HttpResponse. A static initializer runs once
 * when the class loads. It sets the JVM default time zone to UTC, loads environment and
 * connection-pool configuration, gets the metadata manager and reads a thumbnail URI prefix, and
 * any failure there aborts class loading. Setters inject the logger, request, charset, process map
 * and the two feature-vector generators before call(), and the helpers depend on them. The helpers
 * write decoded query images to temporary JPEG files, locate eyes and build feature vectors, turn
 * database rows and scored scene data into paged JSON, build the V1 feature tool's command line,
 * and cancel MDDB sessions.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennolor.psn.common.ffss.util.EyeLocationException;
import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.db.ConnectionPoolManagerLoader;
import com.zennolor.psn.ffss.db.SQLParameterPublisher;
import com.zennolor.psn.ffss.jni.EyeLocation;
import com.zennolor.psn.ffss.jni.FVOperationException;
import com.zennolor.psn.ffss.jni.JNIResults;
import com.zennolor.psn.ffss.jni.batch.FaceFrameRect;
import com.zennolor.psn.ffss.jni.msm.FvArrayGenerateParameter;
import com.zennolor.psn.ffss.jni.msm.FvArrayGenerator;
import com.zennolor.psn.ffss.jni.msm.FvArrayGeneratorV1;
import com.zennolor.psn.ffss.logger.ThrowableLogger;
import com.zennolor.pss.common.lgn.adaptor.manager.MSStructurelFileException;
import com.zennolor.pss.common.lgn.adaptor.manager.MetaDataManager;
import com.zennolor.pss.common.lgn.adaptor.manager.event.FutureInfo;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBConnectionParameter;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.MetaDBHandlerException;
import com.zennolor.pss.common.lgn.adaptor.manager.metadbhandler.mddb.MDDBParameterKey;
import com.zennolor.pss.common.lgn.adaptor.manager.util.ParameterInfoSearchThread;
import com.zennolor.pss.common.lgn.mddb.def.MDDBDef;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;
import com.zennolor.pss.mdw.common.menvironment.DefaultEnvironment;
import com.zennolor.pss.mdw.common.menvironment.EnvironmentException;
import com.zennolor.pss.mdw.common.menvironment.IEnvironment;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.server.HttpEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToIntBiFunction;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.xml.sax.SAXException;

public abstract class MetastorageManagerEvent extends HttpEvent implements Callable<HttpResponse> {
	public static final String GET_MDDB_INFO_SQL_ID = "MSM00005";
	public static final String GET_MDDB_INFO_MDDB_SQL_ID = "MSM00016";

	/**
	 * Environment singleton that supplies every configuration value read in the static block and
	 * in the getV1* methods.
	 */
	private static final IEnvironment ENV;

	/**
	 * Static, so one lock is shared by every instance of every subclass.
	 */
	protected static final ReentrantLock lock = new ReentrantLock();

	protected static final SQLParameterPublisher PUBLISHER;

	protected static final int IMG_COND_1_IDX = 1;
	protected static final int IMG_COND_2_IDX = 2;

	protected static final MetaDataManager MANAGER;

	protected static final String TMP_FILE_DIR;

	/**
	 * Not final. The static block sets it to 0 when the "join-timeout-msec" setting is not
	 * numeric.
	 */
	protected static long THREAD_TIME_OUT;

	protected static final String URI_BASE;

	protected static final String MDDB_INFO_CONFIG_FILE_PATH = "config_file_path";
	protected static final String MDDB_INFO_MDDB_INSTANCE_ID = "mddb_instance_id";
	protected static final String MDDB_INFO_MDDB_PATH = "mddb_path";
	protected static final String MDDB_INFO_CORE_FILE_PATH = "core_file_path";
	protected static final String MDDB_INFO_FV_MODEL_PATH = "fv_model_path";
	protected static final String MDDB_INFO_CORE_VERSION = "core_version";

	/**
	 * The only error codes getErrorCode passes through. Any other code is reduced to an empty
	 * string.
	 */
	private static final List<String> PD_ERROR_CODE;

	/**
	 * Orders scene data by descending score. For s1 = 0.9 and s2 = 0.5 it returns -1, so s1 comes
	 * first. Equal scores return 0.
	 */
	protected ToIntBiFunction<SceneData, SceneData> sortSceneData = (
			SceneData s1,
			SceneData s2) -> {
			float s1Score = s1.getScore();
			float s2Score = s2.getScore();
			if (s1Score < s2Score) {
				return 1;
			} else if (s1Score == s2Score) {
				return 0;
			} else {
				return -1;
			}
		};

	/**
	 * Serializer used by every JSON-building method of this instance.
	 */
	protected ObjectMapper om = new ObjectMapper();
	protected ThrowableLogger logger;

	protected Charset defaultCharset;
	protected Map<String, List<FutureInfo>> process;
	protected HttpRequest<?> request;

	/**
	 * fag serves eye location and setFeatureCondition, and fagV1 serves setFeatureConditionV1.
	 * Both are null until setFvArrayGenerator runs.
	 */
	protected FvArrayGenerator fag;
	protected FvArrayGeneratorV1 fagV1;
	// volatile: CancelEvent spins on it while the dispatcher's thread sets it.
	protected volatile boolean wasSetFutureInfoList;

	static {
		// Set first, so every date formatted afterwards in this JVM, including the yyyyMMdd stamp
		// in createPath, uses UTC rather than the host zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

		// Each failing step is rethrown as ExceptionInInitializerError. The class then cannot be
		// loaded, and later uses fail with NoClassDefFoundError.
		try {
			ENV = DefaultEnvironment.getInstance();
		} catch (EnvironmentException e) {
			throw new ExceptionInInitializerError(e);
		}

		// Both file paths come from the environment. The XML configuration is validated against
		// the XSD during load.
		File xsdFilePath = new File(ENV.getValue("db-conf-xsd"));
		File xmlFilePath = new File(ENV.getValue("db-conf-xml"));

		ConnectionPoolManagerLoader loader = new ConnectionPoolManagerLoader();
		try {
			loader.load(xsdFilePath, xmlFilePath);
		} catch (SAXException e) {
			throw new ExceptionInInitializerError(e);
		}

		// Only valid after load has succeeded, because the publisher comes from the loaded pool
		// configuration.
		PUBLISHER = loader.newSQLParameterPublisher();

		try {
			MANAGER = MetaDataManager.getInstance();
		} catch (MSStructurelFileException e) {
			throw new ExceptionInInitializerError(e);
		}

		// createPath joins this value to the session id by plain string concatenation, so it must
		// end with a path separator to act as a directory.
		TMP_FILE_DIR = ENV.getValue("thumbnail-file-tmp-dir");

		String joinTimeoutStr = ENV.getValue("join-timeout-msec");
		// A blank or non-numeric setting falls back to 0.
		if (NumberUtils.isNumber(joinTimeoutStr)) {
			THREAD_TIME_OUT = Long.parseLong(joinTimeoutStr);
		} else {
			THREAD_TIME_OUT = 0L;
		}

		// The two keys passed to the parameter search under query id MSM00004. Its single result
		// becomes URI_BASE.
		Map<String, String> paramContent = new HashMap<>();
		paramContent.put("key1", "img_save_path");
		paramContent.put("key2", "URI");
		ParameterInfoSearchThread parameterInfoSearchThread = new ParameterInfoSearchThread(
				"MSM00004",
				paramContent);

		// The thread is started and then joined at once, so the lookup is in effect synchronous.
		// An interrupt during the join fails class loading.
		parameterInfoSearchThread.start();

		try {
			parameterInfoSearchThread.join();
		} catch (InterruptedException e) {
			throw new ExceptionInInitializerError(e);
		}

		try {
			// getResult rethrows a failure inside the thread as ExecutionException. The value is
			// cast to String and used as the prefix of every thumbnail URL.
			URI_BASE = (String) parameterInfoSearchThread.getResult();
		} catch (ExecutionException e) {
			throw new ExceptionInInitializerError(e);
		}

		PD_ERROR_CODE = Collections.unmodifiableList(Arrays.asList("PD_0004", "PD_0006", "PD_0007"));
	}

	/**
	 * One SimpleDateFormat per thread, because SimpleDateFormat is not thread-safe and events may
	 * run on several threads at once.
	 */
	protected static final ThreadLocal<DateFormat> DF = new ThreadLocal<DateFormat>() {
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd");
		}
	};

	protected MetastorageManagerEvent() {
	}

	public void setLogger(ThrowableLogger logger) {
		this.logger = logger;
	}

	/**
	 * setHttpRequest must be called first. Otherwise execute receives null.
	 */
	public HttpResponse call() throws Exception {
		return (HttpResponse) this.execute(this.request);
	}

	public void setDefaultCharset(Charset defaultCharset) {
		this.defaultCharset = defaultCharset;
	}

	public void setHttpRequest(HttpRequest<?> request) {
		this.request = request;
	}

	public void setProcess(Map<String, List<FutureInfo>> process) {
		this.process = process;
	}

	/**
	 * Both generators must be set before getEyePosition or the setFeatureCondition methods are
	 * used.
	 */
	public void setFvArrayGenerator(FvArrayGenerator fag, FvArrayGeneratorV1 fagV1) {
		this.fag = fag;
		this.fagV1 = fagV1;
	}

	public void wasSetFutureInfoList(boolean flag) {
		this.wasSetFutureInfoList = flag;
	}

	/**
	 * Builds TMP_FILE_DIR + session id + today's yyyyMMdd + index + ".jpeg". It then checks that
	 * the normalized file still sits directly in the temp directory. With TMP_FILE_DIR
	 * "/work/tmp/" and session "abc", the parent is "/work/tmp" and the path is returned. With
	 * session "../x" or "a/b", the parent becomes "/work" or "/work/tmp/a" and an
	 * IllegalArgumentException is thrown.
	 */
	protected Path createPath(String xMddbSessionId, int fileIndex) {
		String filePath = TMP_FILE_DIR + xMddbSessionId + DF.get().format(new Date()) + fileIndex
				+ ".jpeg";
		File f = new File(filePath);
		Path path = f.toPath();
		// Appending "_" and taking the parent gives the directory that TMP_FILE_DIR names, or the
		// directory holding its file-name prefix when it lacks a trailing separator.
		Path baseDir = Paths.get(TMP_FILE_DIR + "_").toAbsolutePath().normalize().getParent();
		Path parentDir = path.toAbsolutePath().normalize().getParent();
		// The null branch covers a base with no parent. In that case the file must have no parent
		// either.
		if (baseDir == null ? parentDir != null : !baseDir.equals(parentDir)) {
			throw new IllegalArgumentException("session id does not form a file name: " + xMddbSessionId);
		}
		return path;
	}

	@SuppressWarnings("unchecked")
	protected String objectsToJson(
			Map<String, Object> content,
			Map<String, String> cameraIDGUIDRelation,
			List<Map<String, String>> rdbResults,
			Map<String, SceneData> mddbResultsMap,
			List<Map<String, String>> countResults)
			throws JsonProcessingException {
		Map<String, Object> json = new LinkedHashMap<>();
		AtomicInteger counter = new AtomicInteger(-1);
		List<Map<String, Object>> details = new ArrayList<>();
		// forEachOrdered on the parallel stream runs the actions one at a time in list order. That
		// lets the plain ArrayList and the counter build a sequence that follows rdbResults.
		rdbResults.parallelStream().forEachOrdered(element -> {
			Map<String, Object> detail = new LinkedHashMap<>();
			SceneData sd = mddbResultsMap.get(element.get("object_id"));
			// Rows whose object_id has no scene data are dropped. Only matched rows get a data_no,
			// and the details list holds only those rows.
			if (sd != null) {

				detail.put("degree_of_similarity", sd.getScore());
				detail.put("guid", cameraIDGUIDRelation.get(element.get("camera_no")));
				// The counter starts at -1, so the first emitted row gets "0", the next "1", and
				// so on, as strings.
				detail.put("data_no", Integer.toString(counter.incrementAndGet()));
				detail.put("shot_date", element.get("date_ge"));
				detail.put("age", element.get("age"));
				detail.put("sex", element.get("sex"));

				// "uri" must be present. A leading drive letter is stripped and backslashes become
				// slashes, so "C:\img\a.jpg" becomes "/img/a.jpg", which is appended to URI_BASE.
				String path = element.get("uri")
						.replaceAll("^[a-zA-Z]:", "")
						.replace('\\', '/');
				detail.put("thumbnail_img_binary", URI_BASE + path);

				detail.put("ethnicity", element.get("race"));
				detail.put("right_x", element.get("right_eye_x_position"));
				detail.put("right_y", element.get("right_eye_y_position"));
				detail.put("left_x", element.get("left_eye_x_position"));
				detail.put("left_y", element.get("left_eye_y_position"));
				detail.put("center_upper_lip_x_position", element.get("center_upper_lip_x_position"));
				detail.put("center_upper_lip_y_position", element.get("center_upper_lip_y_position"));

				// The face keys default to null and are filled only when face_frame_rect splits
				// into exactly four parts. "10,20,30,40" gives face_x "10" through face_h "40",
				// and any other count leaves all four null.
				detail.put("face_x", null);
				detail.put("face_y", null);
				detail.put("face_w", null);
				detail.put("face_h", null);
				String tempFace_str = element.get("face_frame_rect");
				if (tempFace_str != null && !tempFace_str.isEmpty()) {
					String[] tmpFaceArray = tempFace_str.split(",");
					if (tmpFaceArray.length == 4) {
						detail.put("face_x", tmpFaceArray[0]);
						detail.put("face_y", tmpFaceArray[1]);
						detail.put("face_w", tmpFaceArray[2]);
						detail.put("face_h", tmpFaceArray[3]);
					}
				}

				detail.put("detect_id", element.get("detect_id"));
				details.add(detail);
			}
		});

		List<Map<String, Object>> pageDatas = new ArrayList<Map<String, Object>>();
		// "page" must parse as an integer and is used directly as the first index into details.
		// The slice holds up to MAX_NR entries from that index and stops early at the end of the
		// list.
		int start = new Integer(content.get("page").toString());
		int last = start + MDDBDef.MAX_NR;
		for (int i = start; i < last; i++) {
			if (i >= details.size()) {
				break;
			}
			pageDatas.add(details.get(i));
		}
		int dataCount = details.size();
		// The reported total is capped at MAX_NR * MAX_PAGES even when more rows matched.
		// page_data_no reports the size of the slice actually returned.
		if (dataCount > MDDBDef.MAX_NR * MDDBDef.MAX_PAGES) {
			json.put("data_count", MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
		}
		else
		{
			json.put("data_count", dataCount);
		}

		json.put("page_num", content.get("page"));
		json.put("page_data_no", Integer.toString(pageDatas.size()));
		logger.logWrite("INFO", "data_count:" + json.get("data_count").toString());
		logger.logWrite("INFO", "page_data_no:" + json.get("page_data_no").toString());
		json.put("sect_result", pageDatas);

		return om.writeValueAsString(json);
	}

	protected String objectsToJsonBySimilarity(
			Map<String, Object> content,
			Map<String, String> cameraIDGUIDRelation,
			List<Map<String, String>> rdbResults,
			Map<String, SceneData> mddbResultsMap,
			int total)
			throws JsonProcessingException
	{
		Map<String, Object> json = new LinkedHashMap<>();

        // The total comes from the caller and is capped the same way as in objectsToJson.
        // page_data_no counts every entry of mddbResultsMap, including entries whose value is
        // null.
        if (total > MDDBDef.MAX_NR * MDDBDef.MAX_PAGES)
        {
        	json.put("data_count", MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
        }
        else
        {
        	json.put("data_count", total);
        }

		json.put("page_num", content.get("page"));
		json.put("page_data_no", Integer.toString(mddbResultsMap.size()));
		logger.logWrite("INFO", "data_count:" + json.get("data_count").toString());
		logger.logWrite("INFO", "page_data_no:" + json.get("page_data_no").toString());

		// Index from object_id to database row. When an id appears twice, the later row replaces
		// the earlier one.
		Map<String, Map<String, String>> orderOfObjectIDMap = new LinkedHashMap<>();
		rdbResults.parallelStream().forEachOrdered(element ->
	    {
	    	String objectId = element.get("object_id");
			orderOfObjectIDMap.put(objectId, element);
	    }
	    );

		AtomicInteger counter = new AtomicInteger(-1);
		List<Map<String, Object>> details = new ArrayList<>();
		// The output order and the data_no numbering follow mddbResultsMap's iteration order, not
		// rdbResults. Entries with null scene data are skipped.
		mddbResultsMap.entrySet().parallelStream().forEachOrdered(element ->
		{
			String objectId = element.getKey();
			SceneData sData = element.getValue();

			Map<String, Object> detail = new LinkedHashMap<>();
			// Each non-null entry needs a row with the same object_id, because the lookups below
			// dereference rdbData directly.
			Map<String, String> rdbData = orderOfObjectIDMap.get(objectId);
			if (sData != null) {
				detail.put("degree_of_similarity", sData.getScore());
				detail.put("guid", cameraIDGUIDRelation.get(rdbData.get("camera_no")));
				detail.put("data_no", Integer.toString(counter.incrementAndGet()));
				detail.put("shot_date", rdbData.get("date_ge"));
				detail.put("age", rdbData.get("age"));
				detail.put("sex", rdbData.get("sex"));

				String path = rdbData.get("uri")
						.replaceAll("^[a-zA-Z]:", "")
						.replace('\\', '/');
				detail.put("thumbnail_img_binary", URI_BASE + path);

				detail.put("ethnicity", rdbData.get("race"));
				detail.put("right_x", rdbData.get("right_eye_x_position"));
				detail.put("right_y", rdbData.get("right_eye_y_position"));
				detail.put("left_x", rdbData.get("left_eye_x_position"));
				detail.put("left_y", rdbData.get("left_eye_y_position"));
				detail.put("center_upper_lip_x_position", rdbData.get("center_upper_lip_x_position"));
				detail.put("center_upper_lip_y_position", rdbData.get("center_upper_lip_y_position"));
				detail.put("detect_id", rdbData.get("detect_id"));
				detail.put("face_x", null);
				detail.put("face_y", null);
				detail.put("face_w", null);
				detail.put("face_h", null);
				String tempFace_str = rdbData.get("face_frame_rect");
				if (tempFace_str != null && !tempFace_str.isEmpty()) {
					String[] tmpFaceArray = tempFace_str.split(",");
					if (tmpFaceArray.length == 4) {
						detail.put("face_x", tmpFaceArray[0]);
						detail.put("face_y", tmpFaceArray[1]);
						detail.put("face_w", tmpFaceArray[2]);
						detail.put("face_h", tmpFaceArray[3]);
					}
				}

				details.add(detail);
			}
		});

		json.put("sect_result", details);

		return om.writeValueAsString(json);
	}

	protected String objectsToJson(
			Map<String, Object> content,
			Map<String, String> cameraIDGUIDRelation,
			List<Map<String, String>> rdbResults,
			List<Map<String, String>> countResults)
			throws JsonProcessingException {
		Map<String, Object> json = new LinkedHashMap<>();

		// countResults must hold at least one row, and its "count" value must parse as an integer.
		// That value, not rdbResults.size(), drives data_count.
		int dataCount = new Integer(countResults.get(0).get("count").toString());
		if (dataCount > MDDBDef.MAX_NR * MDDBDef.MAX_PAGES)
		{
			json.put("data_count", MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
		}
		else
		{
			json.put("data_count", dataCount);
		}

		json.put("page_num", content.get("page"));
		json.put("page_data_no", Integer.toString(rdbResults.size()));
		logger.logWrite("INFO", "data_count:" + json.get("data_count").toString());
		logger.logWrite("INFO", "page_data_no:" + json.get("page_data_no").toString());

		List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
		AtomicInteger counter = new AtomicInteger(-1);
		// Every row is emitted without paging or filtering, so page_data_no equals
		// rdbResults.size().
		rdbResults.parallelStream().forEachOrdered(element -> {
			Map<String, Object> detail = new LinkedHashMap<>();
			detail.put("guid", cameraIDGUIDRelation.get(element.get("camera_no")));
			detail.put("data_no", Integer.toString(counter.incrementAndGet()));
			detail.put("shot_date", element.get("date_ge"));
			detail.put("age", element.get("age"));
			detail.put("sex", element.get("sex"));

			String path = element.get("uri")
					.replaceAll("^[a-zA-Z]:", "")
					.replace('\\', '/');
			detail.put("thumbnail_img_binary", URI_BASE + path);

			detail.put("ethnicity", element.get("race"));
			// These rows carry no score, so a fixed "-" stands in the similarity field.
			detail.put("degree_of_similarity", "-");
			detail.put("right_x", element.get("right_eye_x_position"));
			detail.put("right_y", element.get("right_eye_y_position"));
			detail.put("left_x", element.get("left_eye_x_position"));
			detail.put("left_y", element.get("left_eye_y_position"));
			detail.put("center_upper_lip_x_position", element.get("center_upper_lip_x_position"));
			detail.put("center_upper_lip_y_position", element.get("center_upper_lip_y_position"));
			detail.put("detect_id", element.get("detect_id"));
			detail.put("face_x", null);
			detail.put("face_y", null);
			detail.put("face_w", null);
			detail.put("face_h", null);
			String tempFace_str = element.get("face_frame_rect");
			if (tempFace_str != null && !tempFace_str.isEmpty()) {
				String[] tmpFaceArray = tempFace_str.split(",");
				if (tmpFaceArray.length == 4) {
					detail.put("face_x", tmpFaceArray[0]);
					detail.put("face_y", tmpFaceArray[1]);
					detail.put("face_w", tmpFaceArray[2]);
					detail.put("face_h", tmpFaceArray[3]);
				}
			}

			details.add(detail);
		});
		json.put("sect_result", details);
		return om.writeValueAsString(json);
	}

	protected String objectsToJsonRdbWithSimilarity(
			Map<String, Object> content,
			Map<String, String> cameraIDGUIDRelation,
			List<Map<String, String>> rdbResults)
			throws JsonProcessingException {
		Map<String, Object> json = new LinkedHashMap<>();

		// The total is read from the "fullcount" column of the first row, so rdbResults must not
		// be empty.
		int dataCount = Integer.parseInt(rdbResults.get(0).get("fullcount"));
		logger.logWrite("0057", "★★★dataCount=" + dataCount);
		if (dataCount > MDDBDef.MAX_NR * MDDBDef.MAX_PAGES) {
			json.put("data_count", MDDBDef.MAX_NR * MDDBDef.MAX_PAGES);
		} else {
			json.put("data_count", dataCount);
		}
		json.put("page_num", content.get("page"));
		json.put("page_data_no", Integer.toString(rdbResults.size()));
		logger.logWrite("INFO", "data_count:" + json.get("data_count").toString());
		logger.logWrite("INFO", "page_data_no:" + json.get("page_data_no").toString());

		AtomicInteger counter = new AtomicInteger(-1);
		List<Map<String, Object>> details = new ArrayList<>();
		rdbResults.parallelStream().forEachOrdered(element -> {
			Map<String, Object> detail = new LinkedHashMap<>();
			// The similarity comes straight from the row's "dist_h" column as a string, not from
			// scene data.
			detail.put("degree_of_similarity", element.get("dist_h"));
			detail.put("guid", cameraIDGUIDRelation.get(element.get("camera_no")));
			detail.put("data_no", Integer.toString(counter.incrementAndGet()));
			detail.put("shot_date", element.get("date_ge"));
			detail.put("age", element.get("age"));
			detail.put("sex", element.get("sex"));

			String path = element.get("uri")
					.replaceAll("^[a-zA-Z]:", "")
					.replace('\\', '/');
			detail.put("thumbnail_img_binary", URI_BASE + path);

			detail.put("ethnicity", element.get("race"));
			detail.put("right_x", element.get("right_eye_x_position"));
			detail.put("right_y", element.get("right_eye_y_position"));
			detail.put("left_x", element.get("left_eye_x_position"));
			detail.put("left_y", element.get("left_eye_y_position"));
			detail.put("center_upper_lip_x_position", element.get("center_upper_lip_x_position"));
			detail.put("center_upper_lip_y_position", element.get("center_upper_lip_y_position"));
			detail.put("detect_id", element.get("detect_id"));
			detail.put("face_x", null);
			detail.put("face_y", null);
			detail.put("face_w", null);
			detail.put("face_h", null);
			String tempFace_str = element.get("face_frame_rect");
			if (tempFace_str != null && !tempFace_str.isEmpty()) {
				String[] tmpFaceArray = tempFace_str.split(",");
				if (tmpFaceArray.length == 4) {
					detail.put("face_x", tmpFaceArray[0]);
					detail.put("face_y", tmpFaceArray[1]);
					detail.put("face_w", tmpFaceArray[2]);
					detail.put("face_h", tmpFaceArray[3]);
				}
			}

			details.add(detail);
		});

		json.put("sect_result", details);
		return om.writeValueAsString(json);
	}

	protected String noDataToJson()
			throws JsonProcessingException {
		Map<String, Object> json = new LinkedHashMap<>();
		// Unlike the other builders, which put an int in data_count, this response puts every
		// count as the string "0".
		json.put("data_count", "0");
		json.put("page_num", "0");
		json.put("page_data_no", "0");
		json.put("sect_result", new ArrayList<>());

		return om.writeValueAsString(json);
	}

	protected EyeLocation getEyePosition(
			Path thumbnailFilePath,
			Map<String, Object> content,
			int initial)
			throws JNIException, DataTransmissionException, EyeLocationException {
		// The initial selects the key family. Initial 2 reads the image from "img_cond_2" and the
		// overrides from keys such as "cond2_face_x".
		String condImg = "cond" + initial;
		try {
			// The Base64 image is decoded and written to the given path, which is created if
			// absent, so the native detector can read it from disk.
			Files.write(
					thumbnailFilePath,
					Base64.decodeBase64((String) content.get("img_cond_" + initial)),
					new OpenOption[] {
							StandardOpenOption.CREATE,
							StandardOpenOption.WRITE });
		} catch (IOException e) {
			throw new DataTransmissionException(e);
		}
		// -1 for all four values is passed when the request lacks a complete, non-empty face
		// rectangle. A partial rectangle is ignored entirely.
		int tmpface_x = -1;
		int tmpface_y = -1;
		int tmpface_w = -1;
		int tmpface_h = -1;
		if (content.containsKey(condImg + "_face_x") &&
				content.containsKey(condImg + "_face_y") &&
				content.containsKey(condImg + "_face_w") &&
				content.containsKey(condImg + "_face_h") &&
				content.get((condImg + "_face_x")) != null && !content.get((condImg + "_face_x")).toString().isEmpty() &&
				content.get((condImg + "_face_y")) != null && !content.get((condImg + "_face_y")).toString().isEmpty() &&
				content.get((condImg + "_face_w")) != null && !content.get((condImg + "_face_w")).toString().isEmpty() &&
				content.get((condImg + "_face_h")) != null && !content.get((condImg + "_face_h")).toString().isEmpty()) {
			tmpface_x = new Integer(content.get((condImg + "_face_x")).toString()).intValue();
			tmpface_y = new Integer(content.get((condImg + "_face_y")).toString()).intValue();
			tmpface_w = new Integer(content.get((condImg + "_face_w")).toString()).intValue();
			tmpface_h = new Integer(content.get((condImg + "_face_h")).toString()).intValue();
		}

		EyeLocation eyeLocate = null;
		try {
			logger.logWrite("0056", "call getEyeLocation");
			// fag must have been set through setFvArrayGenerator.
			eyeLocate = fag.getEyeLocation(thumbnailFilePath.toString(), tmpface_x, tmpface_y, tmpface_w, tmpface_h);
			logger.logWrite("0056", "call_end getEyeLocation");
		} catch (JNIException | InterruptedException e) {
			// A JNIException whose message carries a code from PD_ERROR_CODE becomes an
			// EyeLocationException. Every other JNIException, and any interrupt, is wrapped in a
			// JNIException.
			if ((e instanceof JNIException)) {
				String errCode = getErrorCode(e.getMessage());
				if (!StringUtils.isBlank(errCode)) {
					throw new EyeLocationException(e);
				}
			}
			throw new JNIException(e);
		}
		// When all six landmark keys are present and non-empty, the caller's eye and lip
		// coordinates replace the detected ones. The data format, size, point and face rectangle
		// are kept from the detector's result.
		if ((content.containsKey(condImg + "_right_x")) && (content.containsKey(condImg + "_right_y"))
				&& (content.containsKey(condImg + "_left_x")) && (content.containsKey(condImg + "_left_y"))
				&& (content.containsKey(condImg + "_center_upper_lip_x"))
				&& (content.containsKey(condImg + "_center_upper_lip_y"))
				&& (content.get((condImg + "_right_x")) != null)
				&& (!content.get((condImg + "_right_x")).toString().isEmpty())
				&& (content.get((condImg + "_right_y")) != null)
				&& (!content.get((condImg + "_right_y")).toString().isEmpty())
				&& (content.get((condImg + "_left_x")) != null)
				&& (!content.get((condImg + "_left_x")).toString().isEmpty())
				&& (content.get((condImg + "_left_y")) != null)
				&& (!content.get((condImg + "_left_y")).toString().isEmpty())
				&& (content.get((condImg + "_center_upper_lip_x")) != null)
				&& (!content.get((condImg + "_center_upper_lip_x")).toString().isEmpty())
				&& (content.get((condImg + "_center_upper_lip_y")) != null)
				&& (!content.get((condImg + "_center_upper_lip_y")).toString().isEmpty())) {
			// The first two constructor values are set to 0 here, and the remaining six
			// coordinates come from the request.
			EyeLocation editEyeLocate = new EyeLocation(
					0,
					0,
					new Integer(content.get(condImg + "_right_x").toString()).intValue(),
					new Integer(content.get(condImg + "_right_y").toString()).intValue(),
					new Integer(content.get(condImg + "_left_x").toString()).intValue(),
					new Integer(content.get(condImg + "_left_y").toString()).intValue(),
					new Integer(content.get(condImg + "_center_upper_lip_x").toString()).intValue(),
					new Integer(content.get(condImg + "_center_upper_lip_y").toString()).intValue(),
					eyeLocate.getDataFormat(),
					eyeLocate.getDataSize(),
					eyeLocate.getDataPoint(),
					eyeLocate.getFace_x(),
					eyeLocate.getFace_y(),
					eyeLocate.getFace_w(),
					eyeLocate.getFace_h());

			eyeLocate = editEyeLocate;
		}
		return eyeLocate;
	}

	@SuppressWarnings("rawtypes")
	public Map<String, Map<String, byte[]>> setFeatureCondition(
			Map<String, Object> content,
			Path... thumbnailFilePaths)
			throws DataTransmissionException {
		List<FvArrayGenerateParameter> params = new ArrayList<FvArrayGenerateParameter>();
		// idx advances for every slot, null or not, so each path keeps its position. For paths
		// (null, p2), only p2 is processed, and it uses "feature_eyes_2".
		int idx = 1;
		Path[] paths = thumbnailFilePaths;
		int length = paths.length;
		for (int i = 0; i < length; i++) {
			Path thumbnailFilePath = paths[i];
			if (thumbnailFilePath == null) {
				idx++;
			} else {
				FaceFrameRect faceFrameRect = null;
				// A face rectangle is passed only when an EyeLocation is stored under the slot's
				// key. Otherwise both the eye location and the rectangle go in as null.
				if ((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
						.toString())) != null) {
					faceFrameRect = new FaceFrameRect(
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_x(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_y(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_w(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_h());
				}
				params.add(new FvArrayGenerateParameter(
						thumbnailFilePath.toString(),
						((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
								.toString()))),
						faceFrameRect));

				idx++;
			}
		}
		JNIResults<Map<String, Map<String, byte[]>>> results = null;
		try {
			logger.logWrite("0056", "call generateFVArray");
			// Native or interrupt failures surface as DataTransmissionException, so callers see a
			// single checked exception type.
			results = fag.generateFVArray(params.toArray(new FvArrayGenerateParameter[0]));
			logger.logWrite("0056", "call_end generateFVArray");
		} catch (JNIException | InterruptedException e) {
			throw new DataTransmissionException(e);
		}
		try {
			// If getResults reports an FVOperationException, the method falls back to
			// getResultsNoError rather than failing.
			return (Map) results.getResults();
		} catch (FVOperationException e) {
		}

		return (Map) results.getResultsNoError();
	}

	@SuppressWarnings("rawtypes")
	public Map<String, Map<String, byte[]>> setFeatureConditionV1(
			Map<String, Object> content,
			Path... thumbnailFilePaths)
			throws DataTransmissionException {
		List<FvArrayGenerateParameter> params = new ArrayList<FvArrayGenerateParameter>();
		// Same slot numbering and face-rectangle rules as setFeatureCondition. Only the generator
		// differs.
		int idx = 1;
		Path[] paths = thumbnailFilePaths;
		int length = paths.length;
		for (int i = 0; i < length; i++) {
			Path thumbnailFilePath = paths[i];
			if (thumbnailFilePath == null) {
				idx++;
			} else {
				FaceFrameRect faceFrameRect = null;
				if ((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
						.toString())) != null) {
					faceFrameRect = new FaceFrameRect(
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_x(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_y(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_w(),
							((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
									.toString()))).getFace_h());
				}
				params.add(new FvArrayGenerateParameter(
						thumbnailFilePath.toString(),
						((EyeLocation) content.get((new StringBuilder("feature_eyes_").append(idx)
								.toString()))),
						faceFrameRect));

				idx++;
			}
		}
		JNIResults<Map<String, Map<String, byte[]>>> results = null;
		try {
			logger.logWrite("0056", "★★★ V1特徴量生成開始 generateFVArray");
			// The V1 generator must have been set through setFvArrayGenerator.
			results = fagV1.generateFVArray(params.toArray(new FvArrayGenerateParameter[0]));
			logger.logWrite("0056", "★★★ V1特徴量生成終了 generateFVArray results=" + results);
		} catch (JNIException | InterruptedException e) {
			throw new DataTransmissionException(e);
		}
		try {
			return (Map) results.getResults();
		} catch (FVOperationException e) {
		}

		return (Map) results.getResultsNoError();
	}

	/**
	 * Returns the code from the first message line containing "code", taken as the text after its
	 * first colon. For "failed\ncode:PD_0004" it returns "PD_0004". A null message, or a code
	 * outside PD_ERROR_CODE, yields an empty string.
	 */
	private String getErrorCode(String errMsg) {
		String errCode = "";
		if (errMsg == null) {
			return errCode;
		}
		String[] errMsgs = errMsg.split("\\n", 0);
		if (errMsgs.length == 0) {
			return errCode;
		}
		int len = errMsgs.length;

		for (int i = 0; i < len; i++) {
			if (errMsgs[i].indexOf("code") != -1) {
				// Only the text between the first and second colon is taken, and it is not
				// trimmed. "code: PD_0004" gives " PD_0004", which fails the list check below.
				errCode = errMsgs[i].split(":")[1];
				break;
			}
		}

		// Filtering here means getEyePosition raises EyeLocationException only for the listed
		// codes.
		if (!StringUtils.isBlank(errCode) && !PD_ERROR_CODE.contains(errCode)) {
			errCode = "";
		}
		return errCode;
	}

	/**
	 * Read from the environment on each call, so no value is cached. A missing key makes
	 * getV1FvMakeCommand return null.
	 */
	protected String getV1pdFilePath() {
		return ENV.getValue("v1_pd_corefile_path");
	}

	protected String getV1fdModelPath() {
		return ENV.getValue("v1_fd_model_path");
	}

	protected String getV1pdModelPath() {
		return ENV.getValue("v1_pd_model_path");
	}

	/**
	 * Builds the full V1 tool command line. The executable sits next to the core file, and each
	 * argument is quoted.
	 */
	public String getV1FvMakeCommand(String coreFilePath, String fvModelPath, Map<String, String> fvFilePaths) {
		String command = null;
		int idx = 1;
		String pdFilePath = null;
		String pdModelPath = null;
		String modelPath = null;

		pdFilePath = getV1pdFilePath();
		pdModelPath = getV1pdModelPath();
		modelPath = getV1fdModelPath();

		// Any null or empty path, whether passed in or read from the environment, is logged under
		// "0053" and gives a null command.
		if ((coreFilePath == null || coreFilePath.isEmpty()) ||
				(fvModelPath == null || fvModelPath.isEmpty()) ||
				(pdFilePath == null || pdFilePath.isEmpty()) ||
				(pdModelPath == null || pdModelPath.isEmpty()) ||
				(modelPath == null || modelPath.isEmpty())) {
			logger.logWrite("0053", "getV1FvMakeCommand null parameter is found");
			return command;
		}
		// The executable is expected in the same folder as the core file.
		Path folder = Paths.get(coreFilePath).getParent();
		command = folder.resolve("ASF950FvMake.exe").toString();

		// 引数順: コアファイル, PDコアファイル, FDモデル, PDモデル, FVモデル, サムネイルフォルダ
		command = command + " " + "\"" + coreFilePath + "\"";
		command = command + " " + "\"" + pdFilePath + "\"";
		command = command + " " + "\"" + modelPath + "\"";
		command = command + " " + "\"" + pdModelPath + "\"";
		command = command + " " + "\"" + fvModelPath + "\"";

		String faceTempPath = null;
		// The last argument is the folder of the first non-null value in fvFilePaths' iteration
		// order. Only that one entry is used.
		for (Map.Entry<String, String> entry : fvFilePaths.entrySet()) {
			if (entry.getValue() != null) {
				Path p = Paths.get(entry.getValue());
				faceTempPath = p.getParent().toString();
				break;
			}
		}
		command = command + " " + "\"" + faceTempPath + "\"";

		return command;
	}

	/**
	 * Reports whether the V1 tool currently appears in the Windows process list. Any failure while
	 * running or reading the list yields false.
	 */
	public Boolean IsExecV1FvMake() {
		Boolean ret = false;
		String command = "ASF950FvMake.exe";
		try {
			// Windows only: it locates tasklist.exe through the windir environment variable, then
			// matches the executable name anywhere in each output line.
			Process p = Runtime.getRuntime().exec(
					System.getenv("windir") + "\\system32\\" + "tasklist.exe");
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (line.contains(command)) {
					ret = true;
					break;
				}
			}
			input.close();
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Copies the thumbnail to a sibling file with "_v1" added before a new ".jpeg" extension.
	 * "/tmp/abc1.jpeg" becomes "/tmp/abc1_v1.jpeg". A null input returns null.
	 */
	public Path copyThumbnailFileForV1(Map<String, Object> content, Path thumbnailFilePath, int idx) {
		Path returnFilePath = null;
		if (thumbnailFilePath == null) {
			return returnFilePath;
		}

		Path folder = thumbnailFilePath.getParent();
		String filename = thumbnailFilePath.getFileName().toString();
		// The stem is everything before the last dot, so the original extension is dropped.
		filename = filename.substring(0, filename.lastIndexOf('.'));
		String jpegFile = filename + "_v1.jpeg";
		Path jpegPath = folder.resolve(jpegFile);
		try {
			// Without REPLACE_EXISTING the copy throws if the target already exists. That
			// IOException, like any other, is swallowed and null is returned.
			Files.copy(thumbnailFilePath, jpegPath);
			returnFilePath = jpegPath;
		} catch (IOException e) {
		}

		return returnFilePath;
	}

	/**
	 * Requests a cancel for every recorded MDDB session: session id, index path, instance id and
	 * config file path.
	 */
	public static void cancelMDDBSessions(List<String[]> sessions, ThrowableLogger logger) {
		// Each array holds the session id at [0], the MDDB path at [1], the instance id at [2] and
		// the config file path at [3].
		for (String[] s : sessions) {
			MetaDBConnectionParameter cp = new MetaDBConnectionParameter();
			cp.setMetaType("mddb");
			// s[1] is used twice, as the MDDB path and as the index name in the cancel parameters.
			cp.setMddbPath(s[1]);
			cp.setMddbInstanceId(s[2]);
			cp.setConfigFilePath(s[3]);
			Map<Object, Object> parameter = new HashMap<Object, Object>();
			parameter.put(MDDBParameterKey.MDDB_SESSION_ID, s[0]);
			parameter.put(MDDBParameterKey.INDEX_NAME, s[1]);
			try {
				// Sessions missing an instance id or a config path are skipped silently.
				if (s[3] != null && s[2] != null) {
					MANAGER.cancelRetrieveXML(cp, parameter);
				}
			} catch (MetaDBHandlerException e1) {
				logger.logWrite("0091", e1);
			}
		}
	}
}
