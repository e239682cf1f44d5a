// Stand-in for the host's display surface behind a SurfaceView, used by the tests and the app's
// start under Robolectric: as on Android, the surface is created and sized once the view is shown
// and laid out (surfaceCreated, then surfaceChanged with its size) and destroyed when the view
// leaves the window. Register with shadows=host.HostSurfaceView.
package host;

import android.graphics.PixelFormat;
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
	private boolean created, hooked;
	private int width, height;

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
				for (SurfaceHolder.Callback cb : callbacks()) cb.surfaceDestroyed(getHolder());
			}
		});
	}

	private SurfaceHolder.Callback[] callbacks() {
		return getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
	}

	private void update() {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
		if (!created) {
			created = true;
			width = height = 0;
			for (SurfaceHolder.Callback cb : callbacks()) cb.surfaceCreated(getHolder());
		}
		if (width != view.getWidth() || height != view.getHeight()) {
			width = view.getWidth();
			height = view.getHeight();
			for (SurfaceHolder.Callback cb : callbacks())
				cb.surfaceChanged(getHolder(), PixelFormat.OPAQUE, width, height);
		}
	}
}
