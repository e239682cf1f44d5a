/*
 * Runs the app's start-up checks and then shows the main menu screen, sending each menu button to
 * another screen of the app. onCreate calls runUpdate first, which shows one-time dialogs, starts
 * background services and may ask for a rating, all driven by values in the default shared
 * preferences; addMainMenu then overlays the menu layout and attaches a listener to each image
 * button. Most buttons show their pressed image, finish this activity and start the target
 * activity. The picture button instead opens the system image picker and keeps this activity
 * alive, so onActivityResult can turn the chosen image into a file path and hand it to
 * GalleryMode. The static gallery_flag is visible to other classes and is set true only when the
 * in-app gallery is opened with at least one file present.
 */
package com.evnelia.image.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelia.image.camera.Manager.Constants;
import com.evnelia.image.camera.Manager.Constants.Messages;
import com.evnelia.image.camera.Manager.GalleryManager;
import com.evnelia.image.camera.Modes.AutomaticMode;
import com.evnelia.image.camera.Modes.FrameMode;
import com.evnelia.image.camera.Modes.GalleryMode;
import com.evnelia.image.camera.Modes.ManualMode;
import com.evnelia.image.camera.Modes.ScaryMode;
import com.evnelia.image.camera.Utilities.FacebookHandler;
import com.evnelia.image.camera.Utilities.NotificationService;
import com.evnelia.image.camera.Utilities.UserLogService;
import com.evnelia.image.camera.Utilities.UtilityManager;

