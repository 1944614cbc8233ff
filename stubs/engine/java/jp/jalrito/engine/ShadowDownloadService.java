/* The engine's stand-in for DownloadService's native method (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.network.DownloadService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

@Implements(DownloadService.class)
public class ShadowDownloadService extends ShadowIntentService {
	@Implementation
	protected void FileReciveError(int sendID, int errorType) {
		Engine.call("FileReciveError", sendID, errorType);
	}
}
