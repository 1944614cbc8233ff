/* The engine's stand-in for MarginImageActivity's native method (see Engine). */
package jp.jalrito.engine;

import jp.jalrito.memories.MarginImageActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(MarginImageActivity.class)
public class ShadowMarginImageActivity extends ShadowActivity {
	@RealObject
	private MarginImageActivity real;

	@Implementation
	protected void SetMarginImageActivityJavaObject() {
		Engine.register("SetMarginImageActivityJavaObject", real);
	}
}
