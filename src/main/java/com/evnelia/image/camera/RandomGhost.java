/*
 * Draws one bitmap that drifts across a SurfaceView and bounces off its edges. Each onDraw calls
 * update, which flips the sign of vx or vy when the next step would leave the canvas and then
 * moves the position; it then clears the canvas and draws the bitmap. The surface callbacks start
 * a GhostThread and later stop and join it, and setBitmap swaps the image.
 */
package com.evnelia.image.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import is.calnovio.pro.R;

public class RandomGhost extends SurfaceView implements SurfaceHolder.Callback {
	  private Bitmap ghost = null;

	  private float x = 0;
	  private float y = 0;
	  private float vx = 0;
	  private float vy = 0;

	  private GhostThread ghostThread = null;

	  public RandomGhost(Context context) 
	  {
	    super(context);
	    
	    if (ghost == null)
	      ghost = BitmapFactory.decodeResource(getResources(), R.drawable.ghost19);
	        
	    x = 50;
	    y = 50;
	    vx = 0.5f;
	    vy = 0.5f;

	    getHolder().addCallback(this);

	    if (ghostThread == null) 
	    {
	      ghostThread = new GhostThread(getHolder(), this);
	    }
	  }
	  
	  @Override
	  protected void onDraw(Canvas canvas) 
	  {
	    update(canvas);
	    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    canvas.drawColor(Color.TRANSPARENT);
	    canvas.drawBitmap(ghost, x, y, null);
	  }
	  
	  public void update(Canvas canvas) 
	  {
		  checkCollisions(canvas);
		  x += vx;
		  y += vy;
	  }
	  
	  public void checkCollisions(Canvas canvas) 
	  {
		  // Checks the position one step away against the edges: with vx 0.5 and x 0.3, 0.3 - 0.5
		  // is -0.2, so vx becomes +0.5. The far limit subtracts the bitmap size.
		  if (x - vx < 0) 
		  {
		      vx = Math.abs(vx);
		  } 
		  
		  else if (x + vx > canvas.getWidth() -  getBitmapWidth()) 
		  {
		      vx = -Math.abs(vx);
		  }

		  if (y - vy < 0) 
		  {
			  vy = Math.abs(vy);
		  } 
		  
		  else if (y + vy > canvas.getHeight() -  getBitmapHeight()) 
		  {
			  vy = -Math.abs(vy);
		  }
	  }
	  
	  public int getBitmapWidth() 
	  {
		  if (ghost != null) 
		  {
			  return ghost.getWidth();
		  } 
		  
		  else 
		  {
			  return 0;
		  }
	  }

	  public int getBitmapHeight() 
	  {
		  if (ghost != null) 
		  {
			  return ghost.getHeight();
		  } 
		  
		  else 
		  {
			  return 0;
		  }
	  }
	  
	  public void surfaceCreated(SurfaceHolder holder) 
	  {
		if (ghostThread == null) 
		  {
		      ghostThread = new GhostThread(getHolder(), this);
		    }
		
		// Starts the thread only when it is not yet marked runnable, so a repeated surfaceCreated
		// does not start it twice.
		if (!ghostThread.getRunnable()) 
		  {
		     ghostThread.setRunnable(true);
		     ghostThread.start();
		  }
	  }
	  
	  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	  {
		return;
		  
	  }

	  public void surfaceDestroyed(SurfaceHolder arg0) 
	  {
	    ghostThread.setRunnable(false);
	    try {
	      // Waits for the drawing thread to exit; an interrupt ends the wait silently. Nulling the
	      // reference afterward makes surfaceCreated build a new thread.
	      ghostThread.join();
	    } catch (InterruptedException e) {
	    }
	    
	    ghostThread = null;
	  }
	  
	  public void setBitmap(Bitmap gallery_photo) 
	  {
		  ghost = gallery_photo;
		  
	  }
}
