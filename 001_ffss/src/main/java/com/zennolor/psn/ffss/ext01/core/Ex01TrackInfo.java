/*
 * Collects face-match score records for one tracked person and picks one of them as its
 * representative. setAddScore appends records that carry a matching-info id to scoreDatas and
 * refreshes guid, area, current score and update time. setAddScoreNortAlar puts records without
 * that id into scoreDatasNoRTAlar. getScoreAve and getScoreMiddle first group scoreDatas by
 * matching-info id to choose targetRID. They then set fixScoreData to the record nearest the mean
 * or median, and getAlarmNotifyData, getMapRtAlar and getfaceFrameRect read from it. isTrackFinish
 * ends the track after a quiet period or on certain bs_send_premise codes, and setAlarmNotifyOn
 * takes a snapshot of fixScoreData.
 */
package com.zennolor.psn.ffss.ext01.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ex01追跡管理
 *
 */
public class Ex01TrackInfo {

	// 同Track情報
	public static class Freq {
		/**
		 * Tally for one matching-info id, built in makeTopFreqDatas: how many records share the id
		 * and the highest score among them.
		 */
		private String rid = "";
		private int count = 0;
		private int maxScore = 0;
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
		public String getRid() {
			return rid;
		}
		public void setRid(String rid) {
			this.rid = rid;
		}
		public int getMaxScore() {
			return maxScore;
		}
		public void setMaxScore(int maxScore) {
			this.maxScore = maxScore;
		}
	}

	// Scoreデータ
	public static class ScoreData {
		/**
		 * One received score record; rtID holds rt_alarm_matching_info_id, and both rtID and
		 * mapRtAlar stay at their defaults for records added through setAddScoreNortAlar.
		 */
		private String rcvdatKey = "";
		private String faceFrameRect = "";
		private Integer score = 0;
		private int maskSendFlg = 0;
		private Map<String, String> alarmNotifyData = null;
		private Map<String, String> mapRtAlar = null;
		private String rtID = "";
		public Integer getScore() {
			return score;
		}
		public void setScore(Integer score) {
			this.score = score;
		}

		public String getRcvdatKey() {
			return rcvdatKey;
		}
		public void setRcvdatKey(String rcvdatKey) {
			this.rcvdatKey = rcvdatKey;
		}
		public int getMaskSendFlg() {
			return maskSendFlg;
		}
		public void setMaskSendFlg(int maskSendFlg) {
			this.maskSendFlg = maskSendFlg;
		}
		public String getFaceFrameRect() {
			return faceFrameRect;
		}
		public void setFaceFrameRect(String faceFrameRect) {
			this.faceFrameRect = faceFrameRect;
		}
		public Map<String, String> getAlarmNotifyData() {
			return alarmNotifyData;
		}
		public void setAlarmNotifyData(Map<String, String> alarmNotifyData) {
			this.alarmNotifyData = alarmNotifyData;
		}
		public Map<String, String> getMapRtAlar() {
			return mapRtAlar;
		}
		public void setMapRtAlar(Map<String, String> mapRtAlar) {
			this.mapRtAlar = mapRtAlar;
		}
		public String getRtID() {
			return rtID;
		}
		public void setRtID(String rtID) {
			this.rtID = rtID;
		}
	}

	private String id;
	private String guid = "";
	private String areas = "";
	private String bsSendPremise = "";
	private String detectStatus = "";
	private List<ScoreData> scoreDatas = null;
	/**
	 * Subset of scoreDatas for targetRID, rebuilt by makeTopFreqDatas; null before the first
	 * average or median call.
	 */
	private List<ScoreData> scoreFreqDatas = null;
	private List<ScoreData> scoreDatasNoRTAlar = null;
	private int alarmNotifyFlg = 0;// 0:未送信, 1:送信済, 2:送信完了
	private int faceFeatureRcvDataUpdateflg = 0;
	private Date lastUpadateTime = null;
	/**
	 * Representative record; null until setCurScoreDataFix, getScoreAve or getScoreMiddle runs,
	 * and the getters that read it throw NullPointerException before then.
	 */
	private ScoreData fixScoreData = null;
	private ScoreData alartScoreData = null;
	private int curUserScore = 0;
	private int faceJudgment = -1;
	/**
	 * Empty until makeTopFreqDatas runs; "-1" means there are two or more ids and none of them
	 * occurs more than once.
	 */
	private String targetRID = "";

	public Ex01TrackInfo() {
		setId("");
		scoreDatas = new ArrayList<ScoreData>();
		scoreDatasNoRTAlar = new ArrayList<ScoreData>();
		setDetectStatus("");
	}

