/*
 * Shows two frame images at the left and right screen edges over a transparent window, placed from
 * a horizontal offset passed to SetMarginImage. onCreate stores the instance and registers it
 * through SetMarginImageActivityJavaObject. SetMarginImage can be called off the UI thread and
 * posts CreateMarginImage to it. Each image is scaled to the full display height, and MyImageView
 * keeps it at its computed rectangle by applying that rectangle again after every size change.
 */
package jp.jalrito.memories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

// マージン画像を表示するアクティビティ
public class MarginImageActivity	extends Activity
{
	/**
	 * Static and overwritten by each onCreate, so CreateMarginImage adds views to the most
	 * recently created activity.
	 */
	protected static MarginImageActivity	m_Instance;

    // マージンの要素
    protected MyImageView	leftMarginImageView;
    protected MyImageView	rightMarginImageView;

    /**
     * myData must be set before the view is measured, since onSizeChanged reads it without a null
     * check.
     */
    protected class MyImageView extends ImageView {
        public ViewData myData;

        public MyImageView( Context context ) {
            super( context );
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Without this the WRAP_CONTENT layout would leave the view where its parent places it
            // instead of at the stored rectangle.
            layout(myData.x, myData.y, myData.x+myData.width, myData.y+myData.height);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before registering, so a later SetMarginImage call reaches CreateMarginImage with
		// m_Instance ready.
		m_Instance = this;
		getWindow().setFormat( PixelFormat.TRANSPARENT );
        SetMarginImageActivityJavaObject();
	}

    // マージンを作成
    protected void CreateMarginImage(final float offsetX){
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // 左
        {
            leftMarginImageView = new MyImageView(m_Instance);
            leftMarginImageView.myData = new ViewData();
            leftMarginImageView.myData.mView = leftMarginImageView;
            leftMarginImageView.setImageResource(R.drawable.com_frame_left);
            //X,y軸の拡縮率を求める
            Bitmap	bitmap	= BitmapFactory.decodeResource(getResources() ,R.drawable.com_frame_left);
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            // Scales image height to display height, and width by the same factor: a 100×400 image
            // on a 1080-pixel-tall display scales by 2.7 to 270×1080.
            float image_per = dm.heightPixels/h;
            w = (int)(w * image_per);
            h = (int)(h * image_per);
            // x = offsetX − w puts the right edge at offsetX; with offsetX 240 and w 270 the view
            // spans −30 to 240.
            leftMarginImageView.myData.SetLayout((int)(offsetX-w), 0, (int)(w), (int)(h));
            m_Instance.addContentView(leftMarginImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // 右
        {
            rightMarginImageView = new MyImageView(m_Instance);
            rightMarginImageView.myData = new ViewData();
            rightMarginImageView.myData.mView = rightMarginImageView;
            rightMarginImageView.setImageResource(R.drawable.com_frame_right);
            //X,y軸の拡縮率を求める
            Bitmap	bitmap	= BitmapFactory.decodeResource(getResources() ,R.drawable.com_frame_right);
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            float image_per = dm.heightPixels/h;
            w = (int)(w * image_per);
            h = (int)(h * image_per);
            // The right image starts where the right margin begins; on a 1920-wide display with
            // offsetX 240 it starts at 1680.
            rightMarginImageView.myData.SetLayout((int)(dm.widthPixels-offsetX), 0, (int)(w), (int)(h));
            m_Instance.addContentView(rightMarginImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Carries the activity and offset into the posted run(), as the anonymous subclass in
     * SetMarginImage uses them.
     */
    protected abstract class SetMarginImageRunnable implements Runnable {
        public SetMarginImageRunnable(MarginImageActivity _activity, float _offset) {
            mActivity = _activity;
            mOffsetX = _offset;
        }
        @Override
        public abstract void run();

        protected MarginImageActivity mActivity;
        protected float mOffsetX;
    }

    // マージンを作成
    public void SetMarginImage(final float offsetX){
        // Views may be created and attached only on the UI thread, so the work is posted there.
        runOnUiThread(
            new SetMarginImageRunnable(this, offsetX) {
                @Override
                public void run() {
                    mActivity.CreateMarginImage(mOffsetX);
                }
            }
        );
    }

    private native void SetMarginImageActivityJavaObject();

}
