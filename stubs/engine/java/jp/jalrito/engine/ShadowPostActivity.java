/* The engine's stand-in for PostActivity's native method (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.PostActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(PostActivity.class)
public class ShadowPostActivity extends ShadowActivity {
	@RealObject
	private PostActivity real;

	@Implementation
	protected void SetPostJavaObject() {
		Engine.register("SetPostJavaObject", real);
	}
}
