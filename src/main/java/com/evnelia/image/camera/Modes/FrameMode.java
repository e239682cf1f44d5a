/*
 * An Android activity that shows a camera preview with a frame image laid over it and saves photos
 * combined with that frame. It also lets the user pick the frame, zoom, white balance, color
 * effect, antibanding, ISO and picture size, and switch between cameras. Most handlers use cam,
 * the camera the switch button opened, or the camera owned by CameraPreview when cam is null. A
 * capture decodes the JPEG into tempBitmap and starts ImageSave. ImageSave copies the frame view
 * on the UI thread, writes background and frame temporary files in the background, draws the frame
 * over the photo, saves the result and opens ImagePreview.
 */
package com.evnelia.image.camera.Modes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.MyPreview.CameraPreview;
import com.evnelia.image.camera.MyPreview.ImagePreview;

import is.calnovio.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

//this Class is used for managing frames taken from drawable resources
@SuppressLint("DrawAllocation") public class FrameMode extends Activity {

	// Debugging
	private static final String TAG = "FrameMode";

	private ImageButton buttonTakePicture;
	private ImageButton effects;
	private ImageButton iso;
	private Button resolution;
	/**
	 * Parameters loaded by the resolution button (and by the white balance button);
	 * applyResolution writes the chosen picture size into this same object, so it must already
	 * hold parameters when a size is applied.
	 */
	private Parameters parameters;
	private Parameters parameters_effects;
	private Parameters parameters_antibanding;
	private ArrayAdapter<String> adapter;
	private Dialog dialog_effect;
	/**
	 * The ImageView of the inflated frame layout that shows the current frame above the preview;
	 * ImageSave copies its rendered content as the overlay of each capture.
	 */
	private ImageView frameview = null;
	/**
	 * The decoded capture, mirrored for the front camera, then scaled, encoded and recycled by
	 * saving(); the picture callback recycles the previous one before decoding a new one.
	 */
	private Bitmap tempBitmap = null;
	/**
	 * The bitmap currently shown in frameview; framesMode and loadFrame recycle the old one before
	 * assigning a replacement.
	 */
	private Bitmap frame_bitmapOrg = null;
	private Bitmap overlay = null;
	/**
	 * Set in ImageSave.onPreExecute from the frame view and consumed and recycled by saving() on
	 * the worker thread.
	 */
	private Bitmap frame_overlay = null;
	private int width = 0, height = 0;
	/**
	 * Zoom step kept as a double between clicks so fractional steps can be rounded; the zoom
	 * handlers keep it between 0 and the camera's maximum zoom.
	 */
	private double currentZoomLevel = 0;
	private LayoutInflater controlInflater = null;
	/**
	 * _isos is filled once, only to decide whether the device reports ISO values; iso_str is the
	 * list the ISO button indexes with counter.
	 */
	private List<String> iso_str = null, _isos = null;
	private CameraPreview cameraPreview = null;
	/**
	 * camera_flag is true while the front camera is selected; success becomes true only after
	 * saveImage writes the final file; snapshot lets only the first shutter press take a picture.
	 */
	private boolean camera_flag = false, success = false, snapshot = true;
	private List<String> effect_id = null;
	private String res_width = null, res_height = null;
	private int width_res = 0, height_res = 0;
	private List<String> res_id = null;
	private Dialog dialog_res = null, dialog_effect_selection = null,
			dialog_color_effect = null, dialog_antibanding = null;
	private StringTokenizer stkn = null;
	private SelectedAdapter selectedAdapter = null;
	private ListView listview = null;
	/**
	 * The activity itself, used as the context of every dialog; clearAll sets it to null.
	 */
	private Context mContext = this;
	private Dialog dialog_frame = null;
	private Bundle previewExtras = null;
	/**
	 * Name of the last file built by saveImage; used for the media scan and passed to ImagePreview
	 * under "name".
	 */
	private String file_name = null;
	/**
	 * Display size read once in onCreate; frames are scaled to this width and to this height minus
	 * 25 pixels.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Camera opened by the switch button, front or back; while it is null the preview's own camera
	 * is the active one.
	 */
	private Camera cam = null;
	/**
	 * Index into iso_str of the last ISO value applied; the first click moves it from 0 to 1, so
	 * the second listed value is applied first.
	 */
	private int counter = 0;
	private List<String> image_id = null;
	private List<String> color_effect_id = null;
	private List<String> antibanding_id = null;
	/**
	 * Non-cancelable "Saving..." dialog shown by ImageSave from onPreExecute until onPostExecute.
	 */
	private ProgressDialog prog = null;
	private Intent intent = null;

