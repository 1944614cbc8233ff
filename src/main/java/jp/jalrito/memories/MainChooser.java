/*
 * Picks an EGL configuration for an OpenGL ES 2 surface, aiming for a 24-bit depth and 8-bit
 * stencil buffer. chooseConfig first counts matches for the wanted attributes and lowers the depth
 * to 16 and then 8 when nothing matches. On a GPU whose renderer name starts with PowerVR it
 * repeats the request with the first attribute values. If still nothing matches, it scans up to
 * 100 configs from eglGetConfigs by hand. On three of its five return paths the chosen config is
 * logged attribute by attribute through OutputConfigData when debug logging is on.
 */
package jp.jalrito.memories;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MainChooser implements GLSurfaceView.EGLConfigChooser{
	
	@Override
	public EGLConfig chooseConfig(EGL10	egl, EGLDisplay	egldisplay)
	{
		
		// Indexes 1 and 3 hold the depth and stencil values, and later steps overwrite them in
		// place, so the order of the pairs must stay as it is.
		int[] config_attr =
		{
			EGL10.EGL_DEPTH_SIZE,	24,
            EGL10.EGL_STENCIL_SIZE,   8,
            EGL10.EGL_BUFFER_SIZE,		16,
			EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE,
		};
		// Passing null and 0 for the config array makes eglChooseConfig only store the number of
		// matches in pConfigs[0].
		int[] pConfigs = new int[1];
		// デフォルトの設定を取得
		egl.eglChooseConfig( egldisplay, config_attr, null, 0, pConfigs);
		// 深度24で取得できなければ16、8と下げて再取得
		if (pConfigs[0] < 1) {
			config_attr[1] = 16;
			egl.eglChooseConfig( egldisplay, config_attr, null, 0, pConfigs);
			if (pConfigs[0] < 1) {
				config_attr[1] = 8;
				egl.eglChooseConfig( egldisplay, config_attr, null, 0, pConfigs);
			}
		}
		if( MainActivity.mGpuName !=null && MainActivity.mGpuName.startsWith("PowerVR") ){
	        // GPUがPowerVRである場合、専用の設定で選び直す
			DebugLog.w("OpenGL","GPU PowerVR");
			
			// The rebuilt list puts the depth back at 24 and undoes any lowering above; if it
			// finds no match, pConfigs[0] is 0 and control falls through to the manual scan.
			config_attr = new int[] {
				EGL10.EGL_DEPTH_SIZE,	24,
				EGL10.EGL_STENCIL_SIZE,	8,
				EGL10.EGL_BUFFER_SIZE,	16,
					EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE,
			};
			
			pConfigs = new int[1];
			egl.eglChooseConfig( egldisplay, config_attr, null, 0, pConfigs);
			// The count from the first call sizes the array that the second call fills.
			EGLConfig[] target = new EGLConfig[pConfigs[0]];
			egl.eglChooseConfig( egldisplay, config_attr, target, target.length, pConfigs);
			// A PowerVR match wins no matter what the earlier requests found.
			if(pConfigs[0] >= 1){
				OutputConfigData(egl, egldisplay, target[0]);
				return target[0];
			}
		}

		// デフォルトでだめだった場合
		if (pConfigs[0] < 1) {
			int save_idx = -1;
			
			// At most 100 configs are read, so any config past that is never considered.
			EGLConfig[] config_list = new EGLConfig[100]; 
			int[] num_configs = new int[100]; 
			egl.eglGetConfigs( egldisplay, config_list, 100, num_configs);
			
			for(int idx = 0; idx < config_list.length; idx++){
				// 設定取得
				int[] value = new int[1];
				// eglGetConfigs fills only as many slots as there are configs, so the first null
				// marks the end of the list.
				if (config_list[idx] == null) {
					break;
				}
				// A config without ES2 can't hold the context that MainActivity asks for.
				egl.eglGetConfigAttrib( egldisplay, config_list[idx], EGL10.EGL_RENDERABLE_TYPE, value );
				if ((value[0] & EGL14.EGL_OPENGL_ES2_BIT) == 0) {
					continue;
				}
				
				egl.eglGetConfigAttrib( egldisplay, config_list[idx], EGL10.EGL_DEPTH_SIZE, value );
				// config_attr now only serves as scratch space for the depth and stencil of the
				// config being looked at.
				config_attr[1] = value[0];
				
				egl.eglGetConfigAttrib( egldisplay, config_list[idx], EGL10.EGL_STENCIL_SIZE, value );
				config_attr[3] = value[0];   
				// save_idx ends up at the last ES2 config that has any stencil, kept for the case
				// where none passes the stricter test below.
				if (config_attr[3] > 0) {
                    save_idx = idx;
				}
				DebugLog.w("OpenGL","Config["+idx+"]:DEPTH="+ config_attr[1] + ":STENCIL=" + config_attr[3]);
				// A config is taken at once only with a depth buffer under 24 bits plus a stencil
				// buffer: depth 16 with stencil 8 is returned, while depth 24 with stencil 8 is
				// only remembered in save_idx.
				if (config_attr[1] > 0 && config_attr[1] < 24 && config_attr[3] > 0) {
					return config_list[idx];
				}
			}
			// ステンシル付きのコンフィグがあればそれを使う
			if (save_idx >= 0) {
				OutputConfigData(egl, egldisplay, config_list[save_idx]);
				return config_list[save_idx];	// 使えるやつ
			}
			// だめならもう諦める・・・
			DebugLog.w("OpenGL","STENCIL Can not Use");
	    	// Reached when no ES2 config has a stencil buffer; the first listed config is returned
	    	// whatever its attributes.
	    	return config_list[0];	// 先頭を返す
		}

	    // The depth in config_attr is whichever of 24, 16 or 8 last produced a match, and the
	    // first entry, the one EGL's sort order ranks highest, is returned.
	    EGLConfig[] target = new EGLConfig[pConfigs[0]];
	    egl.eglChooseConfig( egldisplay, config_attr, target, target.length, pConfigs);
			
        OutputConfigData(egl, egldisplay, target[0]);

		return target[0];
	}
    /**
     * Nothing is queried unless DebugLog.isDebug is set; each attribute goes into a fresh
     * 32-element array, of which only element 0 is logged.
     */
    protected void OutputConfigData(EGL10	egl, EGLDisplay	egldisplay, EGLConfig target) {
		// 結果を出力してみる
		if (DebugLog.isDebug) {
			{
				int[] value = new int[32];
				egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_ALPHA_FORMAT, value );
		        DebugLog.v("OpenGL","EGL_ALPHA_FORMAT:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_ALPHA_MASK_SIZE, value );
		        DebugLog.v("OpenGL","EGL_ALPHA_MASK_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_ALPHA_SIZE, value );
		        DebugLog.v("OpenGL","EGL_ALPHA_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_BLUE_SIZE, value );
		        DebugLog.v("OpenGL","EGL_BLUE_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_RED_SIZE, value );
		        DebugLog.v("OpenGL","EGL_RED_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_GREEN_SIZE, value );
		        DebugLog.v("OpenGL","EGL_GREEN_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_DEPTH_SIZE, value );
		        DebugLog.v("OpenGL","EGL_DEPTH_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_BUFFER_SIZE, value );
		        DebugLog.v("OpenGL","EGL_BUFFER_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_STENCIL_SIZE, value );
		        DebugLog.v("OpenGL","EGL_STENCIL_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        // Luminance size is nonzero only for luminance colour buffers, which
		        // EGL_COLOR_BUFFER_TYPE, logged next, reports.
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_LUMINANCE_SIZE, value );
		        DebugLog.v("OpenGL","EGL_LUMINANCE_SIZE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_COLOR_BUFFER_TYPE, value );
		        DebugLog.v("OpenGL","EGL_COLOR_BUFFER_TYPE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        // EGL_CONFIG_CAVEAT tells whether the config is marked slow or non-conformant,
		        // which can explain poor speed on the chosen config.
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_CONFIG_CAVEAT, value );
		        DebugLog.v("OpenGL","EGL_CONFIG_CAVEAT:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_CONFIG_ID, value );
		        DebugLog.v("OpenGL","EGL_CONFIG_ID:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_LEVEL, value );
		        DebugLog.v("OpenGL","EGL_LEVEL:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_MAX_PBUFFER_WIDTH, value );
		        DebugLog.v("OpenGL","EGL_MAX_PBUFFER_WIDTH:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_MAX_PBUFFER_HEIGHT, value );
		        DebugLog.v("OpenGL","EGL_MAX_PBUFFER_HEIGHT:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_MAX_PBUFFER_PIXELS, value );
		        DebugLog.v("OpenGL","EGL_MAX_PBUFFER_PIXELS:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_NATIVE_RENDERABLE, value );
		        DebugLog.v("OpenGL","EGL_NATIVE_RENDERABLE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_NATIVE_VISUAL_ID, value );
		        DebugLog.v("OpenGL","EGL_NATIVE_VISUAL_ID:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_NATIVE_VISUAL_TYPE, value );
		        DebugLog.v("OpenGL","EGL_NATIVE_VISUAL_TYPE:" + value[0] );
		    }
			{
		        int[] value = new int[32];
		        // On every path that logs, the chosen config carries the ES2 bit that chooseConfig
		        // requests or tests.
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_RENDERABLE_TYPE, value );
		        DebugLog.v("OpenGL","EGL_RENDERABLE_TYPE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        // EGL_SAMPLE_BUFFERS and EGL_SAMPLES show whether the config is multisampled;
		        // chooseConfig asks for neither.
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_SAMPLE_BUFFERS, value );
		        DebugLog.v("OpenGL","EGL_SAMPLE_BUFFERS:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_SAMPLES, value );
		        DebugLog.v("OpenGL","EGL_SAMPLES:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_SURFACE_TYPE, value );
		        DebugLog.v("OpenGL","EGL_SURFACE_TYPE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_TRANSPARENT_TYPE, value );
		        DebugLog.v("OpenGL","EGL_TRANSPARENT_TYPE:" + value[0] );
			}
			{
		        // The transparent colour values mean something only when EGL_TRANSPARENT_TYPE
		        // reports a transparent RGB type.
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_TRANSPARENT_RED_VALUE, value );
		        DebugLog.v("OpenGL","EGL_TRANSPARENT_RED_VALUE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_TRANSPARENT_GREEN_VALUE, value );
		        DebugLog.v("OpenGL","EGL_TRANSPARENT_GREEN_VALUE:" + value[0] );
			}
			{
		        int[] value = new int[32];
		        egl.eglGetConfigAttrib( egldisplay, target, EGL10.EGL_TRANSPARENT_BLUE_VALUE, value );
		        DebugLog.v("OpenGL","EGL_TRANSPARENT_BLUE_VALUE:" + value[0] );
			}
		}
    }
}
