/*
 * Shows the pictures in DCIM/GhostCam on external storage as a horizontal strip of thumbnails with
 * one large preview, and lets the user delete or share the picture last tapped. The folder is
 * listed once, when the activity object is built. The adapter, the preview and both buttons index
 * that same allFiles array, and pos holds the tapped position they share. After a delete, the
 * activity restarts itself so the folder is listed again. A background sound plays while the
 * screen is open if the backgroundSound preference is on, and onDestroy stops and releases it.
 */
package com.evnelia.image.camera.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnelia.image.camera.MainMenu;

import is.calnovio.pro.R;

import java.io.File;

public class GalleryManager extends Activity {

	private ImageView img=null;
	private Gallery gallery=null;
	private Intent intent=null;
	private MediaPlayer backgroundPlayer=null;
	private Bitmap display = null;
	/**
	 * Index into allFiles of the picture shown in the preview; it starts at 0 to match the first
	 * picture that onCreate displays.
	 */
	private int pos=0;
	File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/DCIM/GhostCam");
	/**
	 * Listed once per activity instance; File.list gives no guaranteed order, so the thumbnails
	 * may not follow file name or date.
	 */
	String[] allFiles = folder.list();
	
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private ImageLoader loader;
		public ImageAdapter(Context c) {
			mContext = c;
			loader=new ImageLoader(GalleryManager.this);
		}
		@Override
		public int getCount() {
			// the folder may not exist yet, in which case list() returns null
			return allFiles == null ? 0 : allFiles.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView myImageView = new ImageView(mContext);
			// A reused view already has its size, padding and background, so only its image and
			// tag are set below.
			if (convertView != null) {
				myImageView=(ImageView) convertView;
			} else {// otherwise our new ImageView is created

				 myImageView = new ImageView(mContext);

				// The size, like the padding below, is scaled by density.
				myImageView.setLayoutParams(new Gallery.LayoutParams(dipToPx(mContext,96), dipToPx(mContext,96)));
				myImageView.setAdjustViewBounds(true);
				myImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				int padding=dipToPx(mContext,20);
				myImageView.setPadding(padding, padding, padding, padding);
				myImageView.setBackgroundResource(R.drawable.common_gallerycurrentitem_selector);
			}
			
			// The tag stores the path on the view, tying a reused view to the picture it now
			// shows.
			String url=folder + "/" + allFiles[position];
			loader.DisplayImage(url,myImageView);
			myImageView.setTag(url);
			return myImageView;
		}
		private int dipToPx(Context context,int dip)
		{
			// Example: on a screen of density 2.0, 96 dip becomes 192 pixels and 20 dip becomes
			// 40.
			return (int) (dip * context.getResources().getDisplayMetrics().density);
		}
		
	}
	 	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_demo);
		gallery=(Gallery)findViewById(R.id.gallery1);
		img=(ImageView)findViewById(R.id.imageView1);
		img.setAdjustViewBounds(true);		
	    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backgroundPlayer = MediaPlayer.create(this, R.raw.background); 
	    
	try{
		
		
		ImageAdapter imgAdp=new ImageAdapter(this);
		gallery.setAdapter(imgAdp);
		// With an empty or missing folder, this index throws, and the catch at the end skips the
		// sound, the click listener and both buttons.
		img.setImageBitmap(BitmapFactory.decodeFile(folder + "/" + allFiles[0]));
		 
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GalleryManager.this);
		if (sharedPreferences.getBoolean(Constants.backgroundSound, true)) {
			backgroundPlayer.start();
		}
		
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,long id) {
				// The previous full-size bitmap is recycled before the next one is decoded, so
				// only one stays in memory.
				if(display!=null && !(display.isRecycled()))
				{
					display.recycle();	
				}
				pos=position;
				display= BitmapFactory.decodeFile(folder + "/" + allFiles[position]);
				// Resetting the matrix clears any transform left over from the previous picture.
				img.getImageMatrix().reset();
				img.setImageBitmap(display);
				img.invalidate();
				
			}
		});
		
       ImageButton delbtn=(ImageButton)findViewById(R.id.delete);
	   delbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(GalleryManager.this);
				myAlertDialog.setTitle("Delete Selected Picture");
				myAlertDialog.setMessage("Confirm Delete?");
				myAlertDialog.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						// Deletes the file at pos, which is the last tapped picture, or the first
						// one if none was tapped.
						File file = new File(
								Environment.getExternalStorageDirectory().getPath() + "/DCIM/GhostCam/"
										+ allFiles[pos]);
						boolean deleted=file.delete();
						if(deleted){
							// Asks the media scanner to scan the deleted file so it leaves other
							// gallery views.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
							Toast.makeText(GalleryManager.this,"File Deleted", Toast.LENGTH_SHORT).show();
							// Restarting with the same intent builds a new instance, which lists
							// the folder again without the deleted file.
							Intent intent=getIntent();
							finish();
							startActivity(intent);
						 }
						else
							Toast.makeText(GalleryManager.this,"File Not Deleted", Toast.LENGTH_SHORT).show();

					}
			   });
			myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
										
					}
				});

				myAlertDialog.show();
                
			}catch (Exception e) {
				e.printStackTrace();
			}	
			}
		});
	  
	   ImageButton sharebtn=(ImageButton)findViewById(R.id.share);
	   sharebtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// Shares the picture at pos by its file URI, as a JPEG.
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + folder + "/" + allFiles[pos]));
			startActivity(Intent.createChooser(share, "Share Image"));
				
			
		}
	   });
	}catch(Exception ex)
	{
		ex.printStackTrace();
	}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The menu activity starts after this one finishes, so the gallery does not stay on the
		// back stack.
		intent =new Intent(GalleryManager.this, MainMenu.class);
		finish();
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is stopped and released here whether or not the preference started it.
		backgroundPlayer.stop();
		backgroundPlayer.release();
		img=null;
		gallery=null;
		display = null;
		System.gc();
    }
}