	public void setAddScore(Map<String, String> alarmNotifyData, Map<String, String> mapRtAlar) {
		ScoreData scoreData= new ScoreData();
		scoreData.setRcvdatKey(alarmNotifyData.get("rcvdat_key"));
		scoreData.setScore(Integer.parseInt(alarmNotifyData.get("score")));
		scoreData.setFaceFrameRect(alarmNotifyData.get("bs_thumbnail_frame_info"));
		scoreData.setAlarmNotifyData(alarmNotifyData);
		scoreData.setMapRtAlar(mapRtAlar);
		scoreData.setRtID(mapRtAlar.get("rt_alarm_matching_info_id"));
		scoreDatas.add(scoreData);
		bsSendPremise = alarmNotifyData.get("bs_send_premise");
		areas = mapRtAlar.get("area");
		guid = alarmNotifyData.get("guid");
		curUserScore = Integer.parseInt(alarmNotifyData.get("score"));
		// A parse failure here comes after the record was appended, so the list grows while
		// lastUpadateTime is not refreshed.
		faceJudgment = Integer.parseInt(alarmNotifyData.get("faceJudgment"));

		faceFeatureRcvDataUpdateflg = 0;
		// Restarts the quiet-period clock that isTrackFinish measures against.
		lastUpadateTime = new Date();
	}

	public void setAddScoreNortAlar(Map<String, String> alarmNotifyData) {
		ScoreData scoreData = new ScoreData();
		scoreData.setRcvdatKey(alarmNotifyData.get("rcvdat_key"));
		scoreData.setScore(Integer.parseInt(alarmNotifyData.get("score")));
		scoreData.setFaceFrameRect(alarmNotifyData.get("bs_thumbnail_frame_info"));
		scoreData.setAlarmNotifyData(alarmNotifyData);
		// Kept apart from scoreDatas, so these records never count toward getTrackCond,
		// getThmbnailCnt, the average or the median.
		scoreDatasNoRTAlar.add(scoreData);
		bsSendPremise = alarmNotifyData.get("bs_send_premise");
		guid = alarmNotifyData.get("guid");
		faceJudgment = Integer.parseInt(alarmNotifyData.get("faceJudgment"));
		faceFeatureRcvDataUpdateflg = 0;
		lastUpadateTime = new Date();
	}

	public void setCurScoreDataFix() {
		// Takes the most recently appended record; throws IndexOutOfBoundsException when
		// scoreDatas is empty.
		fixScoreData = scoreDatas.get(scoreDatas.size()-1);
	}

	public int getCurScoreUser() {
		return curUserScore;
	}

	private void makeTopFreqDatas() {
		List<Freq> freqs = new ArrayList<Freq>();
		// Groups records by rtID, counting them and keeping the highest score for each id.
		for(int i=0; i<scoreDatas.size(); ++i) {
			String rid = scoreDatas.get(i).getRtID();
			Freq freq = null;
			freq = freqs.stream().filter(v -> v.getRid().equals(rid)).findFirst().orElse(null);
			if(freq == null) {
				Freq dosuunew = new Freq();
				dosuunew.setRid(rid);
				dosuunew.setCount(1);
				dosuunew.setMaxScore(scoreDatas.get(i).getScore());
				freqs.add(dosuunew);
			} else {
				freq.setCount(freq.getCount()+1);
				if(freq.getMaxScore() < scoreDatas.get(i).getScore()) {
					freq.setMaxScore(scoreDatas.get(i).getScore());
				}
			}
		}
		// sort
		Collections.sort(freqs, new Comparator<Freq>() {
			public int compare(Freq f1,Freq f2){
				// Descending by count; Collections.sort is stable, so ids with equal counts keep
				// their first-seen order.
				return Integer.compare(f2.getCount(), f1.getCount());
			}
		});

		// Example: A seen 3 times with max 820, B 3 times with max 850, C once; the top two tie
		// and B wins on its higher max. Equal max scores pick the second id. With no records,
		// targetRID keeps its previous value.
		if(freqs.size()==1) {
			targetRID  = freqs.get(0).getRid();
		} else if(freqs.size()>=2) {
			if(freqs.get(0).getCount()==1) {
				targetRID = "-1";// 同Track情報無し
			} else if(freqs.get(0).getCount()==freqs.get(1).getCount()) {
				if(freqs.get(0).getMaxScore() > freqs.get(1).getMaxScore()) {
					targetRID  = freqs.get(0).getRid();
				} else {
					targetRID  = freqs.get(1).getRid();
				}
			} else {
				targetRID = freqs.get(0).getRid();
			}
		}

		if(!targetRID.equals("-1")) {
			scoreFreqDatas = new ArrayList<ScoreData>();
			for(int i=0; i<scoreDatas.size(); ++i) {
				if(targetRID.equals(scoreDatas.get(i).getRtID())) {
					scoreFreqDatas.add(scoreDatas.get(i));
				}
			}
		}else {
			// scoreFreqDatas then aliases scoreDatas, so the sort in getScoreAve or getScoreMiddle
			// reorders scoreDatas itself, and a later setCurScoreDataFix takes the highest score
			// instead of the latest.
			scoreFreqDatas = scoreDatas;
		}
	}

