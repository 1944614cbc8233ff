/*
 * Launches MainActivity fully under Robolectric. It checks that the content is a GLSurfaceView,
 * that the tmp folder exists under the files path, that the activity registered with the engine as
 * the margin-image object, and that getInstance returns it.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.io.File;

import jp.jalrito.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchShowsGlViewKnowsDataFolderAndRegisters() {
		// Engine records are static; clearing them keeps registrations from earlier tests out of
		// the check.
		Engine.clear();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GLSurfaceView);
		assertTrue(new File(MainActivity.LocalData_Path, "tmp").isDirectory());
		assertSame(activity, Engine.registered.get("SetMarginImageActivityJavaObject"));
		assertSame(activity, MainActivity.getInstance());
	}
}
