/*
 * Decodes a picture file into a thumbnail for an ImageView in two passes: the first reads only the
 * bounds, the second decodes with a power-of-two sample size.
 */
package com.evnelia.image.camera.Manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows a saved picture in a cell of the gallery strip (96 pixels at density 1), decoded scaled
 * down rather than whole.
 */
public class ImageLoader {

	private static final int CELL_SIZE = 96;

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String path, ImageView imageView) {
		// The bounds are read first; the sample size then halves until one side fits the cell.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		// Example: a 1000x800 photo goes through scale 2, 4 and 8; at 16 the width would be 62,
		// below 96, so it is decoded at 8 as 125x100.
		while (options.outWidth / (scale * 2) >= CELL_SIZE && options.outHeight / (scale * 2) >= CELL_SIZE) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap thumb = BitmapFactory.decodeFile(path, options);
		imageView.setImageBitmap(thumb);
	}
}
