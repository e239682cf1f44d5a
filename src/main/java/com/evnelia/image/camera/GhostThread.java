/*
 * Runs a drawing loop on its own thread for as long as runnable stays true. setRunnable(true) must
 * be called before start(), or run() returns at once, and a finished thread object cannot be
 * started again.
 */
package com.evnelia.image.camera;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * While runnable, locks the holder's canvas, lets the RandomGhost draw its next frame and posts
 * the canvas.
 */
public class GhostThread extends Thread {

	private SurfaceHolder mHolder = null;
	private RandomGhost randomGhost = null;
	/**
	 * volatile so that a false written from another thread is seen by the loop, which then stops
	 * after its current pass.
	 */
	private volatile boolean runnable = false;

	public GhostThread(SurfaceHolder holder, RandomGhost ghost) {
		mHolder = holder;
		randomGhost = ghost;
	}

	public void setRunnable(boolean run) {
		runnable = run;
	}

	public boolean getRunnable() {
		return runnable;
	}

	@Override
	public void run() {
		while (runnable) {
			Canvas c = null;
			try {
				c = mHolder.lockCanvas(null);
				// lockCanvas returns null when the surface is not ready; that pass is skipped.
				if (c != null) {
					synchronized (mHolder) {
						randomGhost.onDraw(c);
					}
				}
			} finally {
				if (c != null) {
					mHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
