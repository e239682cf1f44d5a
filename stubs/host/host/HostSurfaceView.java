// Stand-in for the host's display surface behind a SurfaceView, used by the tests and the app's
// start under Robolectric: as on Android, the surface is created and sized once the view is shown
// and laid out (surfaceCreated, then surfaceChanged with its size) and destroyed when the view
// leaves the window. While it exists, its holder locks a canvas over a picture of the surface's
// size, and unlockCanvasAndPost keeps the posted frame for a run to read (postedFrame).
// Register with shadows=host.HostSurfaceView.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private final Holder holder = new Holder();
	private boolean created, hooked;
	private int width, height;

	/** The holder of a surface that is a picture in memory. */
	public static class Holder extends FakeSurfaceHolder {
		private Bitmap surface, posted;
		private int posts;

		synchronized void resize(int width, int height) {
			surface = width == 0 ? null : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		/**
		 * The dirty rectangle is ignored, and the canvas covers the whole surface, still holding
		 * what earlier frames drew; on Android, the canvas is clipped to the dirty area, and the
		 * surface's old content is not kept between posts.
		 */
		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			return surface == null ? null : new Canvas(surface);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (surface == null) return;
			posted = surface.copy(Bitmap.Config.ARGB_8888, false);
			posts++;
		}

		/** The last frame posted to the surface, or null. */
		public synchronized Bitmap postedFrame() {
			return posted;
		}

		/** How many frames have been posted. */
		public synchronized int posts() {
			return posts;
		}
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public Holder getFakeSurfaceHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		view.getViewTreeObserver().addOnGlobalLayoutListener(this::update);
		if (hooked) return;
		hooked = true;
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {}

			public void onViewDetachedFromWindow(View v) {
				if (!created) return;
				created = false;
				for (SurfaceHolder.Callback cb : callbacks()) cb.surfaceDestroyed(holder);
				holder.resize(0, 0);
			}
		});
	}

	private SurfaceHolder.Callback[] callbacks() {
		return holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]);
	}

	private void update() {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
		if (!created) {
			created = true;
			width = height = 0;
			for (SurfaceHolder.Callback cb : callbacks()) cb.surfaceCreated(holder);
		}
		if (width != view.getWidth() || height != view.getHeight()) {
			width = view.getWidth();
			height = view.getHeight();
			holder.resize(width, height);
			for (SurfaceHolder.Callback cb : callbacks())
				cb.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
		}
	}
}
