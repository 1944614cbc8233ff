/*
 * Drives a GL surface whose drawing is done by native code, and rasterizes single characters for
 * it on the CPU. The first onDrawFrame calls Init, which builds a 32×32 alpha-only bitmap, its
 * canvas, a paint and typefaces, then hands mainInit the surface size from onSurfaceChanged and an
 * expansion-file path. Every frame after that calls mainRend and then sleeps to pace the loop.
 * GetFontInfo and RendFont share that one paint, one-character array and buffer, so they need Init
 * to have run, and each call overwrites what the previous one returned.
 */
package jp.jalrito.memories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
    private static final int mainVersion = 1;
    private static final int patchVersion = -1;
    private static final String EXP_PATH = "/Android/obb/";

    private int mWidth, mHeight;

    private Context mContext;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Typeface font1;
    private Typeface font2;
    private Typeface font3;
    private char[] text;
    /**
     * Sized to the bitmap's 1024 one-byte ALPHA_8 pixels; its backing array is what RendFont
     * returns.
     */
    private ByteBuffer FontBuf;


    public GLRenderer(Context activity) {
        mContext = activity;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // MainChooser reads the GPU name when the surface is made again.
        MainActivity.mGpuName = gl.glGetString(GL10.GL_RENDERER);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Reused for every result, so a caller must copy the width before the next call.
     */
    private int[] FontSizeTemp = {0};
    public int[] GetFontInfo(int nIndex, int Sz, char cCode) {
        switch (nIndex) {
            case 0:
                paint.setTypeface(font1);
                paint.setTextSize(Sz);
                break;
            case 1:
                paint.setTypeface(font2);
                paint.setTextSize(Sz);
                break;
            default:
                paint.setTypeface(font2);
                paint.setTextSize(Sz);
        }
        paint.setAntiAlias(true);
        text[0] = cCode;
        // measureText gives the advance width as a float and the cast truncates it, so 13.7
        // becomes 13.
        FontSizeTemp[0] = (int)paint.measureText(text, 0, 1);
        return FontSizeTemp;
    }
    public byte[] RendFont(int nIndex, int Sz, char cCode) {
        switch(nIndex) {
            case 0:
                paint.setTypeface(font1);
                paint.setTextSize(Sz);
                break;
            case 1:
                paint.setTypeface(font2);
                paint.setTextSize(Sz);
                break;
            default:
                paint.setTypeface(font2);
                paint.setTextSize(Sz);
        }
        paint.setAntiAlias(true);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Drawing at y = -ascent puts the top of the font's ascent at row 0; any part of the glyph
        // past 32 px to the right or below is cut off.
        float fAddY = -metrics.ascent;
        text[0] = cCode;
        // CLEAR wipes the previous glyph so only the new character's coverage is left.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, 0, 1, 0.0f, fAddY, paint);
        // copyPixelsToBuffer writes from the buffer's position and advances it, so without the
        // rewind the second call would find no room left.
        FontBuf.rewind();
        bitmap.copyPixelsToBuffer(FontBuf);
        return FontBuf.array();
    }

    ///////////////////////////////////////////////////////////
    //
    //	C++
    //
    ///////////////////////////////////////////////////////////
    private native void mainInit(int w, int h, String path);
    private native float mainRend();

    public void Init()
    {
        String packagename = mContext.getPackageName();

        String DataPath = Environment.getExternalStorageDirectory().getPath()+EXP_PATH+packagename;
        // With package jp.jalrito.memories this yields <external
        // storage>/Android/obb/jp.jalrito.memories/main.1.jp.jalrito.memories.obb.
        String main = DataPath+"/main."+mainVersion+"."+packagename+".obb";
        DebugLog.d("Java","main "+main);

        bitmap	= Bitmap.createBitmap(32, 32,  Bitmap.Config.ALPHA_8);
        canvas	= new Canvas(bitmap);
        text = new char[1];
        paint	= new Paint();

        FontBuf = ByteBuffer.allocate(32*32);

        font1 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        font2 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        DebugLog.d("Java", "call mainInit()");
        mainInit(mWidth, mHeight, main);

    }

    private boolean mIsInit = false;

    public void onDrawFrame(GL10 gl)
    {
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        long Time = System.nanoTime();

        // Deferred to the first frame so it runs on the GL thread after onSurfaceChanged has set
        // mWidth and mHeight.
        if (!mIsInit) {
            Init();
            mIsInit = true;
        }
        float ms	= mainRend();
        long nTime	= System.nanoTime();

        // 1フレームの時間(マイクロ秒)の9割から描画時間を引いた分だけ待つ
        float mstime = 1000.0f*1000.0f;
        float time = mstime/ms;
        // Example: if mainRend returns 60, time is 16666.7 µs; with 5 ms spent rendering, nWait =
        // (15000 − 5000) × 1000 = 10,000,000 ns.
        long nWait = (long)(((time*0.9f) - (nTime - Time)/1000.0f)*1000.0f);

        if (nWait > 0) {
            try {
                // An interrupted sleep is ignored and the frame just ends early.
                TimeUnit.NANOSECONDS.sleep(nWait);
            } catch (Exception e) {
            }
        }
    }
}
