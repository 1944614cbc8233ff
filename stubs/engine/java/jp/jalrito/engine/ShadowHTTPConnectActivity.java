/* The engine's stand-in for HTTPConnectActivity's native methods (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.network.HTTPConnectActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(HTTPConnectActivity.class)
public class ShadowHTTPConnectActivity extends ShadowActivity {
	@RealObject
	private HTTPConnectActivity real;

	@Implementation
	protected void SetNetworkJavaObject() {
		Engine.register("SetNetworkJavaObject", real);
	}

	@Implementation
	protected void GetRequestEnd(int errorType, String response, int sendID, int statusCode, byte[] data, int dataSize) {
		Engine.call("GetRequestEnd", errorType, response, sendID, statusCode, data, dataSize);
	}

	@Implementation
	protected void PostRequestEnd(int errorType, String response, int sendID, int statusCode, byte[] data, int dataSize) {
		Engine.call("PostRequestEnd", errorType, response, sendID, statusCode, data, dataSize);
	}
}
