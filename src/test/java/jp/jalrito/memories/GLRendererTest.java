/*
 * Drives GLRenderer under Robolectric with a proxy GL10 that answers only the renderer-name query.
 * It checks that surface creation records the GPU name, that the first resize starts the engine
 * once with the size and expansion-file path while each frame renders, and that glyphs are drawn
 * and measured.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.jalrito.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
	/**
	 * glGetString(GL_RENDERER) returns a fixed name; every other GL call on the proxy returns
	 * null.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> method.getName().equals("glGetString") && (Integer) args[0] == GL10.GL_RENDERER
					? "PowerVR SGX 544MP" : null);

	@Test
	public void surfaceAndFramesDriveTheEngine() {
		Engine.clear();
		Context context = RuntimeEnvironment.getApplication();
		GLRenderer renderer = new GLRenderer(context);

		renderer.onSurfaceCreated(gl, null);
		assertEquals("PowerVR SGX 544MP", MainActivity.mGpuName);
		// mGpuName is static and MainChooser's tests read it, so it is reset here.
		MainActivity.mGpuName = null;

		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);
		// Two frames give two mainRend calls but still only one mainInit.
		renderer.onDrawFrame(gl);

		// The expected main expansion file under external storage's obb folder, as the engine must
		// receive it.
		String obb = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/obb/jp.jalrito.memories/main.1.jp.jalrito.memories.obb";
		List<Object[]> init = Engine.calls("mainInit");
		assertEquals(1, init.size());
		assertArrayEquals(new Object[] { "mainInit", 800, 480, obb }, init.get(0));
		assertEquals(2, Engine.calls("mainRend").size());

		Paint paint = new Paint();
		paint.setTextSize(20);
		// Entry 0 of the info must equal Paint's measureText at the same size, truncated to int.
		assertEquals((int) paint.measureText("W"), renderer.GetFontInfo(0, 20, 'W')[0]);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void charactersAreDrawnAndMeasured() {
		GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
		renderer.onSurfaceChanged(gl, 800, 480);
		renderer.onDrawFrame(gl);

		// Cloned so the comparison below holds a copy that does not depend on the next RendFont
		// result.
		byte[] r = renderer.RendFont(0, 28, 'R').clone();
		// Each glyph bitmap is 1024 bytes whatever the size or face.
		assertEquals(1024, r.length);
		assertTrue(lit(r));
		byte[] g = renderer.RendFont(1, 20, 'g');
		assertEquals(1024, g.length);
		assertTrue(lit(g));
		// Different faces, sizes and letters must give different bitmaps.
		assertFalse(Arrays.equals(r, g));

		assertTrue(renderer.GetFontInfo(0, 20, 'W')[0] > renderer.GetFontInfo(0, 20, 'i')[0]);
	}

	private static boolean lit(byte[] pixels) {
		for (byte pixel : pixels) {
			if (pixel != 0) {
				return true;
			}
		}
		return false;
	}
}
