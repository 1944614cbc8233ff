/*
 * Tests MainChooser's config choice with a hand-written EGL10 whose answers come from tables.
 * byDepth answers eglChooseConfig by requested depth, listed answers eglGetConfigs, and attribs
 * holds each config's depth and stencil. The tests fix the order: ask for depth 24, then 16, and
 * otherwise scan every listed config, with a GPU name in MainActivity.mGpuName changing the
 * fallback. mGpuName is static, so it is cleared after each test.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertSame;

import android.opengl.EGL14;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainChooserTest {
	/** Configs that eglChooseConfig answers for each asked depth. */
	private final Map<Integer, EGLConfig[]> byDepth = new HashMap<Integer, EGLConfig[]>();
	/** Configs that eglGetConfigs lists, with their { depth, stencil }; all of them take ES2. */
	private EGLConfig[] listed = {};
	/**
	 * Depth and stencil for each fake config; eglGetConfigAttrib reads index 0 for depth and index
	 * 1 for stencil.
	 */
	private final Map<EGLConfig, int[]> attribs = new HashMap<EGLConfig, int[]>();

	private EGLConfig config(int depth, int stencil) {
		// An empty anonymous subclass gives each config its own identity, which the tests compare
		// with assertSame.
		EGLConfig config = new EGLConfig() {};
		attribs.put(config, new int[] { depth, stencil });
		return config;
	}

	private EGLConfig choose() {
		// A fresh chooser and a fresh fake on every call; the fake never reads the display, so
		// null is passed.
		return new MainChooser().chooseConfig(new FakeEgl(), null);
	}

	/**
	 * A plain class, not a Proxy: a Proxy initialises EGL10, which loads the platform's EGL, whose
	 * native set-up the host lacks. Only the calls that MainChooser makes answer.
	 */
	private class FakeEgl implements EGL10 {
		public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] num) {
			// attribs[1] is taken as the requested depth, so the chooser's attribute list must
			// carry the depth value second; a depth with no entry yields no configs.
			EGLConfig[] found = byDepth.getOrDefault(attribs[1], new EGLConfig[0]);
			// out is null on the counting call, which only fills num; a later call copies up to
			// size configs.
			if (out != null) {
				System.arraycopy(found, 0, out, 0, Math.min(size, found.length));
			}
			num[0] = found.length;
			return true;
		}
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] num) {
			// Copies every listed config regardless of size, so out must be at least as long as
			// the list.
			System.arraycopy(listed, 0, out, 0, listed.length);
			num[0] = listed.length;
			return true;
		}
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			// Every config reports ES2 as renderable; any attribute other than renderable type or
			// depth reads the stencil value.
			value[0] = attribute == EGL10.EGL_RENDERABLE_TYPE ? EGL14.EGL_OPENGL_ES2_BIT : attribs.get(config)[attribute == EGL10.EGL_DEPTH_SIZE ? 0 : 1];
			return true;
		}
		/**
		 * Calls MainChooser is not expected to make throw, so an unexpected call fails the test.
		 */
		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
		public EGLSurface eglGetCurrentSurface(int w) { throw new UnsupportedOperationException(); }
		public EGLDisplay eglGetDisplay(Object n) { throw new UnsupportedOperationException(); }
		public int eglGetError() { throw new UnsupportedOperationException(); }
		public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { throw new UnsupportedOperationException(); }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
		public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
		public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
		public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
		public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
		public boolean eglWaitNative(int e, Object b) { throw new UnsupportedOperationException(); }
	}

	@After
	public void clearGpu() {
		MainActivity.mGpuName = null;
	}

	@Test
	public void depthIsLoweredFrom24To16() {
		EGLConfig d24 = config(24, 8), d16 = config(16, 8);
		byDepth.put(24, new EGLConfig[] { d24 });
		byDepth.put(16, new EGLConfig[] { d16 });
		// With both depths available, the 24-bit config wins.
		assertSame(d24, choose());

		byDepth.remove(24);
		// Without a 24-bit config, the chooser falls back to the 16-bit match.
		assertSame(d16, choose());
	}

	@Test
	public void powerVrTakesTheFresh24BitChoiceOrScans() {
		// A GPU name is set; the fallback below depends on it.
		MainActivity.mGpuName = "PowerVR SGX 544MP";
		EGLConfig d24 = config(24, 8), d16 = config(16, 8), scanned = config(16, 8);
		byDepth.put(24, new EGLConfig[] { d24 });
		// With this name the 24-bit match is still taken when it exists.
		assertSame(d24, choose());

		// With no 24-bit config the 16-bit match is not taken: the listed configs are scanned.
		byDepth.remove(24);
		byDepth.put(16, new EGLConfig[] { d16 });
		listed = new EGLConfig[] { scanned };
		assertSame(scanned, choose());
	}

	@Test
	public void scanPrefersLowDepthWithStencilThenLastStencilThenFirst() {
		EGLConfig none = config(0, 0), deep = config(24, 8), low = config(16, 8), deeper = config(32, 8);
		listed = new EGLConfig[] { none, deep, low, deeper };
		// low, a 16-bit depth with an 8-bit stencil, is preferred over the deeper stencil configs
		// that come before and after it.
		assertSame(low, choose());

		listed = new EGLConfig[] { none, deep, deeper, config(16, 0) };
		// No 16-bit config has a stencil, so of deep and deeper, both with stencil, the later one
		// is chosen; the 16-bit config without a stencil is passed over.
		assertSame(deeper, choose());

		listed = new EGLConfig[] { none, config(16, 0) };
		// No listed config has a stencil, so the first one is returned even though it has no
		// depth.
		assertSame(none, choose());
	}
}
