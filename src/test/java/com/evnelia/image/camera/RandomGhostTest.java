/*
 * Checks the ghost that MainMenu adds. It must draw itself frame by frame on its own thread, move
 * right half a pixel per frame and bounce off the surface's right edge. Its thread must end once
 * the menu is destroyed. Frames are read from the holder where HostSurfaceView's shadow records
 * them.
 */
package com.evnelia.image.camera;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import host.HostSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RandomGhostTest {

	/** The leftmost column of the frame that holds a drawn pixel. */
	static int leftmost(Bitmap frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		// Starting at w means a frame with no opaque pixel returns w. An opaque pixel at index 250
		// of a 100-wide frame gives column 250 % 100 = 50.
		int left = w;
		for (int i = 0; i < pixels.length; i++)
			if (Color.alpha(pixels[i]) != 0) left = Math.min(left, i % w);
		return left;
	}

	@Test
	public void ghostMovesTurnsAtTheEdgeAndStopsWithTheMenu() throws Exception {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		menu.addRandomGhost();
		// The layout shows the view: its surface is created and the ghost's own thread starts.
		ShadowLooper.idleMainLooper();
		RandomGhost ghost = (RandomGhost) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		HostSurfaceView.Holder surface = ((HostSurfaceView) Shadow.extract(ghost)).getFakeSurfaceHolder();
		GhostThread thread = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof GhostThread) thread = (GhostThread) t;
		assertTrue(thread.isAlive());

		// Frame n draws the ghost's bitmap at x 50 + n/2, turned back where its right side meets
		// the surface's right edge: edge = surface width - bitmap width.
		double edge = ghost.getWidth() - ghost.getBitmapWidth();
		int margin = -1, turned = 0;
		long end = System.currentTimeMillis() + 30000;
		while (turned == 0 && System.currentTimeMillis() < end) {
			synchronized (surface) {
				int n = surface.posts();
				if (n == 0) continue;
				// The position bounces between 0 and edge. With edge 200 and n 400, 50 + 200 = 250
				// exceeds edge, so x = 400 - 250 = 150.
				double t = (50 + n / 2.0) % (2 * edge), x = t <= edge ? t : 2 * edge - t;
				int left = leftmost(surface.postedFrame());
				// The first frame fixes the gap between the computed x and the leftmost opaque
				// column, since the bitmap may have clear columns on its left. Later frames must
				// keep that gap within 2 pixels.
				if (margin < 0) margin = left - (int) x;
				assertEquals("frame " + n, x + margin, left, 2);
				// The loop stops once a frame lies 20 pixels past the turning point, so several
				// frames after the turn have been checked.
				if (50 + n / 2.0 > edge + 20) turned = n;
			}
		}
		assertTrue(turned > 0);

		controller.pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
