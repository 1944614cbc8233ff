/* The engine's stand-in for GLRenderer's native methods (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.GLRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLRenderer.class)
public class ShadowGLRenderer {
	@Implementation
	protected void mainInit(int w, int h, String path) {
		Engine.call("mainInit", w, h, path);
	}

	@Implementation
	protected float mainRend() {
		Engine.call("mainRend");
		return 60.0f;
	}
}
