/*
 * Pairs a view with an absolute rectangle. SetLayout stores x, y, width and height and lays the
 * view out there at once if one is attached, and AddView and RemoveView put the view into a
 * FrameLayout or take it out.
 */
package jp.jalrito.memories;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ViewData {
	public int		x;
	public int		y;
	public int		width;
	public int		height;
	public View		mView;
	public int		id;
	public boolean	text_view;

	public void SetLayout( int _x, int _y, int _w, int _h ){
		x = _x; y = _y; width = _w; height = _h; 
		if (mView != null) {
			mView.layout(x, y, x+width, y+height );
		}
	}
	
	public void AddView(Activity _activity, FrameLayout layout ){
		if (mView != null && layout != null ) {
			layout.addView(mView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void RemoveView(Activity _activity, FrameLayout layout ){
		if (mView != null && layout != null ) {
			layout.removeView(mView);
			// Cleared so that later SetLayout calls only store the rectangle.
			mView = null;
		}
	}
	
}
