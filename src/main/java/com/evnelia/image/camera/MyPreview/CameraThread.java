/*
 * Loops on its own thread: each pass locks the holder's canvas, sets the surface to a fixed 300 by
 * 200 size while holding the holder's lock, then posts the canvas back.
 */
package com.evnelia.image.camera.MyPreview;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class CameraThread extends Thread {

	/**
	 * Starts false, so setRunning(true) must come before start() or run() exits at once; volatile
	 * lets a call from another thread end the loop.
	 */
	private volatile boolean running;
	private SurfaceHolder mHolder=null;
	
	public void setRunning(boolean run) {
        running = run;
    }
 
    public CameraThread(SurfaceHolder holder) {
         mHolder = holder;
    }
 
    @Override
    public void run() {
         while (running) {
            Canvas c = null;
            try {
                 c = mHolder.lockCanvas(null);
                 synchronized (mHolder) {
                	 mHolder.setFixedSize(300, 200);
                 }
            } finally {
                 if (c != null) {
                      mHolder.unlockCanvasAndPost(c);
                 }
            }
       }
  }
	

}
