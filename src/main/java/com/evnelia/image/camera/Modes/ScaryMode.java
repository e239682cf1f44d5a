/*
 * Shows a live camera preview with a full-screen overlay that can flash a ghost picture together
 * with a scream sound and a vibration. onCreate reads shared preferences to pick the sound, stacks
 * the preview and the overlay, and then takes one of two paths. In timed mode a Timer shows the
 * ghost after the chosen number of seconds. Otherwise the save button shows it at once and a
 * second Timer hides it after five seconds. stop_flag, shared by both paths and onBackPressed,
 * blocks leaving while a ghost is pending, and the two zoom handlers share currentZoomLevel.
 */
package com.evnelia.image.camera.Modes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.MyPreview.CameraPreview;

import is.calnovio.pro.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DrawAllocation")
public class ScaryMode extends Activity implements OnClickListener{

	//Image View
	private ImageView view   	  	  = null;
	/**
	 * Holds the current ghost picture, already scaled to the screen; it is recycled before every
	 * new decode and again in clearAll.
	 */
	private Bitmap 		bitmapOrg 	  = null;
	
	private LayoutInflater controlInflater = null;
	
	//Camera class
	private CameraPreview cameraPreview = null;

	//Screen dimensions
	private int screenWidth = 0;
	/**
	 * Both sizes are read once in onCreate and are the exact target size of the ghost bitmap, so
	 * the picture is stretched to the screen whatever its own aspect ratio.
	 */
	private int screenHeight = 0;
	
	//Buttons
	private ImageButton buttonSavePicture = null;
	/**
	 * Both zoom buttons come from the overlay layout and are only assigned inside scaryMode, so
	 * any code that enables or disables them must run after it.
	 */
	private ImageButton zoomin			  = null;
	private ImageButton zoomout		  	  = null;
	
	//Intent things
	private Intent intent = null;
	
	/**
	 * Raw resource id of the scream; stays 0 when the stored selection matches none of the five
	 * known strings.
	 */
	private int sound_id		= 0;
	private MediaPlayer screamPlayer 	= null;
	
	/**
	 * Zoom index shared by both zoom handlers; it starts at 0 and is kept between 0 and the
	 * camera's maximum, held as a double so the tenth-of-maximum step can be rounded.
	 */
	private double currentZoomLevel = 0;

	//camera view flag
	private boolean camera_flag = false;

	//Background stop
	private boolean stop_flag = true;
	
	/**
	 * myTimer drives the timed ghost and myTimer1 hides a ghost shown by the save button; each is
	 * cancelled inside its first UI callback, so after that callback has run it fires no more.
	 */
	private Timer myTimer	= null;
	private Timer myTimer1  = null;
	
	/**
	 * scary_ghost is a drawable resource id, either the stored "scaryghosts" value or the default
	 * background; ghosttime is the delay in seconds.
	 */
	private int scary_ghost			= 0;
	private int ghosttime			= 0;
	private String soundSelection	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		//Set no title for the app
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 	//Keep screen on
		
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		
		soundSelection = PreferenceManager.getDefaultSharedPreferences(this).getString("scarysoundselect", "scarysound 1 selected");
		
		try
		{
			if(soundSelection.equals("scarysound 1 selected"))
			{
				sound_id =R.raw.scream;
			}
			else if(soundSelection.equals("scarysound 2 selected"))
			{
				sound_id =R.raw.scream1;
			}
			else if(soundSelection.equals("scarysound 3 selected"))
			{
				sound_id =R.raw.scream2;
			}
			else if(soundSelection.equals("scarysound 4 selected"))
			{
				sound_id =R.raw.scream3;
			}
			else if(soundSelection.equals("scarysound 5 selected"))
			{
				sound_id =R.raw.scream5;
			}
		
		// The player is created once here; the timer callback and the save button both call start
		// on this same instance.
		screamPlayer 		= MediaPlayer.create(ScaryMode.this,sound_id);
		
		camera_flag = false;
		
		// Order matters: addCameraView makes the preview the whole content, then scaryMode adds
		// the overlay on top with addContentView; reversed, setContentView would replace the
		// overlay.
		addCameraView();

		scaryMode();
		} catch(Exception e)
		{
			showToast("Failed to Load Scary MOde");
			e.printStackTrace();
		}

