/*
 * Rasterizes a vector drawable at its intrinsic size into a new ARGB_8888 bitmap. The bounds are
 * set to the whole canvas so that the drawing fills the bitmap.
 */
package pt.taltero.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;

public class UtilImage {

	public static Bitmap getBitmapFromVectorDrawable(Context context, VectorDrawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
