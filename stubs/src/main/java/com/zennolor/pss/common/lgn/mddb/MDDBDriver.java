/*
 * Stand-in for the MDDB driver (com.zennolor.pss.common.lgn.mddb.MDDBDriver), the embedded native "multi
 * DB" feature database that the MetaStorageManager opens from local index and config files (no host or
 * port). The real library is not available; this class keeps the records of each index in its index file
 * (MddbIndex describes the format) and in memory, and searches them in Java with the face engine
 * stand-in's score (FaceEngineCore.score), the same score as the database function fv_score.
 */
package com.zennolor.pss.common.lgn.mddb;

import com.zennolor.pss.common.lgn.mddb.def.SortType;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.zennolor.psn.common.ffss.util.JNIException;
import com.zennolor.psn.ffss.jni.FaceEngineCore;
import com.zennolor.pss.common.lgn.mddb.condition.DeepRefiner;
import com.zennolor.pss.common.lgn.mddb.condition.SearchCondition;
import com.zennolor.pss.common.lgn.mddb.def.DeleteType;
import com.zennolor.pss.common.lgn.mddb.result.ResultData;
import com.zennolor.pss.common.lgn.mddb.result.SceneData;

/**
 * The MDDB driver, one per process. An index path (an mddb_info mddb_path) names a folder, whose index file
 * is mddb_attr.idx in it, or the index file itself; a record is an object id (the database's object_id),
 * a scene id, a camera number, a date and time and a feature vector. open loads the indexes of an instance
 * (the config file must exist; a missing index file in an existing folder starts empty); searches run in
 * multi-query sessions (openSession, retrieve, cancel) that expire after sessionExpireSec idle seconds
 * (default 600). Records get into an index through insert or through main (the stand-in's loading path;
 * the README shows it). Thread-safe.
 */
public final class MDDBDriver {

	private static final int DEFAULT_SESSION_EXPIRE_SEC = 600;
	private static final String NO_ID = "FFFFFFFFFFFFFFFF";

	private static MDDBDriver instance;

	/** A multi-query session. */
	private static final class Session {
		final String instanceId;
		volatile long lastUsed = System.currentTimeMillis();
		volatile boolean cancelled;

		Session(String instanceId) {
			this.instanceId = instanceId;
		}
	}

	private final Map<Path, MddbIndex> indexes = new ConcurrentHashMap<>();
	private final Map<String, List<MddbIndex>> instances = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final AtomicLong sessionIds = new AtomicLong();
	private volatile boolean terminating;
	private Timer timer;
	private int sessionExpireSec;

	private MDDBDriver() {
	}

	public static synchronized MDDBDriver getInstance() {
		if (instance == null) {
			instance = new MDDBDriver();
			instance.startTimer(DEFAULT_SESSION_EXPIRE_SEC);
		}
		return instance;
	}

	/** The driver, with sessions that expire after sessionExpireSec idle seconds. */
	public static synchronized MDDBDriver getInstance(int sessionExpireSec) {
		MDDBDriver driver = getInstance();
		driver.startTimer(sessionExpireSec);
		return driver;
	}

	/** 0 when the index file is sound, else 1 (missing, or bad header), 2 (bad record) or 3 (wrong count). */
	public int checkIndex(String indexPath, String instanceId, String configFilePath) throws JNIException {
		Path file = MddbIndex.fileOf(indexPath);
		if (!Files.isRegularFile(file)) {
			return MddbIndex.BAD_HEADER;
		}
		try {
			return MddbIndex.parse(Files.readAllBytes(file)).code;
		} catch (IOException e) {
			throw error("checkIndex", "IDX_0002", e);
		}
	}

	/**
	 * Keeps the sound records at the head of the index file and drops the rest, after copying the file to
	 * "<index file>.bak". A missing index file becomes an empty index.
	 */
	public void repairIndex(String indexPath, String instanceId) throws JNIException {
		Path file = MddbIndex.fileOf(indexPath);
		try {
			List<MddbIndex.Rec> sound = new ArrayList<>();
			if (Files.isRegularFile(file)) {
				sound = MddbIndex.parse(Files.readAllBytes(file)).records;
				Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			}
			MddbIndex.write(file, sound);
		} catch (IOException e) {
			throw error("repairIndex", "IDX_0003", e);
		}
	}