	public int getScoreAve() {

		makeTopFreqDatas();

		Collections.sort(scoreFreqDatas, new Comparator<ScoreData>() {
			public int compare(ScoreData s1,ScoreData s2){
				return Integer.compare(s1.getScore(), s2.getScore());
			}
		});
		double sum = 0.0;
		for(ScoreData scoreData: scoreFreqDatas) {
			sum +=  (double)scoreData.getScore();
		}
		// Truncating average: scores 780, 800 and 845 sum to 2425 and give 808, so 800 (distance
		// 8) becomes fixScoreData. An empty list makes get() throw NoSuchElementException.
		int ave = (int) (sum / (double)scoreFreqDatas.size());

		fixScoreData = scoreFreqDatas.stream()
		.min(Comparator.comparing(x -> Math.abs(x.getScore()-ave))).get();

		// fixScoreData is still set even when the method returns 0 here.
		if(targetRID.equals("-1")) {
			return 0;// 同Track情報無し
		}
		return ave;
	}

	public int getScoreMiddle() {
		int ret = 0;
		makeTopFreqDatas();
		int size = scoreFreqDatas.size();

		Collections.sort(scoreFreqDatas, new Comparator<ScoreData>() {
			public int compare(ScoreData s1,ScoreData s2){
				return Integer.compare(s1.getScore(), s2.getScore());
			}
		});
		int mid;

		if (size % 2 > 0) { //要素数が奇数なら
			mid = scoreFreqDatas.get(size / 2).getScore();
				fixScoreData = scoreFreqDatas.stream()
						.min(Comparator.comparing(x -> Math.abs(x.getScore()-mid))).get();
				ret =  mid;
		} else { //要素数が偶数なら
			// With an even count, mid is the truncated mean of the two middle scores: 700, 800,
			// 900, 950 gives 850. Both 800 and 900 are 50 away, and Stream.min keeps the first of
			// them, 800.
			mid = (scoreFreqDatas.get(size / 2).getScore() + scoreFreqDatas.get(size / 2 - 1).getScore()) / 2;
			fixScoreData = scoreFreqDatas.stream()
					.min(Comparator.comparing(x -> Math.abs(x.getScore()-mid))).get();
			ret =  mid;
		}
		if(targetRID.equals("-1")) {
			ret = 0;// 同Track情報無し
		}
		return ret;
	}

	public int getTrackCond(int unregistDetectionTrackEndTime) {
		// Returns 1 for exactly one record and 2 otherwise, including when the list is empty.
		if(scoreDatas.size()==1) {
			return 1;
		} else {
			return 2;
		}
	}

	public boolean isTrackFinish(int unregistDetectionTrackEndTime, List<Map<String, String>> targets) {
		// 一定時間更新が無ければ追跡終了
		if(getLastUpadateTimeDiffNow() >= unregistDetectionTrackEndTime) {
			return true;
		}
		// bs_send_premiseを判断して追跡終了
		for(Map<String, String> map :targets) {
			// A matching target overwrites this track's bsSendPremise even when its code does not
			// end tracking.
			if(this.id.equals(map.get("human_count_id"))) {
				this.bsSendPremise = map.get("bs_send_premise");
				if(this.bsSendPremise.equals("10000000") || this.bsSendPremise.equals("11000000")) {
					return true;
				}
			}
		}
		return false;
	}

	public List<ScoreData> getScoreDatas() {
		return scoreDatas;
	}

	public List<ScoreData> getScoreDatasNoRTAlar() {
		return scoreDatasNoRTAlar;
	}

	public int getThmbnailCnt() {
		return scoreDatas.size();
	}

	public Map<String, String> getAlarmNotifyData() {
		return fixScoreData.getAlarmNotifyData();
	}

	public Map<String, String> getMapRtAlar() {
		return fixScoreData.getMapRtAlar();
	}

	public String getDetectStatus() {
		return detectStatus;
	}

	public void setDetectStatus(String detectStatus) {
		this.detectStatus = detectStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFaceFeatureRcvDataUpdateflg() {
		return faceFeatureRcvDataUpdateflg;
	}

	public void setFaceFeatureRcvDataUpdateflg(int faceFeatureRcvDataUpdateflg) {
		this.faceFeatureRcvDataUpdateflg = faceFeatureRcvDataUpdateflg;
	}

	public long getLastUpadateTimeDiffNow() {
		// 現時刻
		Date now = new Date();
		// Integer division truncates: 2999 ms elapsed yields 2.
		return (now.getTime() - this.lastUpadateTime.getTime()) / 1000;
	}

	public String getRTAlarmAreas(){
		return areas;
	}

	public int getAlarmNotifyFlg() {
		return alarmNotifyFlg;
	}

	public void setAlarmNotifyOn() {
		alarmNotifyFlg = 1;
		// Snapshot, so a later recalculation of fixScoreData leaves alartScoreData unchanged.
		alartScoreData = fixScoreData;
	}

	public void setAlarmNotifyFinish() {
		alarmNotifyFlg = 2;
	}

	public String getGuid() {
		return guid;
	}

	public String getfaceFrameRect() {
		return fixScoreData.getFaceFrameRect();
	}

	public String getBsSendPremise() {
		return bsSendPremise;
	}

	public ScoreData getAlartScoreData() {
		return alartScoreData;
	}

	public int getFaceJudgment() {
		return faceJudgment;
	}

	public String getTargetRID() {
		return targetRID;
	}
}