import is.calnovio.pro.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainMenu extends Activity implements OnClickListener
{
   private Intent intent=null;
   private File filePath =null;
   private Bundle bundle = null;
   private RandomGhost randomGhost = null;
   private LayoutInflater controlInflater = null;
   private LayoutInflater backgroundInflater = null;   
   /**
    * Reset to false in onCreate and by the picture and settings buttons; set true only just before
    * GalleryManager is started.
    */
   public static boolean gallery_flag = false;
   /**
    * Holds the latest rate dialog from showRateDialog so that onClick can cancel it; it stays null
    * until that method runs.
    */
   Dialog dialog;
   /**
    * Application context, assigned first in onCreate, and used for exception logging and
    * preference access throughout the class.
    */
   Context con;
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
	   try{
		   super.onCreate(savedInstanceState);
		   con =this.getApplication().getApplicationContext();
		   // A window feature must be requested before any content is added, so this has to come
		   // before addMainMenu.
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		   gallery_flag= false;
		   // runUpdate runs before the menu is added, so its dialogs are created while the content
		   // view is still empty.
		   runUpdate();
		    // Filled later by onActivityResult with the picked image path, so it must exist before
		    // any pick result can arrive.
		    bundle = new Bundle();
		   addMainMenu();
	   }
	   catch(Exception e)
	   	   {
		   UtilityManager.LogException("MainMenu -oncreate\n"+e.getLocalizedMessage(), con, e, "MainMenu");
	   		}
	}
  
   public void addRandomGhost(){
	   try{
		    randomGhost = new RandomGhost(this);
			// setContentView replaces all current content, including any menu already added with
			// addContentView.
			setContentView(randomGhost);
	   }
	   catch(Exception e)
	   {
		   UtilityManager.LogException("MainMenu -addRandomGhost\n"+e.getLocalizedMessage(), con, e, "MainMenu");
		}
	}
   public void addBackgroundView(){
	   try{
		    backgroundInflater = LayoutInflater.from(getBaseContext());
			View viewControl = backgroundInflater.inflate(R.layout.backgroundimageview, null);
			// addContentView stacks this full-size layer on top of existing content rather than
			// replacing it, so the call order decides which layer is in front.
			addContentView(viewControl, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	   }
	   catch(Exception e)
	   {
		   UtilityManager.LogException("MainMenu -addBackgroundView\n"+e.getLocalizedMessage(), con, e, "MainMenu");
		}
	}
   public void addMainMenu(){
	   try{
	   // A failed inflate is only logged here; the findViewById lookups below then return null,
	   // and the resulting exception is caught by the outer handler.
	   try{
		    controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.main_menu, null);
			addContentView(viewControl, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
	   }
	   catch(Exception e)
	   {
		   UtilityManager.LogException("MainMenu -addMainMenu\n"+e.getLocalizedMessage(), con, e, "MainMenu");
	   
	   }
			 String path = Environment.getExternalStorageDirectory().toString();
			 filePath = new File(path + "/DCIM/GhostCam");
			        // mkdir creates only the last folder level and returns false if the parent is
			        // missing; the app-gallery button later lists this same folder.
			        if (!filePath.exists())     
			        filePath.mkdir();      
			 final ImageButton fbshare = (ImageButton) findViewById(R.id.fbshreapp); 
			 fbshare.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							// The first message is shown in the confirmation dialog, and the
							// second is the text posted if the user taps Share.
							showShareDialog(Messages.FBSHAREAPP,Messages.fbmessagepost);
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Automatic Mode", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-fbshare\n"+e.getLocalizedMessage(),MainMenu.this.con, e, "MainMenu");
							   
						}
					}
				});
			 
			 final ImageButton autoMode = (ImageButton) findViewById(R.id.automode); 
				autoMode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						try{
							autoMode.setImageResource(R.drawable.auto_mode_pressed);
							intent = new Intent(MainMenu.this, AutomaticMode.class);
							// finish only marks the activity to close, so startActivity on the
							// next line still runs from this instance.
							finish();
							startActivity(intent);  
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Automatic Mode", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-autoMode\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
							}
					}
				});
				final ImageButton manualMode = (ImageButton) findViewById(R.id.manualmode); 
				manualMode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						try{
							manualMode.setImageResource(R.drawable.manual_mode_pressed);
							intent = new Intent(MainMenu.this, ManualMode.class);
							finish();
							startActivity(intent);
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Manual Mode", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-manualMode\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
							   
						}
					}
				});
				final ImageButton galleryMode = (ImageButton) findViewById(R.id.gallery);
				galleryMode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						
							try{
								MainMenu.gallery_flag = false;
								galleryMode.setImageResource(R.drawable.picture_mode_pressed);
								intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								// Unlike the other buttons this does not call finish, because the
								// activity must still exist to receive the result tagged with
								// RESULT_LOAD_IMAGE.
								startActivityForResult(intent, RESULT_LOAD_IMAGE);
							}
							catch(Exception e)
							{
								Toast.makeText(MainMenu.this, "Failed to open Gallery Mode", Toast.LENGTH_SHORT).show();
								UtilityManager.LogException("MainMenu - onClick-galleryMode\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
								   
							}
					}
				});
				
				final ImageButton scaryMode = (ImageButton) findViewById(R.id.scarymode); 
				scaryMode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						try{
							scaryMode.setImageResource(R.drawable.scary_mode_pressed);
							intent = new Intent(MainMenu.this, ScaryMode.class);
							finish();
							startActivity(intent);
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Scary Mode", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-scaryMode\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
							   
						}
					}
				});
				
				final ImageButton framesMode = (ImageButton) findViewById(R.id.framemode);
				framesMode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						try{
							framesMode.setImageResource(R.drawable.frame_mode_pressed);
							intent = new Intent(MainMenu.this, FrameMode.class);
							finish();
							startActivity(intent);
							
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Frames Mode", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-frameMode\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
							   
						}
					}
				});
				
				final ImageButton appsGallery = (ImageButton) findViewById(R.id.Appsgallery); 
				appsGallery.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try{
							appsGallery.setImageResource(R.drawable.apps_gallery_pressed);
							File folder = new File(Environment.getExternalStorageDirectory()
									.getPath() + "/DCIM/GhostCam");
							// list returns null when the folder is missing or unreadable; reading
							// length then throws, and the catch below shows the "Failed to open
							// Gallery" toast.
							String[] allFiles = folder.list();
							// For example, a folder holding two saved images gives length 2 and
							// opens the gallery, while an empty folder gives 0 and keeps the user
							// here.
							if(allFiles.length>0)
							{
							MainMenu.gallery_flag = true;
							intent = new Intent(MainMenu.this,GalleryManager.class);
							finish();
							startActivity(intent);
							}
							else
							{
								MainMenu.gallery_flag = false;
								// The screen stays open in this branch, so the normal image is
								// restored in place of the pressed one.
								appsGallery.setImageResource(R.drawable.apps_gallery);
								Toast.makeText(MainMenu.this, "Currently you have no Image to Display", Toast.LENGTH_LONG).show();								
							}
						}
						catch(Exception e)
						{
							Toast.makeText(MainMenu.this, "Failed to open Gallery", Toast.LENGTH_SHORT).show();
							UtilityManager.LogException("MainMenu - onClick-appsGallery\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
						}
					}
				});
				
				final ImageButton settings = (ImageButton) findViewById(R.id.settings);
				settings.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try{
							MainMenu.gallery_flag = false;
							settings.setImageResource(R.drawable.settings_pressed);
							intent = new Intent(MainMenu.this, Settings.class);
							finish();
							startActivity(intent);
						}
						catch(Exception e)
						{
							UtilityManager.LogException("MainMenu onClick-settings\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
						}
					}
				});
				
				final ImageButton moreapps = (ImageButton) findViewById(R.id.moreapps);
				moreapps.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try{
							moreapps.setImageResource(R.drawable.moreapps_pre);
							intent = new Intent(MainMenu.this.con, MoreAppsActivity.class);
							finish();
							startActivity(intent);
						}
						catch(Exception e)
						   {
							UtilityManager.LogException("MainMenu - onClick-moreapps\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
							   
						}
					}
				});
				
				final ImageButton exit = (ImageButton) findViewById(R.id.exit);
				exit.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{
						try{
							exit.setImageResource(R.drawable.exit_pressed);
							File folder = new File(Environment.getExternalStorageDirectory().toString()
								+ "/TempGhost");

							// File.delete returns false rather than throwing when a file is
							// absent, so exit works whether or not these temporary files were ever
							// written.
							new File(folder + "/background.jpg").delete();
							new File(folder + "/overlay.png").delete();
							new File(folder + "/frame.png").delete();
							finish();
							// Killing the process ends the whole app at once, so nothing placed
							// after this line would run.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						catch(Exception e)
						{
							UtilityManager.LogException("MainMenu - onClick-exit\n"+e.getLocalizedMessage(), MainMenu.this.con, e, "MainMenu");
						}
					}
				});
			}
			catch(Exception e)
			{
				UtilityManager.LogException("MainMenu -addMainMenu\n"+e.getLocalizedMessage(), con, e, "MainMenu");
				}
	   }
   /**
    * Request code passed to startActivityForResult and matched again in onActivityResult; its
    * value is 1.
    */
   private static int RESULT_LOAD_IMAGE =1;
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) 
   {
	   super.onActivityResult(requestCode, resultCode, data);
		try 
		{
				// All three checks must hold: the result comes from the picker request, the user
				// confirmed a choice, and an intent came back; a cancelled pick falls through and
				// does nothing.
				if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
						&& null != data) 
				{
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					String picturePath;
					// try-with-resources closes the cursor even if reading it throws; a null
					// cursor or a missing column ends in the outer catch with the "Image Not
					// Loaded" toast.
					try (Cursor cursor = getContentResolver().query(
					selectedImage, filePathColumn, null, null, null)) {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// The media store DATA column holds the file-system path of the chosen
						// image, read from the first row.
						picturePath = cursor.getString(columnIndex);
					}
					// The path travels to GalleryMode under the key imagePath, attached through
					// putExtras just before the start.
					bundle.putString("imagePath",picturePath);
					intent = new Intent(this,GalleryMode.class);
							finish();
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		catch (Exception e)
		{
			Toast.makeText(this, "Image Not Loaded", Toast.LENGTH_SHORT).show();
			UtilityManager.LogException("MainMenu -onActivityResult\n"+e.getLocalizedMessage(), con, e, "MainMenu");
		}
   }
   
   @Override
	public void onBackPressed() {
	   try{
			// Deletes the same three temporary files as the exit button before ending the process.
			File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/TempGhost");
			
			new File(folder + "/background.jpg").delete();
			new File(folder + "/overlay.png").delete();
			new File(folder + "/frame.png").delete();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			super.onBackPressed();
	   }
	   catch(Exception e)
	   {
		   UtilityManager.LogException("MainMenu -onBackPressed\n"+e.getLocalizedMessage(), con, e, "MainMenu");
		}
	   
   }
   
   @Override
   protected void onDestroy()
   {
	   try{
		   super.onDestroy();
		   bundle = null;
		   intent = null;
		   randomGhost = null;
		   // System.gc forwards to Runtime.getRuntime().gc(), so these two lines make the same
		   // collection request twice.
		   System.gc();
		   Runtime.getRuntime().gc();
	   }
	   catch (Exception e)
		{
		   UtilityManager.LogException("MainMenu -onDestroy\n"+e.getLocalizedMessage(), con, e, "MainMenu");
	   	}
   }
   
   void runUpdate()throws Exception{
	   try {
		   
		// Every check below keeps its state in the default shared preferences, so each decision
		// holds across launches.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A missing key yields "1"; once the version differs from the stored value, that value is
		// overwritten before the dialog shows, so the dialog appears once per version change.
		String whatnew=prefs.getString("whatnew", "1");
		if (!Constants.VersionName.equals(whatnew)) {
			prefs.edit().putString("whatnew", Constants.VersionName).commit();
			showUserDialog("Whats New !!!",Messages.userdialogmessage, "OK");
		}
		
		String ins=prefs.getString("inst", "1");
		// After the first run stores "ins", the instruction dialog never shows again.
		if (!ins.equals("ins"))
		{
			prefs.edit().putString("inst", "ins").commit();
			LayoutInflater factory = LayoutInflater.from(this);
		    View view = factory.inflate(R.layout.instruction, null);
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setIcon(R.drawable.app_icon);
			myAlertDialog.setTitle("Instructions");
			myAlertDialog.setView(view);
			myAlertDialog.setNegativeButton("OK Got it!",	new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton){}});
			myAlertDialog.create();
			myAlertDialog.show();
		}
		
		// This inner try keeps a notification failure from skipping the service starts and the
		// rate checks that follow.
		try{
			UtilityManager.showNotification(con,this);
			
		   }
		  catch(Exception e)
	      {
			   UtilityManager.LogException("MainMenu -addRandomGhost\n"+e.getLocalizedMessage(),con, e, "MainMenu");
			  
	      }
		// Defaults to true, so the logging service starts on every launch unless the preference
		// holds false.
		if(prefs.getBoolean("userlog", true))
			this.startService(new Intent(this, UserLogService.class));
		
		
		String notifydate=prefs.getString("notifytime", "First");
		// With no stored time, the default "First" starts the notification service at once.
		if(notifydate.equals("First"))
			this.startService(new Intent(this, NotificationService.class));
		else
		{
			Calendar c = Calendar.getInstance();
			// The stored text must match yyyy-MM-dd HH:mm:ss; a parse failure throws into the
			// outer catch, which also skips the rate logic below.
			Date jdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(notifydate);
			long time1= jdate.getTime();
			long time2= c.getTimeInMillis();
			// The service starts only once the stored moment is in the past; for example, a time
			// one hour ago gives time1 < time2, while a time later today does not.
			if(time1<time2)
				this.startService(new Intent(this, NotificationService.class));
			
		}
		// Skipped for good once the rate button stores rate=true.
		if(!prefs.getBoolean("rate", false))
		{
		// Trace: the first run reads 0, so the dialog shows and the count becomes 1; runs at 1 to
		// 4 only raise the count; at 5 the dialog shows on every launch and the count stays at 5.
		if(prefs.getInt("ratecount", 0)==0)
			showRateDialog();
		if(prefs.getInt("ratecount", 0)<5)
			prefs.edit().putInt("ratecount", prefs.getInt("ratecount", 0)+1).commit();
		else
			showRateDialog();
		}
		    
		} catch (Exception e) {
			Toast.makeText(this, "Image Not Loaded", Toast.LENGTH_SHORT).show();
			UtilityManager.LogException("MainMenu -runupdate\n"+e.getLocalizedMessage(), con, e, "MainMenu");
			  
		}
	}
   
   void showUserDialog(String Title , String Message, String button_text)
  {
		TextView messageView = new TextView(this);
		// Web addresses in the message become tappable links, and the scrolling movement lets long
		// text scroll inside the dialog.
		messageView.setAutoLinkMask(Linkify.WEB_URLS);
		messageView.setText(Message);
		messageView.setPadding(10, 0, 10, 0);
		messageView.setMovementMethod(new ScrollingMovementMethod());
		messageView.setTextSize(17);
		messageView.setTextColor(ColorStateList.valueOf(Color.parseColor("#4372AA")));
		messageView.setBackgroundColor(Color.WHITE);
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// The button only closes the dialog, since its listener returns without doing anything.
		alertDialog.setButton(button_text, 	new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which){
		    	return;}}); 
		alertDialog.setIcon(R.drawable.app_icon);
		alertDialog.setTitle(Title);
		alertDialog.setView(messageView);
		alertDialog.show();
		
	}
   
   void showRateDialog()
  	{
	   // Each call replaces the field, so onClick cancels only the most recently created rate
	   // dialog.
	   dialog = new Dialog(this);
	   dialog.setContentView(R.layout.ratedialog);
	   dialog.setTitle("Please Rate Us");
	   Button rate = (Button) dialog.findViewById(R.id.btn_rate_dialog);
	   // Both buttons use the activity itself as their listener, so their taps arrive in this
	   // class's onClick and are told apart by view id.
	   rate.setOnClickListener(this);
	   Button nothanks = (Button) dialog.findViewById(R.id.btn_nothanks_dialog);
	   nothanks.setOnClickListener(this);
	   dialog.show();
		
	}
   
   
   void showShareDialog(String usermsg,final String fbMessage)
  {
	
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		
		myAlertDialog.setTitle("Share on Facebook");
		myAlertDialog.setMessage(usermsg);
		myAlertDialog.setPositiveButton("Share",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) 
			{
				// A new handler is built for each tap on Share, bound to this activity.
				FacebookHandler facebook = new FacebookHandler(getApplicationContext(),MainMenu.this);
				facebook.PostMessage(fbMessage);
			}
		});
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) { }});
		myAlertDialog.show();
		
	}
   
   
   /**
    * Handles only the two rate-dialog buttons; any other id matches no case and does nothing,
    * since the menu buttons use their own listeners.
    */
   public void onClick(View v) 
	{
		   registerForContextMenu(v);
		try {
				switch (v.getId()) 
				{
				case  R.id.btn_rate_dialog:
						 // Storing rate=true stops runUpdate from ever prompting again; this
						 // happens before the store page is opened.
						 PreferenceManager.getDefaultSharedPreferences(con).edit().putBoolean("rate", true).commit();
						Intent intent_rate = new Intent(Intent.ACTION_VIEW);
						intent_rate.setData(Uri.parse("market://details?id="+Constants.packageName));
						this.startActivity(intent_rate);
						dialog.cancel();
						break;
				case R.id.btn_nothanks_dialog:
					 	// Setting the count back to 1 restarts the countdown: four later launches
					 	// raise it to 5, and the launch after that shows the dialog again.
					 	PreferenceManager.getDefaultSharedPreferences(con).edit().putInt("ratecount", 1).commit();
						dialog.cancel();
						break;
				}
			} 
			catch (Exception e) 
			{
				UtilityManager.LogException("MainMenu - onClick-RateUs\n"+e.getLocalizedMessage(), getApplication().getApplicationContext(), e, "SMSCollectionActivity");
			}
		}
   
}