	/** The check code of the index file (as checkIndex) and the ids of its sound records. */
	public MddbIndexInfo getIndexAllInfo(String indexPath, String instanceId) throws JNIException {
		Path file = MddbIndex.fileOf(indexPath);
		if (!Files.isRegularFile(file)) {
			throw error("getIndexAllInfo", "IDX_0001", null);
		}
		try {
			MddbIndex.Parsed parsed = MddbIndex.parse(Files.readAllBytes(file));
			long last = parsed.records.stream().mapToLong(r -> r.objectId).max().orElse(-1);
			long top = parsed.records.stream().mapToLong(r -> r.objectId).min().orElse(-1);
			return new MddbIndexInfo(parsed.code, hex(last), hex(top), hex(top));
		} catch (IOException e) {
			throw error("getIndexAllInfo", "IDX_0002", e);
		}
	}

	/** Opens an instance on its indexes. The config file must exist and every index file be sound. */
	public void open(String instanceId, String configFilePath, String[] indexPaths) throws JNIException {
		terminating = false;
		if (configFilePath == null || !Files.isRegularFile(Paths.get(configFilePath))) {
			throw error("open", "CFG_0001", null);
		}
		List<MddbIndex> opened = new ArrayList<>();
		for (String indexPath : indexPaths) {
			MddbIndex index = index(indexPath, "open");
			try {
				index.records();
			} catch (IOException e) {
				throw error("open", "IDX_0002", e);
			}
			opened.add(index);
		}
		instances.put(instanceId, opened);
	}

	/** Closes an instance and ends its sessions. */
	public void close(String instanceId) throws JNIException {
		instances.remove(instanceId);
		sessions.values().removeIf(s -> {
			s.cancelled = s.cancelled || s.instanceId.equals(instanceId);
			return s.cancelled;
		});
	}

	/**
	 * Marks the driver as terminating: running searches stop, and sessions, searches and changes are refused
	 * until the next open.
	 */
	public void isTerminateTrueSet() {
		terminating = true;
		sessions.values().forEach(s -> s.cancelled = true);
		sessions.clear();
	}

	/** Stops the session expiry; sessions then stay until cancelled. */
	public synchronized void sessionTimerCancel() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** Opens a multi-query session on an open instance and returns its id (a decimal number). */
	public String openSession(String instanceId, String indexPath, String coreFilePath) throws JNIException {
		opened(instanceId, "openSession");
		String id = Long.toString(sessionIds.incrementAndGet());
		sessions.put(id, new Session(instanceId));
		return id;
	}

