/*
 * Sends a byte array as the body of an HTTP PUT in the background and maps the reply onto the
 * result fields of HttpTaskBase. The constructor stores URL, payload, header string, timeout and
 * sendID. doInBackground wraps the payload for OkHttp, calls HttpGetUrlTask.putHttpURLConnection
 * and classifies the status code. After it returns, the inherited onPostExecute sends the result
 * to ui_handler on the main thread.
 */
package jp.jalrito.memories.network;

import android.os.Handler;

import java.net.HttpURLConnection;

import jp.jalrito.memories.DebugLog;

import okhttp3.RequestBody;

/*
 *	補足説明：
 *	新しくHTTP通信する機能を追加する場合は、このクラスと同じ機能をつかって
 *	拡張してください。通信結果はui_handlerへ送られます。
 */
public class HttpPutTask extends HttpTaskBase {
	public HttpPutTask(final HTTPConnectActivity parent_activity, final String put_url,
			final byte[] param, final Handler ui_handler, final int _timeout_msec, final int sendID,final String _RequestHeader) {
		super(parent_activity, put_url, param, ui_handler, _timeout_msec, sendID,_RequestHeader);
        this.LogType = "puttest";
		this.parent_activity = parent_activity;
		this.send_url = put_url;
		this.ui_handler = ui_handler;
		this.send_param = param;
		this.timeout_msec = _timeout_msec;
		this.err_type = HTTPConnectActivity.Network_ErrorType.Succeed;
		this.sendID = sendID;
		this.requestHeader = _RequestHeader;
	}

	@Override
	protected Void doInBackground(final Void... unused) {
	    HttpGetUrlTask putUrlTask = new HttpGetUrlTask(this.timeout_msec);
        // Passing a null media type leaves the body without its own Content-Type.
        RequestBody put_send_param = RequestBody.create(null, this.send_param);
        HttpRequestData requestData = putUrlTask.putHttpURLConnection(this.send_url, this.requestHeader, put_send_param);
		try {
			/*
			 *	ノート
			 *	200 -> 正常 
			 *	404 -> アクセスエラー
			 */
            byte[] responseData = requestData.outputStream.toByteArray();
            this.http_ret_data = responseData;
            this.http_ret_size = responseData.length; 
			this.http_ret_msg = "";
			// The status code is saved for the receiver before the switch decides success or
			// failure.
			this.status_coad = requestData.responseCode;
			//ステータスコード
			switch(requestData.responseCode)
			{
				// Success is signalled by leaving http_err_msg null, which happens only for 200
				// and 204.
				case  HttpURLConnection.HTTP_OK:
					this.http_ret_msg = "";
					break;
				case  HttpURLConnection.HTTP_NO_CONTENT:
					DebugLog.d(LogType,"成功");
					this.http_ret_data = new byte[4];
					//レスポンスが空の場合
					this.http_ret_size = 0;
					this.http_ret_msg = "";
					break;
				case  HttpURLConnection.HTTP_NOT_FOUND:
					this.http_err_msg = "404 Not Found";
					this.err_type = HTTPConnectActivity.Network_ErrorType.NotFound;
					break;
				default:
					DebugLog.d(LogType,"通信エラー");
					this.http_err_msg = "通信エラーが発生";
					// Every code except 200, 204 and 404 falls here and is reported as Failed.
					this.err_type = HTTPConnectActivity.Network_ErrorType.Failed;
					break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			DebugLog.d(LogType,"通信エラー");
			this.http_err_msg = "通信エラーが発生";
			// Exceptions in reading the result are classed as TimeOut, and http_ret_data may
			// remain null.
			this.err_type = HTTPConnectActivity.Network_ErrorType.TimeOut;
		}
		return null;
	}

}