		// The save button lives in the overlay, so this lookup only finds it after scaryMode has
		// added that layout.
		buttonSavePicture 	= (ImageButton)findViewById(R.id.scary_save);
		buttonSavePicture.setOnClickListener(this);
		
		try
		{
			boolean chkTimer = PreferenceManager.getDefaultSharedPreferences(ScaryMode.this).getBoolean("scarymode", false);
			
			if(chkTimer)
			{
				String time = PreferenceManager.getDefaultSharedPreferences(this).getString("inputtime", "inputtime");
				try
				{
					// Example: "time 7 sec selected" gives 7, so the timer waits 7000 ms; any
					// unmatched value, including the default "inputtime", gives 5 seconds.
					if (time.equals("time 3 sec selected"))
					{
						ghosttime = 3;
					}
					else if (time.equals("time 4 sec selected"))
					{
						ghosttime = 4;
					}
					else if (time.equals("time 5 sec selected"))
					{
						ghosttime = 5;
					}
					else if (time.equals("time 6 sec selected"))
					{
						ghosttime = 6;
					}
					else if (time.equals("time 7 sec selected"))
					{
						ghosttime = 7;
					}
					else if (time.equals("time 8 sec selected"))
					{
						ghosttime = 8;
					}
					else if (time.equals("time 9 sec selected"))
					{
						ghosttime = 9;
					}
					else if (time.equals("time 10 sec selected"))
					{
						ghosttime = 10;
					}
					else if (time.equals("time 15 sec selected"))
					{
						ghosttime = 15;
					}
					else if (time.equals("time 20 sec selected"))
					{
						ghosttime = 20;
					}
					else
					{
						ghosttime = 5;
					}
				}catch(NumberFormatException e)
				{
					Toast.makeText(this, "Please Enter Correct Time in numbers", Toast.LENGTH_LONG).show();
				}
				stop_flag = false;
				
				// In timed mode the save button stays disabled for the rest of this screen, since
				// the timer callback never enables it again.
				buttonSavePicture.setEnabled(false);
				zoomin.setEnabled(true);
				zoomout.setEnabled(true);
				
				//Recycle previously allocated iamges
				if (bitmapOrg != null && !bitmapOrg.isRecycled())
				{
					bitmapOrg.recycle();
					bitmapOrg = null;
				}
				
				// Here missing sound and vibration preferences count as on, unlike the save-button
				// path in onClick, where they default to off.
				boolean chkScarySoound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scarysound", true);
				boolean chkVibration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibrate", true);
				
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scaryghost",false))
				{
					scary_ghost = PreferenceManager.getDefaultSharedPreferences(this).getInt("scaryghosts",R.drawable.background);
				}
				else
				{
					scary_ghost = R.drawable.background;
				}
				
				// Decoding happens now, ahead of the delay, so the callback only hands the ready
				// bitmap to the view.
				bitmapOrg = BitmapFactory.decodeResource(getResources(), scary_ghost);
				// A stored ghost that no longer decodes falls back to the default one.
				if(bitmapOrg == null) bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				
				bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, screenWidth, screenHeight, true);
				
				myTimer	= new Timer();
				myTimer.schedule(new TimerTask() {
					@Override
					public void run()
					{
						// Timer runs its task on a background thread; runOnUiThread moves the
						// player, vibrator and view work onto the main thread, where Android
						// requires view changes to happen.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if(chkScarySoound)
								{
									screamPlayer.start();
								}
								
								if(chkVibration)
								{
									Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									v.vibrate(3000);
								}

								//Set image view contents
								view.setScaleType(ScaleType.CENTER);
								view.setVisibility(View.VISIBLE);
								view.setImageBitmap(bitmapOrg);

								zoomin.setEnabled(false);
								zoomout.setEnabled(false);

								// Cancelling here stops the repeat, and stop_flag then lets
								// onBackPressed leave; the zoom buttons stay disabled because the
								// ghost now covers the preview.
								myTimer.cancel();
							
								stop_flag = true;
							}
						});
						
					}
				}, ghosttime * 1000 , ghosttime * 1000);

			}
			else
			{
				buttonSavePicture.setEnabled(true);
				buttonSavePicture.setVisibility(View.VISIBLE);
			}
		}catch(NumberFormatException e)
		{
			Toast.makeText(this, "Please Enter Correct Time in numbers", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * This class only ever sets camera_flag to false, in onCreate.
	 */
	public boolean getCameraFlag()
	{
		return camera_flag;
	}
	
	public void addCameraView()
	{
		try
		{
			cameraPreview = new CameraPreview(this,"scaryMode");
			setContentView(cameraPreview);
		}catch(Exception e)
		{
			showToast("Failed to get Camera");
			e.printStackTrace();
		}
	}
	
	public void scaryMode()
	{
		try
		{
			// Inflated with no parent and attached with fill-parent sizes, so the overlay covers
			// the full preview.
			controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.scary, null);
			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			this.addContentView(viewControl, layoutParamsControl);
			
			view  = (ImageView)findViewById(R.id.scary_imageView);
		}
		
		catch(Exception e)
		{
			showToast("Failed to load XML");
			e.printStackTrace();
		}
		
		zoomin = (ImageButton)findViewById(R.id.scary_zoomin);
		zoomin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try
				{

					Parameters p = cameraPreview.getCamera().getParameters();

					double maxZoom = p.getMaxZoom();

					if(p.isZoomSupported())
					{

						// Example with a maximum of 30: 0 becomes 3, while 28 becomes 31 and is
						// clamped to 30. With a maximum of 5 the step is 0.5, and ceil turns it
						// into 1, so each press still moves at least one index.
						if(currentZoomLevel < maxZoom)
						{
							currentZoomLevel = currentZoomLevel + maxZoom / 10;

							currentZoomLevel = Math.ceil(currentZoomLevel);

							if(currentZoomLevel > maxZoom)
							{

								currentZoomLevel = maxZoom;
								p.setZoom((int)currentZoomLevel);

							}
							else{

								p.setZoom((int)currentZoomLevel);
							}
						}


						// After the new parameters are applied, the preview display is reattached
						// and the preview restarted; a failing reattach is ignored so startPreview
						// still runs.
						cameraPreview.getCamera().setParameters(p);

						try
						{
							cameraPreview.getCamera().setPreviewDisplay(cameraPreview.getHolder());
						}
						catch (Exception e) {
						}


						cameraPreview.getCamera().startPreview();

					}
					else
						Toast.makeText(ScaryMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT).show();
				}catch(Exception e)
				{
					showToast("Cannot Zoom in Camera");
					e.printStackTrace();
				}

			}
		});

		zoomout = (ImageButton)findViewById(R.id.scary_zoomout);
		zoomout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				try{
				Parameters p = cameraPreview.getCamera().getParameters();

				double maxZoom = p.getMaxZoom();

				if(p.isZoomSupported())
				{

					// Mirror of zoom in: with a maximum of 5, 1 minus 0.5 floors to 0, and any
					// result below 0 is clamped to 0.
					if(currentZoomLevel > 0 )
					{

						currentZoomLevel = currentZoomLevel - maxZoom / 10;

						currentZoomLevel = Math.floor(currentZoomLevel);

						if(currentZoomLevel < 0)
						{

							currentZoomLevel = 0;
							p.setZoom((int)currentZoomLevel);

						}
						else{

							p.setZoom((int)currentZoomLevel);
						}
					}

					cameraPreview.getCamera().setParameters(p);

					try
					{
						cameraPreview.getCamera().setPreviewDisplay(cameraPreview.getHolder());
					}
					catch (Exception e) {
					}


					cameraPreview.getCamera().startPreview();

				}
				else
					Toast.makeText(ScaryMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT).show();
				}catch(Exception e)
				{
					showToast("Cannot Zoom out Camera");
					e.printStackTrace();
				}

			}

		});

		
	}
	
	private void showToast(String str)
	{
		// Only tells the user: the player, bitmap, view and preview stay for the next press, and
		// clearAll runs when the screen is destroyed.
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public synchronized void onClick(View v)
	{
		try
		{
			if(v.getId() == R.id.scary_save)
			{
				// stop_flag goes false at once, so back is refused until the hide timer has run.
				stop_flag = false;
				
				view.setScaleType(ScaleType.CENTER);

				//Recycle previously allocated iamges
				if(bitmapOrg != null && !bitmapOrg.isRecycled())
				{
					bitmapOrg.recycle();
					bitmapOrg = null;
				}

				boolean chkScarySoound = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scarysound", false);			
				boolean chkVibration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibrate", false);

				if(chkScarySoound)
				{
					screamPlayer.start();
				}

				if(chkVibration)
				{
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(3000);
				}
              
				buttonSavePicture.setEnabled(false);
				zoomin.setEnabled(false);
				zoomout.setEnabled(false);
				
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scaryghost",false))
				{
					scary_ghost = PreferenceManager.getDefaultSharedPreferences(this).getInt("scaryghosts",R.drawable.background);
				}
				else
				{
					scary_ghost = R.drawable.background;
				}
				
				bitmapOrg = BitmapFactory.decodeResource(getResources(), scary_ghost);
				// A stored ghost that no longer decodes falls back to the default one.
				if(bitmapOrg == null) bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				
				bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, screenWidth, screenHeight, true);
				
				// Unlike timed mode the ghost appears immediately; the timer below only ends the
				// showing.
				view.setVisibility(View.VISIBLE);
				view.setImageBitmap(bitmapOrg);
				
				myTimer1	= new Timer();
				myTimer1.schedule(new TimerTask() {
					@Override
					public void run()
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								view.setVisibility(View.INVISIBLE);
								buttonSavePicture.setEnabled(true);
								zoomin.setEnabled(true);
								zoomout.setEnabled(true);
								
								myTimer1.cancel();
								stop_flag = true;
							}
						});
						
					}
				}, 5000, 5000);
				
			}
		}catch(Exception e)
		{
			showToast("Error Loading Image");
			e.printStackTrace();
		}

	}
	
	@Override
	public void onBackPressed()
	{
		try{
			// stop_flag true means no ghost is pending; then this activity finishes and MainMenu
			// starts, otherwise only a toast is shown.
			if(stop_flag)
			{
				intent = new Intent(ScaryMode.this, MainMenu.class);
				finish();
				startActivity(intent);
			}
			else
			{
				Toast.makeText(ScaryMode.this, "Please Wait", Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from onDestroy; cancelling both timers drops any ghost still scheduled, and clearing
	 * the references lets the views, preview and bitmap be collected.
	 */
	private void clearAll()
	{
		//Recycle images
		if(bitmapOrg != null && !bitmapOrg.isRecycled())
		{
			bitmapOrg.recycle();
		}

		view = null;
		bitmapOrg = null;
		controlInflater = null;
		cameraPreview = null;

		// The player is released before being dropped, so screamPlayer cannot be started after
		// clearAll.
		if(screamPlayer != null)
		{
			screamPlayer.release();
		}
		screamPlayer = null;
		
		if(myTimer != null) myTimer.cancel();
		if(myTimer1 != null) myTimer1.cancel();
		myTimer = null;
		myTimer1 = null;
		
		soundSelection = null;

		// Both are only requests after the references are cleared; the runtime may ignore them.
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			clearAll();
			super.onDestroy();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
