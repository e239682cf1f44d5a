/*
 * Holds one bitmap and paints it unscaled at the view's origin. setBitmap swaps the photo and asks
 * for a redraw, and a null or recycled bitmap leaves the view empty.
 */
package com.evnelia.image.camera.MyPreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows the photo picked in gallery mode, drawn still from the top-left corner, under the frame
 * and ghost layers.
 */
public class GalleryImage extends View {

	private Bitmap photo = null;

	public GalleryImage(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a photo is set.
		if (photo != null && !photo.isRecycled()) {
			canvas.drawBitmap(photo, 0, 0, null);
		}
	}

	public void setBitmap(Bitmap gallery_photo) {
		photo = gallery_photo;
		invalidate();
	}
}
