package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

/**
 * HTTPヘッダ"X-Status"のenum
 * X-Status:リクエストのステータス。
 *          成功なら"OK"=0、 失敗なら"NG"=-1。排他制御タイムアウトなら"TIMELOSS"=-4、
 *          アクセス集中の時"BUSSY"=-9。
 *
 */
public enum XStatus {

	// -----------------------------------------------------------------
	// 定数
	// -----------------------------------------------------------------

	/** OK       :成功。 */
	OK("0"),
	/** NG       :失敗。 */
	NG("-1"),
	/** TIMELOSS :排他制御タイムアウト。 */
	TIMELOSS("-4"),
	/** BUSSY    :アクセス集中の時。*/
	BUSSY("-9");


	// 実際に設定される値。
	private String realName;


	/**
	 *
	 * コンストラクタ。
	 *
	 * @param realName ヘッダに設定される値。
	 */
	private XStatus(String realName) {

		// realName is the string written to the X-Status header, so changing it alters what
		// clients receive, for example "-9" for BUSSY.
		this.realName = realName;

	}

	/**
	 *
	 * ステータスの実名取得。
	 *
	 * @return 実名。
	 */
	public String realName() {

		return this.realName;

	}
}
