/*
 * Checks SetMarginImage's layout: both frame images scale to the screen height, the left one ends
 * at the given offset and the right one starts that far from the right edge.
 */
package jp.jalrito.memories;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarginImageActivityTest {
	@Test
	public void marginsAreScaledToTheScreenHeightBesideTheOffset() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		activity.SetMarginImage(100f);

		// Both frame images are 40 x 320 pixels.
		float scale = dm.heightPixels / 320f;
		int w = (int) (40 * scale), h = (int) (320 * scale);
		ViewData left = activity.leftMarginImageView.myData;
		ViewData right = activity.rightMarginImageView.myData;
		assertEquals(100 - w, left.x);
		assertEquals(dm.widthPixels - 100, right.x);
		for (ViewData data : new ViewData[] { left, right }) {
			assertEquals(0, data.y);
			assertEquals(w, data.width);
			assertEquals(h, data.height);
		}
		assertEquals(activity.leftMarginImageView, left.mView);
	}
}
