package org.alvalix.velvalin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for avatars and outgoing photos. Each returns a new bitmap and leaves the source
 * untouched; a null source gives null.
 */
public class BitmapFactoryUtils {

	/**
	 * Scales to exactly width x height, ignoring the aspect ratio.
	 */
	public static Bitmap resize(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
	}

	/**
	 * A square bitmap of the source's smaller side holding the centred circle of the source;
	 * outside the circle it is transparent.
	 */
	public static Bitmap createCircle(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);

		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);
		return output;
	}

	/**
	 * Scales to the given size. Note the order: height first, then width.
	 */
	public static Bitmap scaleImageBitmap(Bitmap bitmap, int newHeight, int newWidth) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, newWidth), Math.max(1, newHeight), true);
	}
}
