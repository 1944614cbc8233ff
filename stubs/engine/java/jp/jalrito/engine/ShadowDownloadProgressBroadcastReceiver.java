/* The engine's stand-in for DownloadProgressBroadcastReceiver's native methods (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.network.DownloadProgressBroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(DownloadProgressBroadcastReceiver.class)
public class ShadowDownloadProgressBroadcastReceiver extends ShadowBroadcastReceiver {
	@Implementation
	protected void FileReciveComplete(int sendID, byte[] filedata, int dataSize) {
		Engine.call("FileReciveComplete", sendID, filedata, dataSize);
	}

	@Implementation
	protected void FileReciveProgress(int completePercent, int totalByte, int filesize, int sendID, int now_read) {
		Engine.call("FileReciveProgress", completePercent, totalByte, filesize, sendID, now_read);
	}
}
