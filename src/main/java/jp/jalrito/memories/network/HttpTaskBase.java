/*
 * Base for the HTTP tasks. Subclasses fill the result fields in doInBackground on a worker thread,
 * and AsyncTask then calls onPostExecute on the main thread, which turns those fields into a
 * Message for ui_handler. The constructor stores URL, body, handler, timeout, sendID and header.
 * err_type starts as Succeed and http_err_msg as null, so a task that sets neither is reported as
 * success. As with any AsyncTask, each instance can be executed once.
 */
package jp.jalrito.memories.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/*
 *	補足説明：
 *	HTTP通信する機能を追加する場合は、このクラスを継承して
 *	拡張してください。通信結果はui_handlerへ送られます。
 */
public abstract class HttpTaskBase extends AsyncTask<Void, Void, Void> {

    protected String request_encoding = "UTF-8";
    protected String response_encoding = "UTF-8";
    protected HTTPConnectActivity parent_activity = null;

    protected String send_url = null;
    protected Handler ui_handler = null;

    protected byte[] send_param = null;
    protected byte[] http_ret_data = null;
    protected int http_ret_size = 0;
    protected String http_err_msg = null;
    protected String http_ret_msg = null;
    /**
     * Sent as its ordinal, so reordering the Network_ErrorType constants changes what receivers
     * decode.
     */
    protected HTTPConnectActivity.Network_ErrorType err_type = HTTPConnectActivity.Network_ErrorType.Succeed;
    protected int timeout_msec = 0;
    /**
     * Returned unchanged in the Bundle so the receiver can match each reply to the request that
     * caused it.
     */
    protected int sendID = 0;
    protected String requestHeader = null;
    protected String LogType = "base";
    protected int status_coad = 0;
    protected HTTP_METHOD http_method = HTTP_METHOD.GET_METHOD;
    
    public HttpTaskBase(final HTTPConnectActivity parent_activity, final String post_url,
            final byte[] param, final Handler ui_handler, final int _timeout_msec, final int sendID,final String _RequestHeader) {
        this.parent_activity = parent_activity;
        this.send_url = post_url;
        this.ui_handler = ui_handler;
        this.send_param = param;
        this.timeout_msec = _timeout_msec;
        this.err_type = HTTPConnectActivity.Network_ErrorType.Succeed;
        this.sendID = sendID;
        this.requestHeader = _RequestHeader;
    }

    @Override
    protected void onPreExecute() {
        /* No Processed */
    }

    @Override
    protected abstract Void doInBackground(final Void... unused);

    /*
     * 通信結果をBundleにまとめ、ui_handlerへ送る。
     */
    @Override
    protected void onPostExecute(final Void unused) {
        Message message = new Message();
        Bundle dataBundle = new Bundle();
        // Success depends only on whether http_err_msg was set. When it was, its text replaces
        // http_ret_msg as http_response.
        if (this.http_err_msg != null) {
            dataBundle.putBoolean("http_post_success", false);
            dataBundle.putString("http_response", this.http_err_msg);
        } else {
            dataBundle.putBoolean("http_post_success", true);
            dataBundle.putString("http_response", this.http_ret_msg);
        }
        dataBundle.putInt("status_coad", this.status_coad);
        // Receivers map this int back through the enum's ordinal order.
        dataBundle.putInt("http_error_type", this.err_type.ordinal());
        dataBundle.putInt("sendID", this.sendID);
        dataBundle.putInt("http_ret_size", this.http_ret_size);
        // The key is absent when no body was stored, for example after an exception, so receivers
        // must check for it.
        if(http_ret_data != null){
            dataBundle.putByteArray("http_ret_data", this.http_ret_data);
        }
        message.setData(dataBundle);
        // ui_handler must be non-null, since it is used without a check once the background work
        // ends.
        ui_handler.sendMessage(message);
    }
}