	/**
	 * Searches the indexes of an open instance in the condition's session. A record is a hit when its camera
	 * is in the camera list (if any), its date and time in [dateStart, dateEnd] (each if given), its object
	 * id in the object id list (if not null), and its score, the highest over the refiners' feature vectors,
	 * at least degreeOfSimilarity. Hits are sorted by score (sort type 1) or by date and time, newest first,
	 * and paged (outputNumber per page, page from 1, at most maxPages). Result code "1" when the session is
	 * cancelled during the search, "2" for an unreadable date or threshold, "3" for an unknown session.
	 */
	public ResultData retrieve(String instanceId, SearchCondition sc) throws JNIException {
		List<MddbIndex> opened = opened(instanceId, "retrieve");
		Session session = sessions.get(Long.toString(sc.getSession()));
		if (session == null) {
			return new ResultData("3", new ArrayList<>());
		}
		session.lastUsed = System.currentTimeMillis();
		long start;
		long end;
		double threshold;
		try {
			start = sc.getDateStart() == null || sc.getDateStart().isEmpty() ? Long.MIN_VALUE : time(sc.getDateStart());
			end = sc.getDateEnd() == null || sc.getDateEnd().isEmpty() ? Long.MAX_VALUE : time(sc.getDateEnd());
			String degree = sc.getDegreeOfSimilarity();
			threshold = degree == null || degree.isEmpty() ? 0 : Double.parseDouble(degree);
		} catch (RuntimeException e) {
			return new ResultData("2", new ArrayList<>());
		}
		Set<Integer> cameras = new HashSet<>();
		if (sc.getCameraNoArray() != null) {
			for (int c : sc.getCameraNoArray()) {
				cameras.add(c);
			}
		}
		Set<Long> ids = sc.getObjectIDArray() == null ? null : objectIds(sc.getObjectIDArray());

		List<MddbIndex.Rec> hits = new ArrayList<>();
		List<Double> scores = new ArrayList<>();
		for (MddbIndex index : opened) {
			List<MddbIndex.Rec> records;
			try {
				records = index.records();
			} catch (IOException e) {
				throw error("retrieve", "IDX_0002", e);
			}
			for (MddbIndex.Rec r : records) {
				if (session.cancelled || terminating) {
					return new ResultData("1", new ArrayList<>());
				}
				if ((!cameras.isEmpty() && !cameras.contains(r.cameraNo)) || r.time < start || r.time > end
						|| (ids != null && !ids.contains(r.objectId))) {
					continue;
				}
				double score = 0;
				for (DeepRefiner refiner : sc.getDeepRefiners()) {
					score = Math.max(score, FaceEngineCore.score(refiner.getFeatureData(), r.fv));
				}
				if (score >= threshold) {
					hits.add(r);
					scores.add(score);
				}
			}
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < hits.size(); i++) {
			order.add(i);
		}
		Comparator<Integer> byTime = Comparator.<Integer>comparingLong(i -> hits.get(i).time)
				.thenComparingLong(i -> hits.get(i).objectId).reversed();
		order.sort(sc.getSortType() == SortType.BY_SCORE.getValue()
				? Comparator.<Integer>comparingDouble(scores::get).reversed().thenComparing(byTime) : byTime);

		int perPage = sc.getOutputNumber() > 0 ? sc.getOutputNumber() : order.size();
		int page = Math.max(1, sc.getPage());
		List<SceneData> scenes = new ArrayList<>();
		if (sc.getMaxPages() <= 0 || page <= sc.getMaxPages()) {
			long from = (long) (page - 1) * perPage;
			for (long k = from; k < Math.min(order.size(), from + perPage); k++) {
				int i = order.get((int) k);
				scenes.add(new SceneData(hits.get(i).sceneId, Long.toString(hits.get(i).objectId), scores.get(i).floatValue()));
			}
		}
		session.lastUsed = System.currentTimeMillis();
		return new ResultData("0", scenes);
	}

	/** Cancels a session: a search running in it stops, and the session ends. */
	public void cancel(String sessionId) {
		Session session = sessionId == null ? null : sessions.remove(sessionId);
		if (session != null) {
			session.cancelled = true;
		}
	}

