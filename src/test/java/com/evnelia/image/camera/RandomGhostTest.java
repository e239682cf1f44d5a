package com.evnelia.image.camera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomGhostTest {

	/** A surface of the given size whose thread stops after the given number of posted frames. */
	static class Surface20 implements SurfaceHolder {
		final Bitmap screen = Bitmap.createBitmap(170, 400, Bitmap.Config.ARGB_8888);
		GhostThread thread;
		int frames = 0;

		public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
		public void unlockCanvasAndPost(Canvas canvas) { if (++frames == 20) thread.setRunnable(false); }
		public Canvas lockCanvas() { return lockCanvas(null); }
		public void addCallback(Callback callback) { }
		public void removeCallback(Callback callback) { }
		public boolean isCreating() { return false; }
		public void setType(int type) { }
		public void setFixedSize(int width, int height) { }
		public void setSizeFromLayout() { }
		public void setFormat(int format) { }
		public void setKeepScreenOn(boolean screenOn) { }
		public Surface getSurface() { return null; }
		public Rect getSurfaceFrame() { return new Rect(0, 0, 170, 400); }
	}

	@Test
	public void ghostMovesEachFrameAndTurnsAtTheEdge() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.addRandomGhost();
		RandomGhost ghost = (RandomGhost) ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		Surface20 surface = new Surface20();
		surface.thread = new GhostThread(surface, ghost);
		surface.thread.setRunnable(true);
		surface.thread.run();

		assertEquals(20, surface.frames);
		// ghost19 (120 wide) starts at x 50, which is already at the right edge of a 170-wide
		// surface: it turns and after 20 frames of half a pixel stands at x 40, y 60.
		int width = ghost.getBitmapWidth(), height = ghost.getBitmapHeight();
		assertNotEquals(0, Color.alpha(surface.screen.getPixel(40 + width / 2, 60 + height / 2)));
		assertEquals(0, Color.alpha(surface.screen.getPixel(40 + width / 2, 60 + height + 2)));
		assertEquals(0, Color.alpha(surface.screen.getPixel(40 + width + 2, 60 + height / 2)));
		assertNotEquals(0, Color.alpha(surface.screen.getPixel(40 + width / 10 + 2, 60 + height / 2)));
		// The surface ends, as when the view leaves the screen: the ghost's own thread stops too.
		ghost.surfaceDestroyed(ghost.getHolder());
	}
}
