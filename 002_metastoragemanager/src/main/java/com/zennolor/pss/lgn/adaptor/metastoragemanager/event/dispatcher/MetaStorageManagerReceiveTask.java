/*
 * Serves one HTTP connection per run. It reads up to 8190 bytes until the blank line that ends the
 * header, then checks the request line and header fields. For an HTTP11 POST with a
 * Content-Length, it reads the rest of the body and hands the whole raw message to the dispatcher,
 * then writes the dispatcher's response back. Every rejected request is answered through
 * sendError, which logs and writes an error status with an optional text body. The maps filled in
 * the static block turn request-line tokens into Method and HttpVersion values, and the finally
 * block closes the channel.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.event.dispatcher;

import com.zennolor.psn.ffss.logger.Logger;
import com.zennolor.pss.tcpip.DataTransmissionException;
import com.zennolor.pss.tcpip.http.HttpRequest;
import com.zennolor.pss.tcpip.http.HttpResponse;
import com.zennolor.pss.tcpip.http.RequestHeaderField;
import com.zennolor.pss.tcpip.http.body.StringBody;
import com.zennolor.pss.tcpip.http.constant.HttpConstant;
import com.zennolor.pss.tcpip.http.constant.HttpStatusCode;
import com.zennolor.pss.tcpip.http.constant.HttpVersion;
import com.zennolor.pss.tcpip.http.constant.Method;
import com.zennolor.pss.tcpip.server.ReceiveTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 受信・Request処理振り分けクラス<br>
 */
