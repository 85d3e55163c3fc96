/*
 * Converts density-independent pixels to pixels and resizes a bitmap to exact dimensions with a
 * scale matrix; both are static helpers that share no state.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public abstract class BitmapUtils {

	public static int dpToPx(float dps, Context c) {
		
		// At 480 dpi the scale is 3, so 40 dp gives round(120 + 0.5) = 121 px.
		float scale = c.getResources().getDisplayMetrics().densityDpi / 160f;
		return Math.round(dps * scale + 0.5f);
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, int destinationHeight, int destinationWidth) {
		
		int intrinsicHeight = bitmap.getHeight();
		int intrinsicWidth = bitmap.getWidth();

		// The axes scale independently, so the aspect ratio is not kept: 100x50 to 200x200 gives
		// scaleX 2 and scaleY 4.
		float scaleX = (float) destinationWidth / intrinsicWidth;
		float scaleY = (float) destinationHeight / intrinsicHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);

		return Bitmap.createBitmap(bitmap, 0, 0, intrinsicWidth, intrinsicHeight, matrix, false);
	}
	
}
