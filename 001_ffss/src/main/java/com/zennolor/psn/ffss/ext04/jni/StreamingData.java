/*
 * Immutable record of one analysed face-tracking result: it is filled once by the constructor and
 * read through getters, with no setters. The constructor folds second and millisecond parts into
 * epoch milliseconds and clamps the two angles. The other methods turn stored values into
 * Timestamps and comma-separated strings for storage.
 */
package com.zennolor.psn.ffss.ext04.jni;

import java.sql.Timestamp;

/**
 * シェアード上に解析した結果を持ちます。
 * 
 * 
 *
 */
public class StreamingData {

	/** 撮影日時 */
	private long shotDate;

	/** 追跡開始日時 */
	private long trackingStartDate;

	/** 顔の大きさ */
	private int qualityOfFace;

	/** 顔の信頼度 */
	private int degreeOfTrust;
	
	/** 顔の向き[% yaw,pitch] */
	private int direction;
	
	/** 顔の向きの角度 yaw */
	private int degreesOfDirection;

	/** 顔の向きの角度 pitch */
	private int degreesOfSlope;

	/** エリアID */
	private short areaID;

	/** 追跡数 */
	private int trackingCount;

	/** 人数ID */
	private short humanCountID;

	/** サムネイルイメージファイルパス */
	private String thumbnailFilePathStr;

	/** 追跡完了フラグ */
	private boolean isTrackingCompletion;

	/** 切り出し画像の座標x*/
	private int frameInfo_x;
	/** 切り出し画像のy座標*/
	private int frameInfo_y;
	/** 切り出し画像の幅*/
	private int frameInfo_w;
	/** 切り出し画像の高さ*/
	private int frameInfo_h;

	/** サムネイルの切り出し画像の座標x*/
	private int thumbnailFrameInfo_x;
	/** サムネイルの切り出し画像のy座標*/
	private int thumbnailFrameInfo_y;
	/** サムネイルの切り出し画像の幅*/
	private int thumbnailFrameInfo_w;
	/** サムネイルの切り出し画像の高さ*/
	private int thumbnailFrameInfo_h;

	/** マスク着用の有無*/
	private boolean isWearingMask;


	public StreamingData(
			long shotDate
			, int shotDate_millsec
			, long trackingStartDate
			, int trackingStartDate_millsec
			, int qualityOfFace
			, int degreeOfTrust
			, int direction
			, int degreesOfDirection
			, int degreesOfSlope
			, short areaID
			, int trackingCount
			, short humanCountID
			, String thumbnailFilePathStr
			, boolean isTrackingCompletion
			, int frameInfo_x
			, int frameInfo_y
			, int frameInfo_w
			, int frameInfo_h
			, int thumbnailFrameInfo_x
			, int thumbnailFrameInfo_y
			, int thumbnailFrameInfo_w
			, int thumbnailFrameInfo_h
			, boolean isWearingMask) {

		// Seconds are scaled to milliseconds before the millisecond part is added: 12 seconds and
		// 345 ms give 12345, the unit the Timestamp constructor takes.
		this.shotDate = shotDate * 1000 + shotDate_millsec;
		this.trackingStartDate = trackingStartDate * 1000 + trackingStartDate_millsec;
		this.qualityOfFace = qualityOfFace;
		this.degreeOfTrust = degreeOfTrust;
		// direction is stored without any range check, unlike the two angles below.
		this.direction = direction;
		
		// 顔向きの角度は想定外の値の可能性があるためチェック
		if((degreesOfDirection >= 0) && (degreesOfDirection < 360)){
			// The accepted range is 0 to 359 inclusive: 359 is kept, while 360 or -15 becomes 0.
			this.degreesOfDirection = degreesOfDirection;
		}else{
			// 想定外の場合は0固定値を設定する
			this.degreesOfDirection = 0;
		}

		// スロープは想定外の値の可能性があるためチェック
		if((degreesOfSlope >= 0) && (degreesOfSlope < 360)){
			// Same bounds as yaw, so a pitch of 350 is kept and 400 becomes 0.
			this.degreesOfSlope = degreesOfSlope;
		}else{
			// 想定外の場合は0固定値を設定する
			this.degreesOfSlope = 0;
		}
		this.areaID = areaID;
		this.trackingCount = trackingCount;
		this.humanCountID = humanCountID;
		this.thumbnailFilePathStr = thumbnailFilePathStr;
		this.isTrackingCompletion = isTrackingCompletion;
		this.frameInfo_x = frameInfo_x;
		this.frameInfo_y = frameInfo_y;
		this.frameInfo_w = frameInfo_w;
		this.frameInfo_h = frameInfo_h;
		this.thumbnailFrameInfo_x = thumbnailFrameInfo_x;
		this.thumbnailFrameInfo_y = thumbnailFrameInfo_y;
		this.thumbnailFrameInfo_w = thumbnailFrameInfo_w;
		this.thumbnailFrameInfo_h = thumbnailFrameInfo_h;

		this.isWearingMask = isWearingMask;

	}