	/**
	 * Deletes records from an index and returns how many: TYPE1 those whose object id is listed; TYPE2
	 * those whose object id is at most lastObjectId, or, when lastObjectId is empty, those dated at or
	 * before dateTime.
	 */
	public int delete(String indexPath, String[] objectIds, String lastObjectId, String dateTime, DeleteType type)
			throws JNIException {
		MddbIndex index = index(indexPath, "delete");
		try {
			if (type == DeleteType.TYPE1) {
				Set<Long> ids = objectIds(objectIds == null ? new String[0] : objectIds);
				return index.remove(r -> ids.contains(r.objectId));
			}
			if (lastObjectId != null && !lastObjectId.trim().isEmpty()) {
				long last = Long.parseLong(lastObjectId.trim());
				return index.remove(r -> r.objectId <= last);
			}
			if (dateTime != null && !dateTime.trim().isEmpty()) {
				long until = time(dateTime);
				return index.remove(r -> r.time <= until);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			throw error("delete", "DEL_0001", e);
		}
	}

	/**
	 * Adds a record to an index (replacing one with the same object id); dateTime is "yyyy/MM/dd HH:mm:ss"
	 * or "yyyy-MM-dd HH:mm:ss[.fff]".
	 */
	public void insert(String indexPath, long objectId, String sceneId, int cameraNo, String dateTime, byte[] fv)
			throws JNIException {
		List<MddbIndex.Rec> one = new ArrayList<>();
		try {
			one.add(new MddbIndex.Rec(objectId, sceneId, cameraNo, time(dateTime), fv));
		} catch (RuntimeException e) {
			throw error("insert", "INS_0002", e);
		}
		add(indexPath, one);
	}

	/**
	 * The stand-in's loading path: appends records to an index. Arguments: the index path (an mddb_path)
	 * and a file of records ("-" for standard input), one per line:
	 * {@code object_id <TAB> scene_id <TAB> camera_no <TAB> date and time <TAB> feature}, where the
	 * feature is the vector in Base64 (as ext01 stores fv), in hex as "\x…" (as psql prints a bytea), or
	 * "@<image file>" to compute it with the face engine stand-in. Blank lines and lines starting with '#'
	 * are skipped.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: MDDBDriver <mddb_path> <records file | ->");
			System.exit(2);
		}
		List<MddbIndex.Rec> records = new ArrayList<>();
		try (BufferedReader in = "-".equals(args[1])
				? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
				: Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				n++;
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\t");
				if (f.length != 5) {
					throw new IllegalArgumentException("line " + n + ": 5 tab-separated fields expected");
				}
				records.add(new MddbIndex.Rec(Long.parseLong(f[0].trim()), f[1], Integer.parseInt(f[2].trim()),
						time(f[3]), feature(f[4].trim(), n)));
			}
		}
		getInstance().add(args[0], records);
		System.out.println(records.size() + " records loaded into " + MddbIndex.fileOf(args[0]));
	}

	private void add(String indexPath, List<MddbIndex.Rec> records) throws JNIException {
		MddbIndex index = index(indexPath, "insert");
		try {
			index.add(records);
		} catch (IOException e) {
			throw error("insert", "INS_0001", e);
		}
	}

	private static byte[] feature(String text, int line) {
		if (text.startsWith("@")) {
			BufferedImage image = FaceEngineCore.read(text.substring(1));
			if (image == null) {
				throw new IllegalArgumentException("line " + line + ": cannot read image " + text.substring(1));
			}
			return FaceEngineCore.analyse(image, 0, 0, -1, -1, null).fv;
		}
		if (text.startsWith("\\x")) {
			return HexFormat.of().parseHex(text.substring(2));
		}
		return Base64.getDecoder().decode(text);
	}

	/** The cached index of an index path; a missing index file in an existing folder is created empty. */
	private MddbIndex index(String indexPath, String function) throws JNIException {
		if (terminating && !"open".equals(function)) {
			throw error(function, "TRM_0001", null);
		}
		Path file = MddbIndex.fileOf(indexPath);
		try {
			if (!Files.exists(file)) {
				MddbIndex.write(file, new ArrayList<>());
			}
		} catch (IOException e) {
			throw error(function, "IDX_0001", e);
		}
		return indexes.computeIfAbsent(file, MddbIndex::new);
	}

	private List<MddbIndex> opened(String instanceId, String function) throws JNIException {
		if (terminating) {
			throw error(function, "TRM_0001", null);
		}
		List<MddbIndex> opened = instanceId == null ? null : instances.get(instanceId);
		if (opened == null) {
			throw error(function, "INS_0003", null);
		}
		return opened;
	}

	private synchronized void startTimer(int expireSec) {
		if (timer != null && expireSec == sessionExpireSec) {
			return;
		}
		sessionTimerCancel();
		sessionExpireSec = expireSec;
		timer = new Timer("mddb-session-expiry", true);
		long period = Math.max(1000L, expireSec * 250L);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				long limit = System.currentTimeMillis() - expireSec * 1000L;
				sessions.values().removeIf(s -> {
					s.cancelled = s.cancelled || s.lastUsed < limit;
					return s.cancelled;
				});
			}
		}, period, period);
	}

	private static Set<Long> objectIds(String[] texts) {
		Set<Long> ids = new HashSet<>();
		for (String t : texts) {
			if (t != null && !t.trim().isEmpty()) {
				ids.add(Long.parseLong(t.trim()));
			}
		}
		return ids;
	}

	/** Epoch milliseconds of "yyyy/MM/dd HH:mm:ss" or "yyyy-MM-dd HH:mm:ss[.fff…]" in the local time zone. */
	static long time(String text) {
		String s = text.trim().replace('/', '-');
		LocalDateTime t = LocalDateTime.parse(s.substring(0, Math.min(19, s.length())).replace(' ', 'T'));
		long millis = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		if (s.length() > 20 && s.charAt(19) == '.') {
			String digits = s.substring(20).replaceAll("\\D.*$", "");
			millis += Integer.parseInt((digits + "000").substring(0, 3));
		}
		return millis;
	}

	private static String hex(long id) {
		return id < 0 ? NO_ID : Long.toHexString(id).toUpperCase();
	}

	private static JNIException error(String function, String code, Exception cause) {
		return new JNIException("function:" + function + "\ncode:" + code
				+ (cause == null ? "" : "\n" + cause));
	}
}