	// ======================Function starts==========================

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before any content view is set, and addCameraView
		// sets one just below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// These sizes drive the scaling of every frame bitmap, so they must be read before
		// framesMode runs.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		iso_str = new ArrayList<String>();
		previewExtras = new Bundle();
		this.camera_flag = false;
		// The order matters: the preview becomes the content view, framesMode stacks the control
		// layout on it and looks up its buttons, and take_save_picture finds the shutter button in
		// that layout. A failure in any step skips the later ones and shows a single toast.
		try {
			prog = new ProgressDialog(this);
			prog.setMessage("Saving...");
			prog.setIndeterminate(true);
			prog.setCancelable(false);
			this.addCameraView();
			this.framesMode();
			this.take_save_picture();
		}
		catch (Exception e) {
			showToast("Failed to Load Frame Mode");
			e.printStackTrace();
		}
	}

	// Add camera on screen
	public void addCameraView() {
		try {
			// The "frameMode" tag is passed to the preview, and setContentView makes the preview
			// the bottom layer under the controls.
			cameraPreview = new CameraPreview(this, "frameMode");
			setContentView(cameraPreview);
		}
		catch (Exception e) {
			showToast("Failed to Get Camera");
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the front camera is selected, the same flag that decides mirroring of
	 * captures.
	 */
	public boolean getCameraFlag() {
		return this.camera_flag;
	}

	// ================Load XML & set Frames Mode on it================
	// ==============This function is used for controlling
	// frames+normal camera operations=======
	@SuppressLint("NewApi") public void framesMode() {
		try {
			// addContentView stacks the frame layout on top of the preview instead of replacing
			// it, so the preview stays visible behind the frame and buttons.
			controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.frame, null);
			LayoutParams layoutParamsControl = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.addContentView(viewControl, layoutParamsControl);
			// Fetching id from layout
			frameview = (ImageView) findViewById(R.id.frame_imageView);

			// On the first call frame_bitmapOrg is still null and recycle does nothing; a later
			// call frees the previous frame before the blank one is decoded.
			recycle(frame_bitmapOrg);
			frame_bitmapOrg = BitmapFactory.decodeResource(getResources(),
					R.drawable.blank);
			// The blank frame is scaled to screen width by screen height minus 25, the same size
			// SelectedAdapter uses for chosen frames, so each frame covers the view the same way.
			frame_bitmapOrg = Bitmap.createScaledBitmap(frame_bitmapOrg,
					screenWidth, screenHeight - 25, true);
			frameview.setImageBitmap(frame_bitmapOrg);
		}
		catch (Exception e) {
			showToast("Failed to Load XML");
			e.printStackTrace();
		}
		// ===========Select Frames==========
		ImageButton frames = (ImageButton) findViewById(R.id.frame_frames);
		// image_id gets nine entries, "0" to "8", rebuilt on each click; the strings only set the
		// row count of SelectedAdapter, and each row shows three frames, 27 in all.
		frames.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				try {
					image_id = new ArrayList<String>();
					for (int i = 0; i < 9; i++) {
						image_id.add("" + i);
					}

					framesPicker();
				}
				catch (Exception e) {
					showToast("Failed to Load Frames");
					e.printStackTrace();
				}
			}
		});
		final ImageButton zoomin = (ImageButton) findViewById(R.id.frame_zoomin);
		zoomin.setOnClickListener(new OnClickListener() {
			// ==============in-Zooming=============
			public void onClick(View v) {
				try {
					// The switch button's camera takes precedence; otherwise the preview's camera
					// is zoomed.
					Camera c = cam != null ? cam : cameraPreview.getCamera();
					Parameters p = c.getParameters();
					double maxZoom = p.getMaxZoom();
					if (p.isZoomSupported()) {

						// Each click adds a tenth of the maximum and rounds up. With maxZoom 25
						// the level goes 0 to 2.5, ceiled to 3, then 5.5 to 6, and so on; from 24
						// it becomes 26.5, ceiled to 27, and is clamped to 25.
						if (currentZoomLevel < maxZoom) {
							currentZoomLevel += maxZoom / 10.0;
							currentZoomLevel = Math.ceil(currentZoomLevel);
							if (currentZoomLevel > maxZoom) {
								currentZoomLevel = maxZoom;
								p.setZoom((int) currentZoomLevel);
							}
							else {
								p.setZoom((int) currentZoomLevel);
							}
						}
						// Parameters are written even when the level was already at the maximum;
						// the preview surface is then rebound and the preview restarted, and a
						// failure to rebind is swallowed so startPreview still runs.
						c.setParameters(p);
						try {
							c.setPreviewDisplay(
									cameraPreview.getHolder());
						}
						catch (Exception e) {
						}
						c.startPreview();
					}
					else {
						Toast.makeText(FrameMode.this, "Zoom Not Supported",
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					showToast("Failed to Zoom in Camera");
					e.printStackTrace();
				}

			}
		});
		final ImageButton zoomout = (ImageButton) findViewById(R.id.frame_zoomout);
		zoomout.setOnClickListener(new OnClickListener() {
			// ==============Out-Zooming=============
			public void onClick(View v) {
				try {
					Camera c = cam != null ? cam : cameraPreview.getCamera();
					Parameters p = c.getParameters();
					double maxZoom = p.getMaxZoom();
					if (p.isZoomSupported()) {

						// Each click subtracts a tenth of the maximum and rounds down. With
						// maxZoom 25 a level of 3 becomes 0.5, floored to 0; a result below 0 is
						// clamped to 0.
						if (currentZoomLevel > 0) {
							currentZoomLevel -= maxZoom / 10.0;
							currentZoomLevel = Math.floor(currentZoomLevel);
							if (currentZoomLevel < 0) {
								currentZoomLevel = 0;
								p.setZoom((int) currentZoomLevel);
							}
							else {

								p.setZoom((int) currentZoomLevel);
							}
						}

						c.setParameters(p);

						try {
							c.setPreviewDisplay(
									cameraPreview.getHolder());
						}
						catch (Exception e) {
						}
						c.startPreview();
					}
					else {
						Toast.makeText(FrameMode.this, "Zoom Not Supported",
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					showToast("Failed to Zoom out Camera");
					e.printStackTrace();
				}
			}
		});
		// ============select effects==========
		effects = (ImageButton) findViewById(R.id.frame_effects);
		// Opens the dialog where the user chooses which kind of effect list to show.
		effects.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					EffectSelection();
				}
				catch (Exception e) {
					showToast("Failed to load Effects");
					e.printStackTrace();
				}
			}
		});
		// ==========select Resolution===========
		resolution = (Button) findViewById(R.id.frame_text);
		resolution.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// ======Resolution Selection===========
					if (cam != null) {
						// The loaded parameters stay in the field because applyResolution later
						// sets the picture size on this same object.
						parameters = cam.getParameters();
					}
					else {
						parameters = cameraPreview.getParameters();
					}

					res_id = new ArrayList<String>();
					List<Size> sizes = parameters
							.getSupportedPictureSizes();
					// Only sizes with at most 1,920,000 pixels are listed, as width "X" height.
					// For example 1600x1200 is exactly 1,920,000 and is kept, while 2048x1536 is
					// 3,145,728 and is left out.
					for (int i = 0; i <= sizes.size() - 1; i++) {
						int height = (sizes.get(i)).height;
						if (height
								* (sizes.get(i)).width <= 1920000) {
							res_id.add((sizes.get(i)).width + "X"
									+ (sizes.get(i)).height);
						}
					}

					resolutionPicker();
				}
				catch (Exception e) {
					showToast("Resolution not Supported");
				}
			}
		});
		// The label starts as fixed text and is not read from the camera; it changes only when a
		// size is picked.
		resolution.setText("1600X1200");
		// ===========Set ISO================
		iso = (ImageButton) findViewById(R.id.frame_iso);
		iso.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
						Parameters p = (cam != null ? cam : cameraPreview.getCamera())
								.getParameters();
						// flatten returns all parameters as one string of key=value pairs
						// separated by semicolons, which extractStringParam searches for the
						// "iso-values" key.
						String str = p.flatten();
						// _isos is parsed only on the first click; if the key is absent it stays
						// empty and every later click shows the not supported toast.
						if (_isos == null) {
							_isos = new ArrayList<String>();
							extractStringParam(str, "iso-values", _isos);
						}
						if (_isos.size() > 0) {
							// Each click appends the parsed list to iso_str again, so index
							// counter still names the value at counter modulo the list length.
							// With values auto,100,200 successive clicks apply 100, 200, auto, 100
							// and so on.
							extractStringParam(str, "iso-values", iso_str);
							counter = counter + 1;
							if (counter >= iso_str.size()) {
								counter = 0;
							}
							setISO(iso_str.get(counter));
						}
						else {
							Toast.makeText(FrameMode.this,
									"ISO Not Supported", Toast.LENGTH_SHORT)
									.show();
						}
				}
				catch (Exception e) {
					showToast("Failed to load ISO");
					e.printStackTrace();
				}
			}
		});
		// =========================================
		// flip Camera
		ImageButton frontCam = (ImageButton) findViewById(R.id.frame_frontCam);
		frontCam.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi") public void onClick(View v) {
				try {

					// While the back camera is active, whichever camera is in use is stopped and
					// released and the preview is marked stopped before the front camera is
					// opened. Zoom, effects and resolution are hidden while the front camera is
					// selected.
					if (!camera_flag) {
						if (cam != null) {
							cam.stopPreview();
							cam.setPreviewCallback(null);
							cam.release();
							cam = null;
							cameraPreview.setPreviewFlag(false);
						}
						else {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.getCamera().setPreviewCallback(null);
							cameraPreview.getCamera().release();
							cameraPreview.setPreviewFlag(false);
						}
						zoomin.setEnabled(false);
						zoomin.setVisibility(View.INVISIBLE);
						zoomout.setEnabled(false);
						zoomout.setVisibility(View.INVISIBLE);
						effects.setEnabled(false);
						effects.setVisibility(View.INVISIBLE);
						resolution.setEnabled(false);
						resolution.setVisibility(View.INVISIBLE);
						// cam takes whatever openFrontFacingCamera returns, and camera_flag then
						// marks the front camera as selected for mirroring and the next switch.
						cam = openFrontFacingCamera();

						camera_flag = true;
					}
					else {
						// Switching back releases the camera in use the same way, shows the hidden
						// controls again and opens a back camera into cam, so cam stays non-null
						// after any switch.
						if (cam != null) {
							cam.stopPreview();
							cam.setPreviewCallback(null);
							cam.release();
							cam = null;
							cameraPreview.setPreviewFlag(false);
						}
						else {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.getCamera().setPreviewCallback(null);
							cameraPreview.getCamera().release();
							cameraPreview.setPreviewFlag(false);
						}
						zoomin.setEnabled(true);
						zoomin.setVisibility(View.VISIBLE);
						zoomout.setEnabled(true);
						zoomout.setVisibility(View.VISIBLE);
						effects.setEnabled(true);
						effects.setVisibility(View.VISIBLE);
						resolution.setEnabled(true);
						resolution.setVisibility(View.VISIBLE);
						cam = openBackFacingCamera();
						camera_flag = false;
					}
				}
				catch (Exception e) {
					showToast("Failed to Open Camera");
					e.printStackTrace();
				}

			}
		});
		// The switch button starts hidden and is shown only when the device reports both a front
		// camera and a camera; every other branch leaves it hidden.
		frontCam.setEnabled(false);
		frontCam.setVisibility(View.INVISIBLE);
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FRONT)
				&& getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA)) {
			frontCam.setEnabled(true);
			frontCam.setVisibility(View.VISIBLE);
		}

		else if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FRONT)) {
			frontCam.setEnabled(false);
			frontCam.setVisibility(View.INVISIBLE);
		}

		else if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			frontCam.setEnabled(false);
			frontCam.setVisibility(View.INVISIBLE);
		}
		else {
			System.out.println("System has no Front Camera");
		}
	}

	/**
	 * Builds a dialog with three buttons. Each one reads the supported values from the preview's
	 * parameters into a field and opens a list picker, and the picker applies the lowercased
	 * choice to the active camera.
	 */
	public void EffectSelection() {
		dialog_effect_selection = new Dialog(mContext);
		dialog_effect_selection.setContentView(R.layout.effect_dialog);
		dialog_effect_selection.setTitle("Select Effects");
		Button white_balance = (Button) dialog_effect_selection
				.findViewById(R.id.whitebal);
		white_balance.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// The supported lists come from cameraPreview's parameters whichever camera is
					// active, while the apply methods write to cam whenever it is set.
					parameters = cameraPreview.getParameters();
					effect_id = new ArrayList<String>();
					// The new ArrayList is replaced at once by the list returned from the
					// parameters, and the picker shows that returned list.
					effect_id = parameters.getSupportedWhiteBalance();
					EffectsPicker();
				}
				catch (Exception e) {
					showToast("Failed to load Effects");
					e.printStackTrace();
				}
			}
		});

		Button color_effects = (Button) dialog_effect_selection
				.findViewById(R.id.color);
		color_effects.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					parameters_effects = cameraPreview.getParameters();

					color_effect_id = new ArrayList<String>();
					color_effect_id = parameters_effects
							.getSupportedColorEffects();

					colorEffectsPicker();
				}
				catch (Exception e) {
					showToast("Failed to load Color Effects");
					e.printStackTrace();
				}
			}
		});
		Button anti_banding = (Button) dialog_effect_selection
				.findViewById(R.id.antibanding);
		anti_banding.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					parameters_antibanding = cameraPreview.getParameters();

					antibanding_id = new ArrayList<String>();
					antibanding_id = parameters_antibanding
							.getSupportedAntibanding();

					antiBandingPicker();
				}
				catch (Exception e) {
					showToast("Failed to load Antibanding");
					e.printStackTrace();
				}
			}
		});
		Button cancel = (Button) dialog_effect_selection
				.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel closes only the selection dialog; a picker already opened from it stays
				// open.
				dialog_effect_selection.dismiss();
			}
		});

		dialog_effect_selection.show();
	}

	/**
	 * The pickers share one list layout and the listview and adapter fields, so each picker
	 * overwrites what the previous one left there.
	 */
	public void colorEffectsPicker() {
		try {
			dialog_color_effect = new Dialog(mContext);
			dialog_color_effect.setContentView(R.layout.activity_ghost_choice);
			dialog_color_effect.setTitle("Select Color Effects");
			listview = (ListView) dialog_color_effect
					.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(FrameMode.this,
					android.R.layout.simple_list_item_1, color_effect_id);

			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The chosen value is lowercased before it is applied. The list is then
					// cleared and set to null, so the color button must load it again before the
					// picker can open again.
					ApplyColorEffects((color_effect_id.get(arg2))
							.toLowerCase());
					color_effect_id.clear();
					color_effect_id = null;
					dialog_color_effect.dismiss();
				}
			});
			dialog_color_effect.show();
		}
		catch (Exception e) {
			showToast("Error while loading Color Effects");
			e.printStackTrace();
		}
	}

	/**
	 * Works like colorEffectsPicker but for antibanding values, using the antibanding_id list
	 * filled by the antibanding button.
	 */
	public void antiBandingPicker() {
		try {
			dialog_antibanding = new Dialog(mContext);
			
			dialog_antibanding.setContentView(R.layout.activity_ghost_choice);
			dialog_antibanding.setTitle("Select AntiBanding");
			listview = (ListView) dialog_antibanding.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(FrameMode.this,
					android.R.layout.simple_list_item_1, antibanding_id);

			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The choice is applied lowercased; the list is then cleared and dropped, so
					// it must be reloaded before the next pick.
					ApplyAntibanding((antibanding_id.get(arg2)).toLowerCase());
					antibanding_id.clear();
					antibanding_id = null;
					dialog_antibanding.dismiss();
				}
			});
			dialog_antibanding.show();
		}
		catch (Exception e) {
			showToast("Error while loading Antibanding");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the active camera's parameters, changes only the color effect and writes them back. A
	 * value the camera rejects makes setParameters throw, and only the error toast is shown.
	 */
	public void ApplyColorEffects(String effect) {

		try {
			Parameters params;
			if (cam != null) {

				params = cam.getParameters();
			}
			else {
				params = cameraPreview.getParameters();
			}
			params.setColorEffect(effect);
			if (cam != null) {
				cam.setParameters(params);
			}
			else {
				cameraPreview.getCamera().setParameters(params);
			}
		}
		catch (Exception e) {
			showToast("Error while Applying Effect");
			e.printStackTrace();
		}
	}

	/**
	 * Same read, change and write cycle as ApplyColorEffects, applied to the antibanding setting.
	 */
	public void ApplyAntibanding(String effect) {

		try {
			Parameters params;
			if (cam != null) {
				params = cam.getParameters();
			}
			else {
				params = cameraPreview.getParameters();
			}
			params.setAntibanding(effect);
			if (cam != null) {
				cam.setParameters(params);
			}
			else {
				cameraPreview.getCamera().setParameters(params);
			}
		}
		catch (Exception e) {
			showToast("Error while Applying Antibanding");
			e.printStackTrace();
		}
	}

	/**
	 * On a pick it applies the size, then clears and drops res_id, which the resolution button
	 * rebuilds on each click.
	 */
	public void resolutionPicker() {

		try {
			dialog_res = new Dialog(mContext);
			dialog_res.setContentView(R.layout.activity_ghost_choice);
			dialog_res.setTitle("Select Resolution");
			listview = (ListView) dialog_res.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(FrameMode.this,
					android.R.layout.simple_list_item_1, res_id);

			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					applyResolution(res_id.get(arg2));
					res_id.clear();
					res_id = null;
					dialog_res.dismiss();
				}
			});
			dialog_res.show();
		}
		catch (Exception e1) {
			showToast("Failed to load Resolution");
		}
	}

	/**
	 * Splits an entry such as "1600X1200" at "X" into "1600" and "1200"; for a well-formed entry
	 * the loop runs once.
	 */
	private void applyResolution(String str) {
		stkn = new StringTokenizer(str, "X");
		while (stkn.hasMoreTokens()) {
			res_width = stkn.nextToken();
			res_height = stkn.nextToken();
		}
		width_res = Integer.parseInt(res_width);
		height_res = Integer.parseInt(res_height);
		// The button label shows the applied size in the same width "X" height form as the list.
		resolution.setText(width_res + "X" + height_res);
		// The size goes into the parameters field loaded by the resolution button, and those
		// parameters are written to the active camera.
		parameters.setPictureSize(width_res, height_res);
		Camera c = cam != null ? cam : cameraPreview.getCamera();
		c.setParameters(parameters);
		// The preview is restarted after the change; a failure here is only printed.
		try {
			c.startPreview();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// This function is used for settings of ISO values
	private void extractStringParam(String flattened,
			String key, List<String> values) {
		// Finds the first occurrence of key in a flattened parameter string and appends each
		// comma-separated value up to the next semicolon to values. For example
		// "iso-values=auto,100,200;" appends auto, 100 and 200. If the key is absent nothing is
		// appended.
		try {
			int i = flattened.indexOf(key);
			if (i != -1) {
				String str1 = flattened.substring(i);
				String str2 = str1.substring(str1.indexOf("=") + 1);
				int j = str2.indexOf(";");
				str2 = str2.substring(0, j);
				while (true) {
					int k = str2.indexOf(",");
					if (k == -1) {
						values.add(str2);

						break;
					}
					values.add(str2.substring(0, k));
					str2 = str2.substring(k + 1);
				}
			}
		}
		catch (Exception e) {
			showToast("Error while getting String parameters");
			e.printStackTrace();
		}
	}

	// =====this function is used for ISO changing
	// operation=========================
	private void setISO(String isoValue) {
		try {
			while (cameraPreview.getCamera() == null);
			// The raw "iso" key is set on the active camera's parameters, and a toast shows the
			// value that was applied.
			Camera c = cam != null ? cam : cameraPreview.getCamera();
			Parameters params = c.getParameters();
			if (params != null) {
				params.set("iso", isoValue);
				c.setParameters(params);
				Toast.makeText(FrameMode.this, isoValue,
						Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e) {
			showToast("Failed to set ISO");
			e.printStackTrace();
		}
	}

	// =====select and apply Effect Picker=========
	// =============this function is used for selecting an Effect
	public void EffectsPicker() {
		// Works like the other pickers, listing the white balance values that the white balance
		// button loaded into effect_id.
		try {
			dialog_effect = new Dialog(mContext);
			dialog_effect.setContentView(R.layout.activity_ghost_choice);
			dialog_effect.setTitle("Select Effect");
			listview = (ListView) dialog_effect.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(FrameMode.this,
					android.R.layout.simple_list_item_1, effect_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The lowercased white balance value is applied, then the list is cleared and
					// dropped, so the white balance button must reload it.
					Applyeffects((effect_id.get(arg2)).toLowerCase());
					effect_id.clear();
					effect_id = null;
					dialog_effect.dismiss();
				}
			});
			dialog_effect.show();
		}
		catch (Exception e1) {
			showToast("Failed to load Effects");
		}
	}

	/**
	 * Reads the active camera's parameters, changes only the white balance and writes them back; a
	 * rejected value ends in the error toast.
	 */
	@SuppressLint("NewApi") public void Applyeffects(String effect) {

		try {
			Parameters params;
			if (cam != null) {

				params = cam.getParameters();
			}
			else {
				params = cameraPreview.getParameters();
			}
			params.setWhiteBalance(effect);
			if (cam != null) {
				cam.setParameters(params);
			}
			else {
				cameraPreview.getCamera().setParameters(params);
			}
		}
		catch (Exception e) {
			showToast("Error while Applying Effect");
			e.printStackTrace();
		}
	}

	@Override public void onBackPressed() {
		// After the default back handling finishes this activity, the main menu is started
		// explicitly.
		super.onBackPressed();
		intent = new Intent(FrameMode.this, MainMenu.class);
		finish();
		startActivity(intent);
	}

	/**
	 * Opens the first front-facing camera found and returns it; if none is found, it returns the
	 * preview's camera. The preview surface is bound before startPreview, and the preview flag
	 * records that this camera's preview is running.
	 */
	@SuppressLint("NewApi") private Camera openFrontFacingCamera() {
		Camera cam = cameraPreview.getCamera();
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					try {
						cam.setPreviewDisplay(cameraPreview.getHolder());
						// If the preview still reports a running preview, it is stopped and marked
						// stopped before the new camera's preview starts.
						if (cameraPreview.getPreviewFlag()) {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.setPreviewFlag(false);
						}

					}
					catch (IOException e) {
						showToast("Failed to get Camera");
						e.printStackTrace();
					}
					try {
						cam.startPreview();
						cameraPreview.setPreviewFlag(true);
					}
					catch (Exception e) {
						showToast("Failed to start preview");
						e.printStackTrace();
					}

				}
				catch (RuntimeException e) {
					// A failed open also leaves cam as the preview's camera and still ends the
					// search at this first front-facing camera.
					showToast("Failed to open Camera");
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
				break;
			}
		}
		return cam;
	}

	/**
	 * Returns the camera the switch button opened, or null while the preview's camera is in use.
	 */
	public Camera getCam() {
		return this.cam;
	}

	/**
	 * Same steps as openFrontFacingCamera, for the first back-facing camera; the preview's camera
	 * is returned when none is found or opening fails.
	 */
	@SuppressLint("NewApi") private Camera openBackFacingCamera() {
		Camera cam = cameraPreview.getCamera();
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					cam = Camera.open(camIdx);
					try {
						cam.setPreviewDisplay(cameraPreview.getHolder());
						if (cameraPreview.getPreviewFlag()) {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.setPreviewFlag(false);
						}

					}
					catch (IOException e) {
						showToast("Failed to get Camera");
						e.printStackTrace();
					}
					try {
						cam.startPreview();
						cameraPreview.setPreviewFlag(true);
					}
					catch (Exception e) {
						showToast("Failed to start Preview");
						e.printStackTrace();
					}

				}
				catch (RuntimeException e) {
					showToast("Failed to get open Camera");
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
				break;
			}
		}
		return cam;
	}

	// *******************This Adapter is used for selecting Frames********************
	public class SelectedAdapter extends ArrayAdapter<String> {

		/**
		 * selectedPos starts at -1, meaning no row is selected.
		 */
		private int selectedPos = -1;
		private ImageView imgview, imgview1, imgview2;
		/**
		 * With frame_num 27, frame_div is 9; each of the six id arrays gets 10 slots, and the list
		 * of nine rows uses indexes 0 to 8.
		 */
		private int frame_div = 0, frame_div1 = 0;
		private int frame_num = 27;
		private int[] frame_arr, prev_frame_arr, frame_arr1,
				prev_frame_arr1, frame_arr2, prev_frame_arr2;

		// This is Adapter Constructor
		public SelectedAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			// Worked case: frame_div = 27 / 3 = 9, so row i shows frames at offsets i, 9 + i and
			// 18 + i from the first frame id, and row 8 reaches offset 26, the last of 27 frames.
			frame_div = frame_num / 3;
			frame_arr = new int[frame_div + 1];
			prev_frame_arr = new int[frame_div + 1];
			frame_arr1 = new int[frame_div + 1];
			prev_frame_arr1 = new int[frame_div + 1];
			frame_arr2 = new int[frame_div + 1];
			prev_frame_arr2 = new int[frame_div + 1];

			// Consecutive drawable resource ids of the frames and of their previews
			for (int i = 0; i < frame_div + 1; i++) {
				frame_arr[i] = R.drawable.frame + i;
				prev_frame_arr[i] = R.drawable.prev_frame + i;
			}

			for (int i = 0; i < frame_div + 1; i++) {
				// After this loop frame_div1 holds frame_div plus the last index, 9 + 9 = 18,
				// which the third loop uses as its offset.
				frame_div1 = frame_div + i;
				frame_arr1[i] = frame_div + R.drawable.frame + i;
				prev_frame_arr1[i] = frame_div + R.drawable.prev_frame + i;
			}

			for (int i = 0; i < frame_div + 1; i++) {
				// The third column starts 18 ids after the first frame and preview ids.
				frame_arr2[i] = frame_div1 + R.drawable.frame + i;
				prev_frame_arr2[i] = frame_div1 + R.drawable.prev_frame + i;
			}
		}

		// ====This is used for changing the icon
		// visibility=====//
		public void setSelectedPosition(int pos) {
			// notifyDataSetChanged makes the list redraw its rows.
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		@Override public View getView(int position, View convertView,
				ViewGroup parent) {
			// A recycled row is reused; selected_row is inflated only when the list passes no
			// view.
			View v = convertView;
			if (v == null) {
				// This is used for fetching the layout from
				// XML
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.selected_row, null);
			}
			
			
			// ============frame Images=============
			imgview = (ImageView) v.findViewById(R.id.ghostIcon);
			// Each row holds three icons, one per column of frames.
			imgview1 = (ImageView) v.findViewById(R.id.ghostIcon1);
			imgview2 = (ImageView) v.findViewById(R.id.ghostIcon2);

			// The small preview ids are shown, and the tags carry the full-size frame ids that a
			// click loads.
			imgview.setImageResource(prev_frame_arr[position]);
			imgview1.setImageResource(prev_frame_arr1[position]);
			imgview2.setImageResource(prev_frame_arr2[position]);

			imgview.setTag(frame_arr[position]);
			imgview1.setTag(frame_arr1[position]);
			imgview2.setTag(frame_arr2[position]);
			// A click decodes the full-size frame, scales it to screen width by screen height
			// minus 25 and encodes it as PNG, which is lossless and ignores the quality argument.
			// The bytes go to loadFrame, then the dialog closes and the adapter and its arrays are
			// dropped, so the next frames click builds a new adapter.
			imgview.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					int id = (Integer) v.getTag();
					Bitmap bmpOrg = BitmapFactory
							.decodeResource(getResources(), id);
					Bitmap b = Bitmap
							.createScaledBitmap(bmpOrg, screenWidth,
									screenHeight - 25, true);
					recycle(bmpOrg);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
					byte[] bitmapdata = bytes.toByteArray();
					recycle(b);

					loadFrame(bitmapdata);
					dialog_frame.dismiss();
					selectedAdapter.clear();
					selectedAdapter = null;
					listview = null;
					frame_arr = null;
					prev_frame_arr = null;
					System.gc();
				}
			});
			// Same steps as the first icon, for the frame in the second column.
			imgview1.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					int id = (Integer) v.getTag();
					Bitmap bmpOrg = BitmapFactory
							.decodeResource(getResources(), id);
					Bitmap b = Bitmap
							.createScaledBitmap(bmpOrg, screenWidth,
									screenHeight - 25, true);
					recycle(bmpOrg);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
					byte[] bitmapdata = bytes.toByteArray();
					recycle(b);

					loadFrame(bitmapdata);
					dialog_frame.dismiss();
					selectedAdapter.clear();
					selectedAdapter = null;
					listview = null;
					frame_arr = null;
					prev_frame_arr = null;
					System.gc();
				}
			});
			// Same steps as the first icon, for the frame in the third column.
			imgview2.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					int id = (Integer) v.getTag();
					Bitmap bmpOrg = BitmapFactory
							.decodeResource(getResources(), id);
					Bitmap b = Bitmap
							.createScaledBitmap(bmpOrg, screenWidth,
									screenHeight - 25, true);
					recycle(bmpOrg);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
					byte[] bitmapdata = bytes.toByteArray();
					recycle(b);

					loadFrame(bitmapdata);
					dialog_frame.dismiss();
					selectedAdapter.clear();
					selectedAdapter = null;
					listview = null;
					frame_arr = null;
					prev_frame_arr = null;
					System.gc();
				}
			});

			return v;
		}
	}

	public void framesPicker() {
		try {
			// A new adapter is built each time the dialog opens, since a frame click clears and
			// drops the previous one.
			selectedAdapter = null;
			// ============This is used for attaching Adapter to view====
			selectedAdapter = new SelectedAdapter(FrameMode.this,
					R.id.ghostIcon, image_id);
			selectedAdapter.setNotifyOnChange(true);
			// ===============list View and Dialogbox=============
			dialog_frame = new Dialog(mContext);
			dialog_frame.setContentView(R.layout.activity_ghost_choice);
			dialog_frame.setTitle("Select Frame");
			listview = (ListView) dialog_frame.findViewById(R.id.ghostList);
			listview.setAdapter(selectedAdapter);

			dialog_frame.show();
		}
		catch (Exception e) {
			showToast("Failed to Load Frames");
			e.printStackTrace();
		}

	}

	// Scales the bitmap down so that its larger side is at most 1024 pixels
	public Bitmap resizeImage(Bitmap photo) {
		// When both sides exceed 1024 the width becomes 1024 and the height follows the ratio, so
		// 2048x1536 becomes 1024x768. When only one side exceeds 1024, that side becomes 1024.
		// Otherwise a copy at the same size is made. On an exception the input bitmap is returned.
		Bitmap edit_btm = photo;
		try {
			double width = edit_btm.getWidth();
			double height = edit_btm.getHeight();
			if (width > 1024 && height > 1024) {
				height = (height / width) * 1024.0;
				width = 1024.0;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width,
						(int) height, true);
			}
			else if (width > 1024) {
				height = (height / width) * 1024.0;
				width = 1024.0;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width,
						(int) height, true);
			}
			else if (height > 1024) {
				width = (width / height) * 1024.0;
				height = 1024;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width,
						(int) height, true);
			}
			else {
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width,
						(int) height, true);
			}
		}
		catch (Exception e) {
			showToast("Failed to Resize Image");
			e.printStackTrace();
		}
		return edit_btm;
	}

	// Resize Capture image
	public Bitmap halveImage(Bitmap photo) {
		// The bitmap is encoded as PNG, the caller's bitmap is recycled, and the bytes are decoded
		// with inSampleSize 2, so each side is halved: 2000x1500 becomes 1000x750. Both branches
		// decode the same way. After this call only the returned bitmap may be used.
		try {
			double width = photo.getWidth();
			double height = photo.getHeight();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 0, bytes);
			byte[] data = bytes.toByteArray();
			photo.recycle();
			photo = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			if (width > 1024 || height > 1024) {
				photo = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
			}
			else {
				photo = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);

			}

		}
		catch (Exception e) {
			showToast("Failed to Resize Image");
			e.printStackTrace();
		}
		return photo;
	}

	public void take_save_picture() {

		// No action is taken at the shutter moment; all work happens in the JPEG callback.
		ShutterCallback myShutterCallback = new ShutterCallback() {
			public void onShutter() {
			}
		};
		// Raw image data is not used; only the JPEG callback processes the picture.
		PictureCallback myPictureCallback_RAW = new PictureCallback() {
			public void onPictureTaken(byte[] arg0, Camera arg1) {
			}
		};

		// The previous capture is recycled before the new JPEG bytes are decoded. Whatever the
		// outcome, ImageSave is started at the end, and it finishes by leaving this activity for
		// the preview screen.
		PictureCallback myPictureCallback_JPG = new PictureCallback() {
			public void onPictureTaken(byte[] arg0, Camera arg1) {
				try {
					recycle(tempBitmap);
					if (arg0 == null) {
						Toast.makeText(FrameMode.this,
								"Cannot Take Picture", Toast.LENGTH_SHORT)
								.show();
					}
					else {
						tempBitmap = BitmapFactory
								.decodeByteArray(arg0, 0, arg0.length);
					}
					// camera_flag is set only while the front camera is selected, so only its
					// photo is mirrored; preScale(-1, 1) flips left to right.
					if (camera_flag) { // front Camera Opened
						try {
							Matrix matrix = new Matrix();
							matrix.preScale(-1, 1);
							tempBitmap = Bitmap
									.createBitmap(tempBitmap,
											0,
											0,
											tempBitmap.getWidth(),
											tempBitmap
													.getHeight(),
											matrix, true);
						}
						catch (Exception e) {
							showToast("Error while Fliping Front Cam image");
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					showToast("Failed to get Image from Camera");
					e.printStackTrace();
				}

				new ImageSave().execute((Object) null);
			}
		};
		// Autofocus before capture is a preference that defaults to off.
		boolean autofocus = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("autofocus", false);
		buttonTakePicture = (ImageButton) findViewById(R.id.frame_save);
		buttonTakePicture.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// snapshot is cleared on the first press, so only that press takes a picture; the
				// activity finishes once the save completes.
				if (snapshot) {
					snapshot = false;
					// cam is set after any use of the switch button, front or back; when it is
					// null the preview's camera is used.
					if (cam != null) { // Front Camera
						if (autofocus) {
							cam.autoFocus(new AutoFocusCallback() {
								public void onAutoFocus(boolean success,
										Camera camera) {
									// The picture is taken whether focusing succeeded or not, so a
									// failed focus does not block the capture.
									if (success) {
										if (cam != null) { // Front Camera
											cam.takePicture(
													myShutterCallback,
													myPictureCallback_RAW,
													myPictureCallback_JPG);
										}

										else {
											// Back camera
											cameraPreview
													.getCamera()
													.takePicture(
															myShutterCallback,
															myPictureCallback_RAW,
															myPictureCallback_JPG);
										}

									}
									else {
										if (cam != null) { // Front Camera
											cam.takePicture(
													myShutterCallback,
													myPictureCallback_RAW,
													myPictureCallback_JPG);
										}

										else {
											// Back camera
											cameraPreview
													.getCamera()
													.takePicture(
															myShutterCallback,
															myPictureCallback_RAW,
															myPictureCallback_JPG);
										}
									}
								}
							});
						}
						else {
							// Without autofocus the picture is taken at once on the active camera.
							if (cam != null) { // Front Camera
								cam.takePicture(myShutterCallback,
										myPictureCallback_RAW,
										myPictureCallback_JPG);
							}

							else {
								// Back camera
								cameraPreview.getCamera().takePicture(
										myShutterCallback,
										myPictureCallback_RAW,
										myPictureCallback_JPG);
							}
						}
					}
					else {
						// The preview's camera focuses first; the callback still checks cam and
						// takes the picture on whichever camera is active then.
						if (autofocus) {
							cameraPreview.getCamera().autoFocus(
									new AutoFocusCallback() {
										public void onAutoFocus(
												boolean success,
												Camera camera) {
											if (success) {
												if (cam != null) { // Front
																		// Camera
													cam.takePicture(
															myShutterCallback,
															myPictureCallback_RAW,
															myPictureCallback_JPG);
												}

												else {
													// Back camera
													cameraPreview
															.getCamera()
															.takePicture(
																	myShutterCallback,
																	myPictureCallback_RAW,
																	myPictureCallback_JPG);
												}

											}
											else {
												if (cam != null) { // Front
																		// Camera
													cam.takePicture(
															myShutterCallback,
															myPictureCallback_RAW,
															myPictureCallback_JPG);
												}

												else {
													// Back camera
													cameraPreview
															.getCamera()
															.takePicture(
																	myShutterCallback,
																	myPictureCallback_RAW,
																	myPictureCallback_JPG);
												}
											}
										}
									});
						}
						else {
							if (cam != null) { // Front Camera
								cam.takePicture(myShutterCallback,
										myPictureCallback_RAW,
										myPictureCallback_JPG);
							}

							else {
								// Back camera
								cameraPreview.getCamera().takePicture(
										myShutterCallback,
										myPictureCallback_RAW,
										myPictureCallback_JPG);
							}
						}

					}
				}

			}
		});
	}

	private void saving() {
		try {

			// Runs on the ImageSave worker thread. A photo wider or taller than 1024 gets width
			// 1024 and the height that keeps its ratio: 3264x2448 becomes 1024x768, and 1200x1600
			// becomes 1024x1365. Smaller photos get a same-size copy.
			double width = tempBitmap.getWidth();
			double height = tempBitmap.getHeight();
			double resizedWidth;
			double resizedHeight;
			if (width > 1024 || height > 1024) {
				resizedWidth = 1024.0;
				resizedHeight = (height / width) * resizedWidth;
				tempBitmap = Bitmap.createScaledBitmap(tempBitmap,
						(int) resizedWidth, (int) resizedHeight, true);
			}
			else {
				tempBitmap = Bitmap.createScaledBitmap(tempBitmap,
						(int) width, (int) height, true);
			}
			// The photo is encoded as JPEG at quality 100 and written as background.jpg.
			ByteArrayOutputStream main = new ByteArrayOutputStream();
			tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, main);// quality
																		// and
																		// resolution
			byte[] bitmapdataMain = main.toByteArray();
			recycle(tempBitmap);

			saveTempImage(bitmapdataMain, "background");

			// frame_overlay is the copy of the frame view that ImageSave took on the UI thread.
			if (width > 1024 || height > 1024) {
				resizedWidth = 1024.0;
				resizedHeight = (height / width) * resizedWidth;
				// The overlay is scaled from the original photo's width and height with the same
				// rule, so both files have identical sizes and combineImages can draw them at 0,0
				// in register.
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay,
						(int) resizedWidth, (int) resizedHeight, true);
			}
			else {
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay,
						(int) width, (int) height, true);
			}
			ByteArrayOutputStream frm = new ByteArrayOutputStream();
			// PNG keeps the frame's transparent pixels, so the photo shows through where the frame
			// is empty when the two are drawn together.
			frame_overlay.compress(Bitmap.CompressFormat.PNG, 0, frm);

			byte[] bitmapdataFrame = frm.toByteArray();
			recycle(frame_overlay);
			// The frame is written as frame.png next to background.jpg, where combineImages reads
			// both.
			saveTempImage(bitmapdataFrame, "frame");

		}
		catch (Exception e) {
			// A failed capture leaves no background behind, so combineImages() cannot save an
			// earlier capture's files as this one.
			new File(Environment.getExternalStorageDirectory() + "/TempGhost/background.jpg").delete();
			showToast("Failed to get Image from View");
			e.printStackTrace();
		}

	}

	/**
	 * Writes bytes into a TempGhost folder on external storage. The name "frame" gets a .png
	 * suffix and any other name gets .jpg, so each capture overwrites the previous temporary
	 * files. mkdir creates only that last folder, and try-with-resources closes the stream even
	 * when the write fails.
	 */
	void saveTempImage(byte[] bitmapdata, String name) {
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			// Create a new folder if one does not exist
			File filePath = new File(path + "/TempGhost");
			if (!filePath.exists()) {
				filePath.mkdir();
			}
			String fileName = null;
			if (name.equals("frame")) {
				fileName = name + ".png";
			}
			else {
				fileName = name + ".jpg";
			}
			File output = new File(filePath, fileName);
			Uri uriSavedImage = Uri.fromFile(output);
			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
		}
		catch (FileNotFoundException e) {
			showToast("Image Not Found");
			e.printStackTrace();
		}
		catch (Exception e) {
			showToast("Failed to save temp Image");
			e.printStackTrace();
		}
	}

	/**
	 * Decodes background.jpg, creates an ARGB_8888 canvas of its size, draws the photo and then
	 * the frame at 0,0, and recycles each source right after drawing. The result is encoded as
	 * JPEG at quality 100 and passed to saveImage.
	 */
	private void combineImages() {
		Bitmap cs, c;
		try {
			File folder = new File(Environment
					.getExternalStorageDirectory().getPath() + "/TempGhost");
			c = BitmapFactory.decodeFile(folder + "/background.jpg");
			int width = c.getWidth();
			int height = c.getHeight();
			cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(cs);
			comboImage.drawBitmap(c, 0, 0, null);
			recycle(c);
			c = BitmapFactory.decodeFile(folder + "/frame.png");
			comboImage.drawBitmap(c, 0, 0, null);
			recycle(c);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			cs.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] bitmapdata = bytes.toByteArray();
			recycle(cs);
			// saveImage sets file_name before returning, and the media scan request below uses
			// that name.
			saveImage(bitmapdata);

			// Asks the media scanner to add the saved picture so that it shows up in galleries.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(
					Environment.getExternalStorageDirectory() + "/DCIM/GhostCam", file_name))));

		}
		catch (Exception e) {
			showToast("Failed to Combine Images");
			e.printStackTrace();
		}
	}

	/**
	 * Names the picture with the current time in milliseconds plus ".jpg", preceded by the
	 * "inputname" preference when "fileprefix" is on.
	 */
	void saveImage(byte[] bitmapdata) {
		String fileName;
		String userName = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("inputname", "");
		try {
			String path = Environment.getExternalStorageDirectory().toString();
			// Create a new folder if one does not exist
			File filePath = new File(path + "/DCIM/GhostCam");
			// The DCIM subfolder is created only when it is missing, and mkdir creates only that
			// last folder.
			if (!filePath.exists()) {
				filePath.mkdir();
			}
			// Create a name for possible Image
			fileName = "";
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("fileprefix", false)) {
				fileName = userName + String.valueOf(System.currentTimeMillis())
						+ ".jpg";
			}
			else {
				fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";

			}
			File output = new File(filePath, fileName);
			// The name is recorded before the write, so file_name holds it even if writing fails.
			file_name = fileName;
			Uri uriSavedImage;
			// With the "defaultpath" preference on, an empty MediaStore image entry is inserted
			// and the bytes are written to its Uri; otherwise they go to the file in the DCIM
			// subfolder.
			if (PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("defaultpath", false)) {
				uriSavedImage = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

			}
			else {
				uriSavedImage = Uri.fromFile(output);

			}
			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
			// success is set only after the stream was written and closed without an exception;
			// onPostExecute reads it.
			success = true;

		}
		catch (FileNotFoundException e) {
			showToast("File Not Found");
			e.printStackTrace();
		}
		catch (Exception e) {
			showToast("Failed to save Image");
			e.printStackTrace();
		}
	}

	public int getScreenWidth() {
		return width;
	}

	public int getScreenHeight() {
		return height;
	}

	// ===================this function is used for Loading frame
	// bitmap===============
	private void loadFrame(byte[] data) {
		// The frame bytes are decoded, their pixels copied into a new ARGB_8888 bitmap, the
		// decoded bitmap and the old frame recycled, and the copy shown in frameview. The pixel
		// array holds width times height ints, so 720x1255 takes 903,600 ints, about 3.6 MB.
		BitmapFactory.Options options = null;
		Bitmap bitmap = null;
		try {
			options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
					options);
			if (bitmap == null) {
				Toast.makeText(FrameMode.this,
						"Failed to change Frame to ID", Toast.LENGTH_SHORT)
						.show();
			}
			else {
				int i = bitmap.getWidth();
				int j = bitmap.getHeight();
				int[] pixels = new int[i * j];
				bitmap.getPixels(pixels, 0, i, 0, 0, i, j);
				recycle(bitmap);

				recycle(frame_bitmapOrg);
				frame_bitmapOrg = Bitmap.createBitmap(i, j,
						Bitmap.Config.ARGB_8888);
				frame_bitmapOrg.setPixels(pixels, 0, i, 0, 0, i, j);
				frameview.setImageBitmap(frame_bitmapOrg);
				frameview.invalidate();
			}
		}
		catch (Exception e) {
			Toast.makeText(
					FrameMode.this,
					"Failed to change Frame to ID "
							+ e.getMessage(),
					Toast.LENGTH_SHORT).show();
			// On failure the decoded bitmap is freed if it still exists, and the frame already
			// shown stays in place.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	// Toast
	private void showToast(final String str) {
		// Every failure message goes through here; it only shows the message, so the screen stays
		// usable after a reported error. The save task reports errors from its worker thread; the
		// toast goes to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(FrameMode.this, str, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Skips null and already recycled bitmaps, so it can be called on any field more than once;
	 * each recycle is followed by a request for garbage collection.
	 */
	private void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Recycles bitmaps, releases the camera the switch button opened (the preview releases its
	 * own) and drops references.
	 */
	private void clearAll() {
		if (this.frame_bitmapOrg != null && !this.frame_bitmapOrg.isRecycled()) {
			this.frame_bitmapOrg.recycle();
		}
		if (this.tempBitmap != null && !this.tempBitmap.isRecycled()) {
			this.tempBitmap.recycle();
		}
		if (this.frame_overlay != null && !this.frame_overlay.isRecycled()) {
			this.frame_overlay.recycle();
		}
		if (this.overlay != null && !this.overlay.isRecycled()) {
			this.overlay.recycle();
		}
		this.frameview = null;
		this.tempBitmap = null;
		this.frame_bitmapOrg = null;
		this.overlay = null;
		this.frame_overlay = null;
		this.controlInflater = null;
		this.cameraPreview = null;
		this.selectedAdapter = null;
		this.listview = null;
		this.mContext = null;
		this.dialog_frame = null;
		this.previewExtras = null;
		if (this.cam != null) {
			this.cam.release();
		}
		this.cam = null;
		this.image_id = null;
		this.effect_id = null;
		this.color_effect_id = null;
		this.antibanding_id = null;
		this.iso_str = null;
		this._isos = null;
		this.intent = null;
		this.res_width = null;
		this.res_height = null;
		this.width_res = 0;
		this.height_res = 0;
		this.res_id = null;
		this.dialog_res = null;
		this.dialog_effect_selection = null;
		this.dialog_color_effect = null;
		this.dialog_antibanding = null;
		this.stkn = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * clearAll runs before the framework's destroy handling; exceptions are only printed.
	 */
	@Override protected void onDestroy() {
		try {
			clearAll();
			super.onDestroy();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ================AsyncTask for background Saving=========
	class ImageSave extends AsyncTask {

		/**
		 * The progress dialog is shown before the worker thread starts and is dismissed in
		 * onPostExecute.
		 */
		@Override protected void onPreExecute() {
			super.onPreExecute();
			prog.show();
			// The frame view is read here, on the UI thread, and saving() works on the copy. The
			// drawing cache must be enabled before getDrawingCache returns the rendered view.
			frameview.setDrawingCacheEnabled(true);
			// The copy is independent of the drawing cache, so the cache can be disabled right
			// away while saving() still uses the copy.
			frame_overlay = frameview.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
			frameview.setDrawingCacheEnabled(false);
		}

		/**
		 * saving() must finish before combineImages(), which reads the two files that saving()
		 * wrote.
		 */
		@Override protected Object doInBackground(Object... params) {
			saving();
			combineImages();
			return null;
		}

		/**
		 * Runs on the UI thread after the save. It shows a toast based on success, passes the file
		 * name and the "frameMode" tag to ImagePreview, and finishes this activity, whether or not
		 * the save succeeded.
		 */
		@Override protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			prog.dismiss();

			if (success) {
				Toast.makeText(getApplicationContext(),
						"Image saved with success", Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getApplicationContext(),
						"Error during image saving", Toast.LENGTH_SHORT).show();
			}
			previewExtras.putString("name", file_name);
			previewExtras.putString("mode", "frameMode");
			intent = new Intent(FrameMode.this, ImagePreview.class);
			intent.putExtras(previewExtras);
			finish();
			startActivity(intent);
		}

	}
}
