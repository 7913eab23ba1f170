package com.zennolor.pss.lgn.adaptor.metastoragemanager.event;

import com.zennolor.pss.common.lgn.adaptor.manager.event.XErrorCode;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.body.NullBody;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;

import java.nio.charset.Charset;

/**
 * NullBodyのレスポンスクラス。
 * コンストラクタでヘッダ情報のみを設定して、ボディはNullBodyクラスが設定されます。
 * ヘッダ以外を設定する必要が無いとき(NG応答時等)に使用して下さい。
 */
public class NullBodyResponse extends HttpResponse {

	// -----------------------------------------------------------------
	// 定数
	// -----------------------------------------------------------------
	/** XMddbSessionId......X-Mddb-Session-Idのヘッダ値取得用キー。*/
	private static final String X_MDDB_SESSION_ID = "X-Mddb-Session-Id";
	/** X-Status.......レスポンスのステータス値取得用キー。*/
	private static final String X_STATUS = "X-Status";
	/** X-Error-code............エラーコード値取得用キー。*/
	private static final String X_ERROR_CODE = "X-Error-code";


	/**
	 * コンストラクタ。
	 *
	 * @param charset       	：文字セット。
	 * @param xState        	：レスポンスステータス。
	 * @param xMddbSessionId 	：Session ID。
	 * @throws DataTransmissionException : 送受信電文で不正。
	 */
	public NullBodyResponse(Charset charset, XStatus xState, String xMddbSessionId) throws DataTransmissionException {

		this(charset, xState, xMddbSessionId, null);

	}

	/**
	 * コンストラクタ。
	 *
	 * @param charset			：文字セット。
	 * @param xState			：レスポンスステータス値。
	 * @param xMddbSessionId	：ヘッダ値。
	 * @param errorCode 		：エラーコード(X_ERROR_CODE)
	 * @throws DataTransmissionException : 送受信電文で不正。
	 */
	public NullBodyResponse(Charset charset,
			XStatus xState,
			String xMddbSessionId,
			XErrorCode errorCode) throws DataTransmissionException {

		// The HTTP status is always 200 OK, even for NG or BUSSY; callers must read X-Status and
		// X-Error-code to detect failure.
		super(charset, HttpStatusCode.OK);
		this.getHeader().add(X_MDDB_SESSION_ID, xMddbSessionId);
		this.getHeader().add(X_STATUS, xState.realName());
		// A null error code leaves the X-Error-code header out entirely instead of sending an
		// empty value.
		if (errorCode != null) {
			this.getHeader().add(X_ERROR_CODE, errorCode.realName());
		}
		this.setBody(new NullBody());

	}
}
