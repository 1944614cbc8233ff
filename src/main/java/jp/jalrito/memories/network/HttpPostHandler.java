/*
 * Unpacks a result Bundle on the main thread and stores the error type, send id, status code and
 * raw bytes in protected fields. It then calls onPostCompleted or onPostFailed according to the
 * success flag, so subclasses can read those fields inside either callback. Binding to the main
 * looper lets the handler be built on any thread while still delivering on the UI thread.
 */
package jp.jalrito.memories.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the Bundle that HttpTaskBase.onPostExecute sends, keeps its values in the fields, and
 * reports the response to onPostCompleted or onPostFailed.
 */
public abstract class HttpPostHandler extends Handler {
	protected int		mErrorType;
	protected int		mSendID;
	protected int		mStatusCoad;
	protected byte[]	http_ret_data;
	protected int		http_ret_size;

	public HttpPostHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		mErrorType = data.getInt("http_error_type");
		mSendID = data.getInt("sendID");
		mStatusCoad = data.getInt("status_coad");
		http_ret_size = data.getInt("http_ret_size");
		// Missing keys read as 0 or null, so a Bundle without them ends in onPostFailed with a
		// null response.
		http_ret_data = data.getByteArray("http_ret_data");
		String response = data.getString("http_response");
		if (data.getBoolean("http_post_success")) {
			onPostCompleted(response);
		} else {
			onPostFailed(response);
		}
	}

	public abstract void onPostCompleted(String response);

	public abstract void onPostFailed(String response);
}