public class MetaStorageManagerReceiveTask extends
		ReceiveTask<HttpRequest<?>, HttpResponse, MetaStorageManagerDispatcher>
		implements HttpConstant {

	/** HTTPメソッドマップ<br>　<br> */
	private static final Map<String, Method> methodMap = new HashMap<String, Method>();

	/** バージョンマップ<br>　<br> */
	private static final Map<String, HttpVersion> httpVersionMap;

	static {
		// Keys are the enum constant names, so the method token must match one exactly, case
		// included; for example "post" is not found.
		for (Method method : Method.values()) {
			methodMap.put(method.name(), method);
		}

		// Versions are keyed by realName() rather than name(), so the third request-line token is
		// compared with that form.
		httpVersionMap = new HashMap<String, HttpVersion>();
		for (HttpVersion httpVersion : HttpVersion.values()) {
			httpVersionMap.put(httpVersion.realName(), httpVersion);
		}
	};

	/**
	 * メソッド、ヘッダの一部の取得、およびRequest処理の振り分け処理<br>
	 * 　・Socketの接続を監視<br>
	 * 　・ヘッダ部を参照してRequestを振り分け<br>
	 * 　・レスポンス送信　コネクション切断<br>
	 * 　<br>
	 * @param なし<br>
	 * @return なし<br>
	 * @throws なし<br>
	 */
	@Override
	public void run() {
		// The id returned here is passed back to endPerformanceMeasurement in the finally block,
		// so every exit from run closes the measurement.
		Long pid = ((Logger) logger).startPerformanceMeasurement();
		try {
			// Blocking mode makes each read wait for data, so a read returns bytes or -1 at end of
			// stream instead of returning zero while data is pending.
			channel.configureBlocking(true);

			// すべてのメッセージ
			ByteArrayOutputStream message = new ByteArrayOutputStream();

			// リードサイズ
			int readSize = 0;

			// バッファ
			ByteBuffer buf = ByteBuffer.allocate(8190);

			// A negative count means the peer closed the stream before sending anything.
			if ((readSize = channel.read(buf)) < 0) {
				sendError(HttpStatusCode.INTERNAL_SERVER_ERROR,
						"connection has been disconnected.");
				return;
			}

			if (readSize == 0) {
				// メッセージが空
				sendError(HttpStatusCode.BAD_REQUEST,
						"message is empty(length = 0)");
				return;
			}

			// ヘッダ終端を受信するまで読み込む
			while (buf.hasRemaining() && !hasHeaderEnd(buf.array(), buf.position())) {
				if (channel.read(buf) < 0) {
					break;
				}
			}
			readSize = buf.position();

			// 一部取り出したヘッダ情報
			// Only the bytes read count: the body may arrive after the header.
			byte[] headerTmpBytes = Arrays.copyOf(buf.array(), readSize);

			// 終端位置
			int pos = 0;

			// 終端位置を探す
			boolean isFound = false;

			// Walks forward looking for CR LF CR LF; when it is found, pos is left on the final
			// LF, so for "A\r\n\r\n" pos ends at 4.
			while (pos + 3 < headerTmpBytes.length) {
				if (headerTmpBytes[pos] != 13) {
					pos++;
					continue;
				}
				pos++;

				if (headerTmpBytes[pos] != 10) {
					pos++;
					continue;
				}
				pos++;

				if (headerTmpBytes[pos] != 13) {
					pos++;
					continue;
				}
				pos++;

				if (headerTmpBytes[pos] != 10) {
					pos++;
					continue;
				}
				isFound = true;
				break;
			}

			if (!isFound) {
				// ヘッダの長さが取り出したサイズよりながい
				sendError(HttpStatusCode.BAD_REQUEST,
						"size of header is too large[limit = 8190, header length = "
								+ headerTmpBytes.length + "]");
				return;
			}

			// pos - 3 is the index of the terminator's first CR, so headerBytes holds the request
			// line and header lines without the blank line; in the example above it is just "A".
			byte[] headerBytes = Arrays.copyOfRange(headerTmpBytes, 0, pos - 3);
			// ヘッダ文字列の作成
			String allHeader = new String(headerBytes, DEFAULT_CHARSET);
			String[] allHeaderArray = allHeader.split("\r\n");
			// At least one header line must follow the request line.
			if (allHeaderArray.length == 1) {
				// HTTPヘッダとして不正（リクエストラインのみのメッセージ）
				sendError(HttpStatusCode.BAD_REQUEST, "invalid header ["
						+ allHeader + "]");
				return;
			}

			String requestLine = allHeaderArray[0];
			String[] requestLineArray = requestLine.split(" ");

			// Only the first token (method) and third token (version) are used; any tokens after
			// the third are ignored.
			if (requestLineArray.length < 3) {
				// リクエストラインとして不正
				sendError(HttpStatusCode.BAD_REQUEST, "invalid request line ["
						+ allHeader + "]");
				return;
			}

			// メソッド取得
			Method method = methodMap.get(requestLineArray[0]);
			if (method == null) {
				// メソッドが無い場合エラー
				sendError(HttpStatusCode.BAD_REQUEST, "no method");
				return;
			}

			// バージョン取得
			HttpVersion version = httpVersionMap.get(requestLineArray[2]);
			if (version == null) {
				// バージョンが無い場合エラー
				sendError(HttpStatusCode.BAD_REQUEST, "no version");
				return;
			}
			// Any version other than HTTP11 gets 505, even when it is found in the map.
			if (!HttpVersion.HTTP11.equals(version)) {
				// バージョンをサポートしない場合エラー
				sendError(HttpStatusCode.HTTP_VERSION_NOT_SUPPORTED);
				return;
			}
			int contentLength = 0;
			boolean isTransferEncoding = false;
			for (int i = 1; i < allHeaderArray.length; i++) {
				String header = allHeaderArray[i];
				String headerLowercase = header.toLowerCase();

				// A line matches when its lower-cased text contains the field name anywhere, and
				// the value is the part after the first ": ". Once a nonzero length is parsed,
				// later lines are skipped for it, so the first nonzero Content-Length wins;
				// "Content-Length: 0" leaves 0 and checking continues.
				if (contentLength == 0
						&& headerLowercase.indexOf(RequestHeaderField.CONTENT_LENGTH
								.realName().toLowerCase()) != -1) {
					String[] contentTypeHeaderArray = headerLowercase
							.split(": ");
					if (contentTypeHeaderArray.length < 2) {
						// Content-Lengthとして不正
						sendError(HttpStatusCode.BAD_REQUEST,
								"invalid Content-Length");
						return;
					}
					try {
						contentLength = Integer
								.parseInt(contentTypeHeaderArray[1].trim());
					} catch (NumberFormatException e) {
						// Content-Lengthとして不正
						sendError(HttpStatusCode.BAD_REQUEST,
								"invalid Content-Length");
						return;
					}
					if (contentLength < 0) {
						// Content-Lengthとして不正
						sendError(HttpStatusCode.BAD_REQUEST,
								"invalid Content-Length");
						return;
					}
				}

				if (!isTransferEncoding
						&& headerLowercase.indexOf(RequestHeaderField.TRANSFER_ENCODING
								.realName().toLowerCase()) != -1) {
					isTransferEncoding = true;
				}

				// Once both values are known, further lines cannot change the outcome.
				if (contentLength != 0 && isTransferEncoding) {
					break;
				}
			}
			// Transfer codings are not parsed, so any Transfer-Encoding line gets 501 regardless
			// of Content-Length.
			if (isTransferEncoding) {
				// Transfer-Encodingがサポートされない場合エラー
				sendError(HttpStatusCode.NOT_IMPLEMENTED,
						"not supported Transfer-Encoding");
				return;
			}

			switch (method) {
			case POST:
				// An absent Content-Length and a zero one both leave 0 here, so both get 411.
				if (contentLength == 0) {
					// Content-Lengthがない場合エラー
					sendError(HttpStatusCode.LENGTH_REQUIRED);
					return;
				}

				write(message, headerTmpBytes, pos, contentLength, headerBytes);

				// The dispatcher receives the header bytes, CR LF CR LF, and then the body bytes.
				HttpResponse response = dispatcher.dispatch(message
						.toByteArray());

				ByteBuffer buff = response.read();
				// A single channel write may send only part of the buffer, so it is repeated until
				// nothing remains.
				while (buff.hasRemaining()) {
					channel.write(buff);
				}

				buff.clear();
				break;
			default:
				// サポートなしエラー
				sendError(HttpStatusCode.NOT_IMPLEMENTED);
				return;
			}
		} catch (IOException | DataTransmissionException e) {
			logger.logWrite("ERROR", e);
			// Errors from reading, writing or dispatching end here. The 500 body carries the stack
			// trace of the exception's cause, or of the exception itself when it has no cause.
			sendError(HttpStatusCode.INTERNAL_SERVER_ERROR, getStackTrace(e));
		} finally {
			try {
				channel.close();
				((Logger) logger).endPerformanceMeasurement(pid, pid);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requestボディの読み込み処理<br>
	 * Content-Lengthに読み込む<br>
	 * コネクションが切断された場合はデータが読み込むからない場合は終了する<br>
	 * <br>
	 * @param message メッセージ<br>
	 * @param headerTmpBytes 最大バッファ<br>
	 * @param pos ヘッダ終端<br>
	 * @param contentLength ボディ長<br>
	 * @param headerBytes ヘッダ文字列<br>
	 * @return なし<br>
	 * @throws IOException IO例外<br>
	 */
	private void write(ByteArrayOutputStream message, byte headerTmpBytes[],
			int pos, int contentLength, byte headerBytes[]) throws IOException {

		// 一部取り出したボディ部情報
		byte[] bodyBytes = Arrays.copyOfRange(headerTmpBytes, pos + 1,
				headerTmpBytes.length);

		// bodyBytes already holds headerTmpBytes.length - pos - 1 body bytes, and this is how many
		// are still missing; for example, length 100, pos 79 and contentLength 50 give 80 + 50 -
		// 100 = 30.
		int remainingLength = pos + 1 + contentLength - headerTmpBytes.length;

		// ヘッダとボディの間の要素
		byte[] headerCR = { 13, 10, 13, 10 };

		// ヘッダメッセージ
		message.write(headerBytes, 0, headerBytes.length);
		// The caller cut the terminator off headerBytes, so it is written back between header and
		// body.
		message.write(headerCR, 0, headerCR.length);

		if (remainingLength > 0) {
			message.write(bodyBytes, 0, bodyBytes.length);

			// リードサイズ
			int readSize = 0;

			// ボディ用バッファの作成
			ByteBuffer buf = ByteBuffer.allocate(8190);

			// Each read is appended whole and subtracted from the count, and the loop ends once
			// the count is zero or below. End of stream before that raises IOException, which run
			// answers with 500.
			do {
				buf.clear();
				if ((readSize = channel.read(buf)) < 0) {
					throw new IOException("connection has been disconnected.");
				}
				buf.flip();
				message.write(buf.array(), 0, readSize);
				remainingLength -= readSize;
			} while (remainingLength > 0);
		} else {
			// The buffer already held at least contentLength body bytes, so no further read is
			// made.
			message.write(bodyBytes, 0, bodyBytes.length);
		}
	}

	/**
	 * エラー時のレスポンス送信処理<br>
	 * 　・エラーのレスポンス送信処理<br>
	 * 　<br>
	 * @param code ステータスコード<br>
	 * @return なし<br>
	 * @throws なし<br>
	 */
	private void sendError(HttpStatusCode code) {
		sendError(code, null);
	}

	/**
	 * エラー時のレスポンス送信処理<br>
	 * 　・エラーのレスポンス送信処理<br>
	 * 　<br>
	 * @param code ステータスコード<br>
	 * @param msg null可<br>
	 * @return なし<br>
	 * @throws なし<br>
	 */
	private void sendError(HttpStatusCode code, String msg) {
		// Null becomes an empty string so that the log line and the response body always have
		// text.
		if (msg == null) {
			msg = "";
		}
		logger.logWrite("ERROR", code.getCode() + " "
				+ code.getMessage() + " " + msg);

		// Failures while sending are only logged, so sendError does not throw and can be called
		// from run's catch block.
		try {
			HttpResponse response = new HttpResponse(Charset.forName("utf-8"),
					code);
			StringBody body = new StringBody();
			body.setContent(msg);
			if (msg != null) {
				response.setBody(body);
			}
			ByteBuffer buff = response.read();
			while (buff.hasRemaining()) {
				channel.write(buff);
			}
			buff.clear();
		} catch (DataTransmissionException | IOException e) {
			logger.logWrite("ERROR", e);
			e.printStackTrace();
		}
	}

	/**
	 * ヘッダ終端有無判定処理<br>
	 * <br>
	 * @param bytes 受信データ<br>
	 * @param length 有効長<br>
	 * @return 終端があればtrue<br>
	 */
	private boolean hasHeaderEnd(byte[] bytes, int length) {
		// Only the first length bytes, which are the bytes read so far, are checked, and each call
		// scans from the start.
		for (int i = 0; i + 3 < length; i++) {
			if (bytes[i] == 13 && bytes[i + 1] == 10 && bytes[i + 2] == 13
					&& bytes[i + 3] == 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * スタックトレース取得処理<br>
	 * <br>
	 * @param e 例外<br>
	 * @return スタックトレース文字列<br>
	 */
	private String getStackTrace(Throwable e) {

		// When the exception has a cause, that cause's trace is printed instead of the outer one.
		Throwable t = e.getCause();
		if (t == null) {
			t = e;
		}

		String stackTrace = "";
		// If closing the writers fails, the text already captured is still returned.
		try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
			stackTrace = sw.toString();
		} catch (IOException e1) {
		}
		return stackTrace;

	}
}