	public long getShotDate() {
		return shotDate;
	}

	public long getTrackingStartDate() {
		return trackingStartDate;
	}

	public int getQualityOfFace() {
		return qualityOfFace;
	}

	public int getDegreeOfTrust() {
		return degreeOfTrust;
	}

	public int getDirection() {
		return direction;
	}

	public int getDegreesOfDirection() {
		return degreesOfDirection;
	}

	public int getDegreesOfSlope() {
		return degreesOfSlope;
	}

	public short getAreaID() {
		return areaID;
	}

	public int getTrackingCount() {
		return trackingCount;
	}

	public short getHumanCountID() {
		return humanCountID;
	}

	public String getThumbnailFilePathStr() {
		return thumbnailFilePathStr;
	}

	public boolean isTrackingCompletion() {
		return isTrackingCompletion;
	}

	/**
	 * 撮影日時をTimeStamp型に変換します。
	 * 
	 * @return タイムスタンプ
	 */
	public Timestamp shotDatetToTimestamp() {
		// shotDate already holds milliseconds, so it passes straight to Timestamp.
		return new Timestamp(shotDate);
	}

	/**
	 * 追跡開始日時をTimeStamp型に変換します。
	 * 
	 * @return タイムスタンプ
	 */
	public Timestamp trackingStartDateToTimestamp() {
		return new Timestamp(trackingStartDate);
	}

	/**
	 * 顔フレーム情報を出力用形式に変換します。
	 * 
	 * @return 顔フレーム情報文字列
	 */
	public String toBsFaceFrameInfo() {
		// Fields are joined in the order quality, trust, direction, yaw, pitch, for example
		// "80,95,3,10,350".
		return new StringBuffer().append(qualityOfFace).append(",")
								 .append(degreeOfTrust).append(",")
								 .append(direction).append(",")
								 .append(degreesOfDirection).append(",")
								 .append(degreesOfSlope).toString();
	}

	/**
	 * BS予備文字列を出力用形式に変換します。
	 * 
	 * @return BS予備文字列
	 */
	public String toBsSendPremise() {
		// Only the completion flag chooses between the two fixed codes; no other field affects the
		// result.
		if (isTrackingCompletion) {
			return "11000000";
		} else {
			return "21000000";
		}
	}

	/**
	 * 切り出し画像座標(顔)をGetします。
	 */
	public String getFrameInfo() {

		// Uses the face crop fields; getThumbnailFrameInfo formats the separate thumbnail fields
		// the same way.
		return getFrameInfoString(frameInfo_x , frameInfo_y , frameInfo_w , frameInfo_h);
	}

	/**
	 * 切り出し画像座標(サムネイル)をGetします。
	 */
	public String getThumbnailFrameInfo() {

		return getFrameInfoString(thumbnailFrameInfo_x , thumbnailFrameInfo_y , thumbnailFrameInfo_w , thumbnailFrameInfo_h);
	}

	/**
	 * 座標をカンマ区切り文字列に変換します。
	 * 
	 * @return 座標文字列
	 */
	private String getFrameInfoString(int input_x,int input_y,int input_w,int input_h) {

		// Example: x 10, y 20, width 64, height 48 give "10,20,64,48".
		return new StringBuffer().append(input_x).append(",").append(input_y).append(",").append(input_w).append(",").append(input_h).toString();
	}


	/**
	 * マスク着用の有無をGetします。
	 */
	public boolean isWearingMask() {

		return isWearingMask;
	}

}
