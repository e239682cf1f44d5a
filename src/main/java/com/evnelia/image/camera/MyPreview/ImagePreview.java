/*
 * Shows one saved photo from the DCIM/GhostCam folder, chosen by the "name" extra, and offers
 * buttons to share or delete it. The "mode" extra decides which screen a delete or a back press
 * returns to, and galleryMode also carries "imagePath" back. In autoMode, when the soundeffects
 * preference is on, a scream sound picked by the selectsound preference plays as the preview
 * opens. onDestroy frees the bitmap and the player through clearAll.
 */
package com.evnelia.image.camera.MyPreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.evnelia.image.camera.Modes.AutomaticMode;
import com.evnelia.image.camera.Modes.FrameMode;
import com.evnelia.image.camera.Modes.GalleryMode;
import com.evnelia.image.camera.Modes.ManualMode;

import is.calnovio.pro.R;

import java.io.File;

public class ImagePreview extends Activity {

	private ImageView img = null;
	private Bundle bundle = null;
	private String fileName = null;
	private String mode = null;
	private Intent intent = null;
	private String imgPath = null;
	private Bundle b = null;
	private Bitmap prev_bitmap = null;
	private MediaPlayer screamPlayer = null;
	private String soundSelection = null;
	private int sound_id;
	/**
	 * Built when the activity object is constructed, from the external storage root; the delete
	 * handler builds the same path again by hand.
	 */
	File folder = new File(Environment.getExternalStorageDirectory().getPath()
			+ "/DCIM/GhostCam");
	/**
	 * File.list returns null when the folder does not exist or is not a directory.
	 */
	String[] allFiles = folder.list();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);
		// Defaults to true, so the sound plays unless the user has turned it off.
		boolean chk = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("soundeffects", true);
		// The default matches the first branch below, so "sound 1" is used when nothing has been
		// chosen.
		soundSelection = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("selectsound", "sound 1 selected");
		// A failure here goes through showToast; screamPlayer stays null when no player was made.
		try {
			img = (ImageView) findViewById(R.id.previewimageView);
			img.setAdjustViewBounds(true);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			b = new Bundle();
			bundle = getIntent().getExtras();
			fileName = bundle.getString("name");
			mode = bundle.getString("mode");
			imgPath = bundle.getString("imagePath");
			// The stored strings must match these literals exactly; a value matching none of the
			// five leaves sound_id at its int default of 0.
			if (soundSelection.equals("sound 1 selected")) {
				sound_id = R.raw.scream;
			} else if (soundSelection.equals("sound 2 selected")) {
				sound_id = R.raw.scream1;
			} else if (soundSelection.equals("sound 3 selected")) {
				sound_id = R.raw.scream2;
			} else if (soundSelection.equals("sound 4 selected")) {
				sound_id = R.raw.scream3;
			} else if (soundSelection.equals("sound 5 selected")) {
				sound_id = R.raw.scream5;
			}
			// MediaPlayer.create returns null when it cannot build a player, which is why the
			// start call at the end of onCreate checks for null.
			screamPlayer = MediaPlayer.create(this, sound_id);
			// The image is read from the GhostCam folder by name; the share URI below names the
			// same file.
			prev_bitmap = BitmapFactory.decodeFile(folder + "/" + fileName);			
			// decodeFile returns null for a missing or undecodable file, and setImageBitmap(null)
			// then leaves the view empty.
			img.setImageBitmap(prev_bitmap);	
		} catch (Exception e1) {
			showToast("Failed to Load Image Preview");
		}

		ImageButton share = (ImageButton) findViewById(R.id.previewshare);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("image/jpeg");
					share.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + folder + "/"
									+ fileName));
					startActivity(Intent.createChooser(share, "Share Image"));
				} catch (Exception e) {
					showToast("Error While Sharing Image");
					e.printStackTrace();
				}
			}
		});

		ImageButton delete = (ImageButton) findViewById(R.id.previewdel);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The file is removed only from the Confirm button's handler, after the user
					// agrees.
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
							ImagePreview.this);
					myAlertDialog.setTitle("Delete Selected Picture");
					myAlertDialog.setMessage("Confirm Delete?");
					myAlertDialog.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									File file = new File(Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/DCIM/GhostCam/"
											+ fileName);
									// File.delete returns false when the file is missing or cannot
									// be removed; the user then sees "File Not Deleted" and stays
									// on this screen.
									boolean deleted = file.delete();
									if (deleted == true) {
										Toast.makeText(ImagePreview.this,
												"File Deleted", Toast.LENGTH_SHORT)
												.show();

										// Asks the media scanner to scan the deleted file so the
										// media store drops it.
										sendBroadcast(new Intent(
												Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
												Uri.fromFile(file)));

										// After a delete, this screen is finished and the screen
										// for the mode is started; galleryMode also puts imagePath
										// into a new bundle. A mode that matches no branch shows
										// the toast and stays here.
										if (mode.equals("autoMode")) {
											intent = new Intent(ImagePreview.this,
													AutomaticMode.class);
											finish();
											startActivity(intent);
										} else if (mode.equals("manualMode")) {
											intent = new Intent(ImagePreview.this,
													ManualMode.class);
											finish();
											startActivity(intent);
										} else if (mode.equals("frameMode")) {
											intent = new Intent(ImagePreview.this,
													FrameMode.class);
											finish();
											startActivity(intent);
										} else if (mode.equals("galleryMode")) {
											b.putString("imagePath", imgPath);
											intent = new Intent(ImagePreview.this,
													GalleryMode.class);
											intent.putExtras(b);
											finish();
											startActivity(intent);
										}
									} else {
										Toast.makeText(ImagePreview.this,
												"File Not Deleted",
												Toast.LENGTH_SHORT).show();
									}

								}
							});
					// Cancel does nothing further; the dialog closes on its own.
					myAlertDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
					myAlertDialog.show();

				} catch (Exception e) {
					showToast("Error While Load Activity");
					e.printStackTrace();
				}
			}
		});
		// The sound plays only in autoMode, and only when the preference is on and a player was
		// made.
		if (chk && mode.equals("autoMode") && screamPlayer != null)
			screamPlayer.start();
	}

	@Override
	public void onBackPressed() {
		try {
			// Uses the same mode-to-screen mapping as the delete handler, so back returns to the
			// screen that opened this preview.
			if (mode.equals("autoMode")) {
				intent = new Intent(ImagePreview.this, AutomaticMode.class);
				finish();
				startActivity(intent);
			} else if (mode.equals("manualMode")) {
				intent = new Intent(ImagePreview.this, ManualMode.class);
				finish();
				startActivity(intent);
			} else if (mode.equals("frameMode")) {
				intent = new Intent(ImagePreview.this, FrameMode.class);
				finish();
				startActivity(intent);
			} else if (mode.equals("galleryMode")) {
				b.putString("imagePath", imgPath);
				intent = new Intent(ImagePreview.this, GalleryMode.class);
				intent.putExtras(b);
				finish();
				startActivity(intent);
			}
		} catch (Exception e) {
			showToast("Failed to Load Activity");
			e.printStackTrace();
		}
		// Runs after the branch for every mode, including a mode that matched none of them.
		super.onBackPressed();
	}

	/**
	 * Shows the error message; the fields stay set, and clearAll runs in onDestroy.
	 */
	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Recycles the bitmap, releases the player, drops the field references and asks for a garbage
	 * collection.
	 */
	private void clearAll() {
		// clearAll runs from onDestroy; the bitmap may already be recycled.
		if (prev_bitmap != null && !prev_bitmap.isRecycled()) {
			prev_bitmap.recycle();
		}
		
		img = null;
		prev_bitmap = null;
		bundle = null;
		b = null;
		intent = null;
		folder = null;
		allFiles = null;
		// release frees the player's native resources; the field is set to null afterwards so it
		// is not used again.
		if (screamPlayer != null)
			screamPlayer.release();
		screamPlayer = null;
		soundSelection = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onDestroy() {
		try {
			// clearAll runs before super.onDestroy; both calls sit in the same try block.
			clearAll();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
