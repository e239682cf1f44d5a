/*
 * Runs a camera screen that lays a see-through ghost picture over the live preview and, on
 * capture, saves the photo, the ghost and a blank frame as three temporary files, then merges them
 * into one JPEG. onCreate builds the preview, stacks the control layout on top of it and wires the
 * shutter button. Every control acts on cam once the front/back switch has opened a camera, and on
 * the preview's own camera before that. A capture goes from the JPEG callback, which decodes and
 * sizes the bitmaps, into an AsyncTask that runs saving() and then combineImages(), and ends by
 * opening the image preview screen with the saved file name. Bitmaps are kept in fields, recycled
 * before they are reused, and recycled again in onDestroy.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class AutomaticMode extends Activity {

	private static final String TAG = "AutoMode";
	/**
	 * Surface view built once in addCameraView; its camera is used whenever cam is null.
	 */
	private CameraPreview cameraPreview = null;
	private LayoutInflater controlInflater = null;
	/**
	 * ImageView in the inflated layout that holds the ghost; its drawing cache becomes the overlay
	 * layer of a capture.
	 */
	private ImageView view = null;
	private Context mContext = this;
	private Dialog dialog_effect = null;
	/**
	 * Ghost picture shown in view, as the ARGB_8888 copy made by loadCustomGhost.
	 */
	private Bitmap bitmapOrg = null;
	private Bitmap frame_bitmapOrg = null;
	/**
	 * Decoded capture; it is replaced by mirrored or scaled copies before saving() writes it as
	 * background.jpg.
	 */
	private Bitmap tempBitmap = null;
	/**
	 * Ghost layer taken from the view's drawing cache at capture time and scaled to the capture
	 * size.
	 */
	private Bitmap overlay = null;
	private Bitmap frame_overlay = null;
	/**
	 * True means the next flash press turns the flash on; flashOn and flashOff flip it.
	 */
	private boolean flash_flag = true;
	/**
	 * True while the front camera is selected; it decides which way the switch goes and whether a
	 * capture is mirrored.
	 */
	private boolean camera_flag = false;
	/**
	 * Set only by saveImage once the final JPEG is written; onPostExecute picks its toast from it.
	 */
	private boolean success = false;
	/**
	 * Ghost placement preference read at capture time and matched in combineImages to choose x and
	 * y.
	 */
	private String ghostLocation = null;
	/**
	 * Name of the last final image; it is sent to the preview screen and used for the media scan.
	 */
	private String file_name = null;
	/**
	 * Camera opened by the front/back switch; null until the first switch, and while it is null
	 * every control falls back to cameraPreview.getCamera().
	 */
	private Camera cam = null;
	/**
	 * iso_str holds the values read on each ISO press and is indexed by counter; _isos is read
	 * once and only shows whether any ISO value exists.
	 */
	private List<String> iso_str = null;
	private List<String> _isos = null;
	/**
	 * Index into iso_str of the last ISO value applied; it starts at 0, so the first press applies
	 * index 1.
	 */
	private int counter = 0;
	private String res_width = null;
	private String res_height = null;
	private int width_res = 0;
	private int height_res = 0;
	/**
	 * Zoom step kept across presses, between 0 and the camera's max zoom; it is not read back from
	 * the camera.
	 */
	private double currentZoomLevel = 0;
	private int opacity_level = 255; // alpha - opaque
	private String opacitySelection = null;
	private List<String> res_id = null;
	private StringTokenizer stkn = null;
	private Dialog dialog_res = null;
	private Dialog dialog_effect_selection = null;
	private Dialog dialog_color_effect = null;
	private Dialog dialog_antibanding = null;
	private Bundle previewExtras = null;
	private Intent intent = null;
	private ProgressDialog prog = null;
	private ListView listview = null;
	private List<String> effect_id = null;
	private List<String> color_effect_id = null;
	private List<String> antibanding_id = null;
	/**
	 * Drawable id of the ghost to load, taken from preferences or ghost44.
	 */
	private int ghost = 0;
	/**
	 * Top-left offset, in background pixels, at which combineImages draws the ghost.
	 */
	private int x = 0;
	private int y = 0;
	/**
	 * Gate for the shutter button; cleared on the first press.
	 */
	private boolean snapshot = true;
	/**
	 * Shared by the resolution button and applyResolution, which writes the chosen size into this
	 * same object; the white balance button also overwrites it.
	 */
	private Camera.Parameters parameters;
	private Camera.Parameters parameters_effects;
	private Camera.Parameters parameters_antibanding;
	int width;
	int height;
	private ImageButton buttonTakePicture;
	private ImageButton effects;
	private ImageButton iso;
	private Button resolution;
	private ArrayAdapter<String> adapter =null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before addCameraView sets any content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialization
		flash_flag = true;
		camera_flag = false;
		iso_str = new ArrayList<String>();
		previewExtras = new Bundle();
		try {
			// Built before any capture so ImageSave can show it while the files are written.
			prog = new ProgressDialog(this);
			prog.setMessage("Saving...");
			prog.setIndeterminate(true);
			prog.setCancelable(false);

			// Order matters: the preview has to be the content view before automaticMode adds the
			// control layer over it, and take_save_picture looks up the shutter button inside that
			// layer, so it comes last.
			addCameraView();
			automaticMode();
			take_save_picture();
		} catch (Exception e) {
			showToast("Failed in loading Automatic Mode");
		}

	}

	public boolean getCameraFlag() {
		return camera_flag;
	}

	public void addCameraView() {
		// get Camera

		try {
			// The "autoMode" tag is passed to CameraPreview; if construction fails, cameraPreview
			// stays null and only a toast is shown.
			cameraPreview = new CameraPreview(this, "autoMode");
			setContentView(cameraPreview);
		} catch (Exception e) {
			showToast("Failed to get Camera");
			e.printStackTrace();
		}

	}

	@SuppressWarnings("deprecation")
	private void loadCustomGhost(int resId) {
		// Frees the previous ghost first, so a reload does not keep two copies in memory.
		recycle(bitmapOrg);
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
			// A missing or undecodable resource falls back to ghost44; the resId check ends the
			// recursion if ghost44 itself fails.
			if (bitmap == null) {
				Toast.makeText(this, "Failed to change ghost to ID:" + resId,
						Toast.LENGTH_SHORT).show();
				if (resId != R.drawable.ghost44)
					loadCustomGhost(R.drawable.ghost44);
				
			} else {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Copying the pixels into a new ARGB_8888 bitmap gives the ghost an alpha channel
				// whatever config decodeResource chose; a 200x300 image needs a 60000-int buffer.
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				recycle(bitmap);
				bitmapOrg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmapOrg.setPixels(pixels, 0, width, 0, 0, width, height);
				view.setImageBitmap(bitmapOrg);
				// The ghost is not drawn on screen; its pixels are read through the view's drawing
				// cache when a picture is taken.
				view.setVisibility(View.INVISIBLE);
				view.setAlpha(opacity_level);
				view.invalidate();
			}
		} catch (Exception e) {
			Toast.makeText(this,
					"Failed to change ghost to ID:" + resId + " . " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
			if (resId != R.drawable.ghost44)
				loadCustomGhost(R.drawable.ghost44);
		}
	}

	public void automaticMode() {
		try {
			controlInflater = LayoutInflater.from(getBaseContext());
			// The inflated controls are added on top of the preview with addContentView instead of
			// replacing it.
			View viewControl = controlInflater.inflate(R.layout.automatic, null);
			ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addContentView(viewControl, layoutParamsControl);
		} catch (Exception e) {
			showToast("Failed to Load XML");
			e.printStackTrace();
		}
		// The preference names a transparency percent, and opacity_level is 255 times the
		// remaining share, truncated: "30 selected" gives 255 x 0.7 = 178.5, so 178. The default
		// string "20 % selected" matches no branch, so it gets 51, the same as "80 selected".
		opacitySelection = PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this)
				.getString("opacity", "20 % selected");
		
		// Setting Alpha
		if (opacitySelection.equals("20 selected")) {
			opacity_level = 204;
		} else if (opacitySelection.equals("30 selected")) {
			opacity_level = 178;
		} else if (opacitySelection.equals("40 selected")) {
			opacity_level = 153;
		} else if (opacitySelection.equals("50 selected")) {
			opacity_level = 127;
		} else if (opacitySelection.equals("60 selected")) {
			opacity_level = 102;
		} else if (opacitySelection.equals("70 selected")) {
			opacity_level = 76;
		} else if (opacitySelection.equals("80 selected")) {
			opacity_level = 51;
		} else if (opacitySelection.equals("90 selected")) {
			opacity_level = 25;
		} else {
			opacity_level = 51;
		}
		// To Load Default Ghost
		if (PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this).getBoolean(
				"autoghost", false)) {
			ghost = PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this).getInt(
					"autoghosts", R.drawable.ghost44);
		} else {
			ghost = R.drawable.ghost44;
		}
		try {

			// view has to be found before loadCustomGhost, which puts the ghost into it.
			view = (ImageView) findViewById(R.id.auto_imageView);

			loadCustomGhost(ghost);

		} catch (Exception e) {
			showToast("Failed to Load Image in ImageView");
			e.printStackTrace();
		}
		// Flash ON and OFF
		final ImageButton flash = (ImageButton) findViewById(R.id.auto_flash);

		flash.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// flash_flag alternates between the two calls; flashOff is reached when
					// flashOn has set it to false.
					if (flash_flag) {
						flashOn();
					} else if (!flash_flag) {
						flashOff();
					}
				} catch (Exception e) {
					showToast("Flash not Supported");
				}
			}
		});
		// The button is hidden by default and shown only when the device reports a camera flash.
		flash.setEnabled(false);
		flash.setVisibility(View.INVISIBLE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flash.setEnabled(true);
			flash.setVisibility(View.VISIBLE);
		} else {
			System.out.println("System has no Flash");
		}

		effects = (ImageButton) findViewById(R.id.auto_effects);

		effects.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					EffectSelection();
				} catch (Exception e) {
					showToast("Failed to load Effects");
					e.printStackTrace();
				}

			}

		});
		resolution = (Button) findViewById(R.id.auto_text);
		resolution.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					// Sizes come from cam after a switch, otherwise from the preview's parameters;
					// applyResolution reuses this parameters object.
					if (cam != null) {
						parameters = cam.getParameters();
					} else {
						parameters = cameraPreview.getParameters();
					}

					res_id = new ArrayList<String>();
					List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
					for (int i = 0; i <= sizes.size() - 1; i++) {
						int height = sizes.get(i).height;
						int width = sizes.get(i).width;
						// Keeps sizes up to 1920000 pixels: 1600x1200 is exactly 1920000 and is
						// listed, while 2048x1536 (3145728) is not. Entries take the "WxH" form
						// with a capital X, which applyResolution splits on.
						if ((width * height) <= 1920000) {
							// only list resolutions up to 1920000 pixels
							res_id.add(sizes.get(i).width + "X" + sizes.get(i).height);
							
						}
					}
					resolutionPicker();
				} catch (Exception e) {
					showToast("Resolution not Supported");
				}

			}

		});
		// Only the label is set here; the camera's picture size changes only when a size is picked
		// in resolutionPicker.
		resolution.setText("1600X1200");

		final ImageButton zoomin = (ImageButton) findViewById(R.id.auto_zoomin);
		zoomin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zoom acts on the open camera: cam after a switch, else the preview's own camera. Its
				// buttons are hidden while the front camera is in use.
				Camera.Parameters p = (cam != null ? cam : cameraPreview.getCamera()).getParameters();
				// Zoom acts on the same camera that parameters were read from and is written back
				// to it below.
				int maxZoom = p.getMaxZoom();

				try {
					double maxZoomLevel = maxZoom;
					if (p.isZoomSupported()) {
						// Each press adds a tenth of maxZoom, rounds up and clamps at maxZoom:
						// with maxZoom 25 the levels go 0, 3, 6 (5.5 rounds up) and so on up to
						// 25. At the maximum the level stays the same, but the parameters are
						// still reapplied and the preview restarted.
						if (currentZoomLevel < maxZoomLevel) {
							currentZoomLevel = currentZoomLevel + (maxZoomLevel / 10);
							currentZoomLevel = Math.ceil(currentZoomLevel);

							if (currentZoomLevel > maxZoomLevel) {
								currentZoomLevel = maxZoomLevel;
								p.setZoom((int) currentZoomLevel);
							} else

							{
								p.setZoom((int) currentZoomLevel);
							}

						}
						(cam != null ? cam : cameraPreview.getCamera()).setParameters(p);
						// The preview display is set again and the preview restarted after
						// setParameters so the new zoom shows.
						try {
							(cam != null ? cam : cameraPreview.getCamera()).setPreviewDisplay(cameraPreview.getHolder());
						} catch (Exception e) {
							showToast("Failed to start preview");
						}
						(cam != null ? cam : cameraPreview.getCamera()).startPreview();
					} else {
						Toast.makeText(AutomaticMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					showToast("Cannot Zoom in the camera");
				}

			}
		});

		final ImageButton zoomout = (ImageButton) findViewById(R.id.auto_zoomout);

		zoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Camera.Parameters p = (cam != null ? cam : cameraPreview.getCamera()).getParameters();
					double maxZoom = p.getMaxZoom();
					if (p.isZoomSupported()) {
						// Each press subtracts a tenth of maxZoom, rounds down and clamps at 0:
						// from 6 with maxZoom 25, 6 - 2.5 = 3.5 becomes 3.
						if (currentZoomLevel > 0) {
							currentZoomLevel = currentZoomLevel - (maxZoom / 10);
							currentZoomLevel = Math.floor(currentZoomLevel);
							if (currentZoomLevel < 0) {
								currentZoomLevel = 0;
								p.setZoom((int) currentZoomLevel);
							} else {
								p.setZoom((int) currentZoomLevel);
							}
						}
						(cam != null ? cam : cameraPreview.getCamera()).setParameters(p);
						try {
							(cam != null ? cam : cameraPreview.getCamera()).setPreviewDisplay(cameraPreview.getHolder());
						} catch (Exception e) {
							showToast("Failed to start preview");
						}
						(cam != null ? cam : cameraPreview.getCamera()).startPreview();
					} else {
						Toast.makeText(AutomaticMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					showToast("Cannot Zoom out the camera");
				}

			}

		});

		iso = (ImageButton) findViewById(R.id.auto_iso);

		iso.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Camera.Parameters p = (cam != null ? cam : cameraPreview.getCamera()).getParameters();
					// The flattened parameters form one "key=value;" string, which
					// extractStringParam searches for "iso-values".
					String str = p.flatten();

					// _isos is filled on the first press only and serves just to test whether the
					// camera lists any ISO value.
					if (_isos == null) {
						_isos = new ArrayList<String>();

						extractStringParam(str, "iso-values", _isos);

					}
					if (_isos.size() > 0) {
						// iso_str is appended to on every press and is not cleared. With
						// "auto,100,200" the first press holds 3 values and counter 1 picks "100",
						// the second holds 6 and counter 2 picks "200", and the third picks index
						// 3, "auto" again. counter wraps to 0 once it reaches the list size.
						extractStringParam(str, "iso-values", iso_str);
						counter = counter + 1;
						if (counter >= iso_str.size())
							counter = 0;
						setISO(iso_str.get(counter));

					} else {
						Toast.makeText(AutomaticMode.this, "ISO Not Supported", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {

					showToast("Failed to load ISO");
					e.printStackTrace();
				}
			}
		});

		final ImageButton frontCam = (ImageButton) findViewById(R.id.auto_frontCam);
		frontCam.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				try {
					// The open camera has to be released before another is opened: cam if a switch
					// has happened, otherwise the preview's camera.
					if (!camera_flag) {
						
						if (cam != null) {
							
							cam.stopPreview();
							cam.setPreviewCallback(null);
							cam.release();
							cam = null;

							// Clearing the preview flag stops openFrontFacingCamera from calling
							// stopPreview on the camera that was just released.
							cameraPreview.setPreviewFlag(false);
						} else {
							
							cameraPreview.getCamera().stopPreview();
							cameraPreview.getCamera().setPreviewCallback(null);
							cameraPreview.getCamera().release();
							cameraPreview.setPreviewFlag(false);
						}

						/* Hiding controls not used with the front Camera */
						flash.setEnabled(false);
						flash.setVisibility(View.INVISIBLE);
						zoomin.setEnabled(false);
						zoomin.setVisibility(View.INVISIBLE);
						zoomout.setEnabled(false);
						zoomout.setVisibility(View.INVISIBLE);
						iso.setEnabled(false);
						iso.setVisibility(View.INVISIBLE);
						effects.setEnabled(false);
						effects.setVisibility(View.INVISIBLE);
						resolution.setEnabled(false);
						resolution.setVisibility(View.INVISIBLE);

						// camera_flag changes only after the open call returns, so an exception
						// before this point leaves the flag as it was.
						cam = openFrontFacingCamera();
						camera_flag = true;
					} else {
						
						if (cam != null) {
							cam.stopPreview();
							cam.setPreviewCallback(null);
							cam.release();
							cam = null;

							cameraPreview.setPreviewFlag(false);
						} else {
							// Before any switch the preview's camera is the one running, so it is
							// the one released.
							cameraPreview.getCamera().stopPreview();
							cameraPreview.getCamera().setPreviewCallback(null);
							cameraPreview.getCamera().release();
							cameraPreview.setPreviewFlag(false);
						}
						// For enabling Back Camera Things
						flash.setEnabled(true);
						flash.setVisibility(View.VISIBLE);
						zoomin.setEnabled(true);
						zoomin.setVisibility(View.VISIBLE);
						zoomout.setEnabled(true);
						zoomout.setVisibility(View.VISIBLE);
						iso.setEnabled(true);
						iso.setVisibility(View.VISIBLE);
						effects.setEnabled(true);
						effects.setVisibility(View.VISIBLE);
						resolution.setEnabled(true);
						resolution.setVisibility(View.VISIBLE);
						// Going back to the back camera restores every control that the front
						// branch hid.
						cam = openBackFacingCamera();
						camera_flag = false;
					}
				} catch (Exception e1) {
					showToast("Failed to open Camera");
				}
			}
		});
		
		// The switch is shown only when the device reports both a front camera and a back camera;
		// every other case keeps it hidden.
		frontCam.setEnabled(false);
		frontCam.setVisibility(View.INVISIBLE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			frontCam.setEnabled(true);
			frontCam.setVisibility(View.VISIBLE);
		} else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			frontCam.setEnabled(false);
			frontCam.setVisibility(View.INVISIBLE);
		} else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			frontCam.setEnabled(false);
			frontCam.setVisibility(View.INVISIBLE);
		} else {
			System.out.println("System has no Front Camera");
		}
	}

	public void EffectSelection() {
		// Each press builds a new dialog whose three buttons read the supported lists from the
		// preview's parameters and open a list picker.
		dialog_effect_selection = new Dialog(mContext);
		dialog_effect_selection.setContentView(R.layout.effect_dialog);
		dialog_effect_selection.setTitle("Select Effects");

		Button white_balance = (Button) dialog_effect_selection.findViewById(R.id.whitebal);

		white_balance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					parameters = cameraPreview.getParameters();
					effect_id = new ArrayList<String>();

					// The supported list replaces the empty list created just above, and
					// EffectsPicker shows it.
					effect_id = parameters.getSupportedWhiteBalance();

					EffectsPicker();
				} catch (Exception e) {
					showToast("Failed to load Effects");
					e.printStackTrace();
				}

			}

		});

		// Color Effects

		Button color_effects = (Button) dialog_effect_selection.findViewById(R.id.color);

		color_effects.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					parameters_effects = cameraPreview.getParameters();
					color_effect_id = new ArrayList<String>();

					// Color effects are listed from the preview's parameters, then shown by
					// colorEffectsPicker.
					color_effect_id = parameters_effects.getSupportedColorEffects();
					colorEffectsPicker();

				} catch (Exception e) {
					showToast("Failed to load Color Effects");
					e.printStackTrace();
				}

			}

		});

		// Anti Banding

		Button anti_banding = (Button) dialog_effect_selection.findViewById(R.id.antibanding);
		anti_banding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					parameters_antibanding = cameraPreview.getParameters();
					antibanding_id = new ArrayList<String>();
					// Antibanding values are listed from the preview's parameters, then shown by
					// antiBandingPicker.
					antibanding_id = parameters_antibanding.getSupportedAntibanding();
					antiBandingPicker();
				} catch (Exception e) {
					showToast("Failed to load Antibanding");
					e.printStackTrace();
				}

			}
		});

		Button cancel = (Button) dialog_effect_selection.findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes the selection dialog; camera settings stay as they are.
				dialog_effect_selection.dismiss();
			}
		});

		dialog_effect_selection.show();

	}

	public void colorEffectsPicker() {
		try {

			dialog_color_effect = new Dialog(mContext);
			dialog_color_effect.setContentView(R.layout.activity_ghost_choice);

			dialog_color_effect.setTitle("Select Color Effects");
			this.listview = (ListView) this.dialog_color_effect.findViewById(R.id.ghostList);
			// The listview and adapter fields are shared by all four pickers, and each picker
			// overwrites them.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, color_effect_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

					// The chosen entry is lowercased before it is applied, then the list is
					// cleared and nulled, so the next open rebuilds it from the camera.
					ApplyColorEffects(color_effect_id.get(position).toLowerCase());
					color_effect_id.clear();
					color_effect_id = null;
					dialog_color_effect.dismiss();
				}
			});
			dialog_color_effect.show();
		} catch (Exception e) {
			showToast("Error while loading Color Effects");
			e.printStackTrace();
		}
	}

	public void antiBandingPicker() {
		try {
			dialog_antibanding = new Dialog(mContext);
			dialog_antibanding.setContentView(R.layout.activity_ghost_choice);

			dialog_antibanding.setTitle("Select AntiBanding");
			this.listview = (ListView) this.dialog_antibanding.findViewById(R.id.ghostList);

			// Shows the antibanding values read by the button in EffectSelection.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, antibanding_id);
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

					// The value is lowercased and applied, and the list is then dropped, as in the
					// other pickers.
					ApplyAntibanding(antibanding_id.get(position).toLowerCase());
					antibanding_id.clear();
					antibanding_id = null;
					dialog_antibanding.dismiss();
				}
			});

			dialog_antibanding.show();
		} catch (Exception e) {
			showToast("Error while loading Antibanding");
			e.printStackTrace();
		}
	}

	public void ApplyColorEffects(String color) {
		try {
			// Reads and writes the same camera: cam after a switch, otherwise the preview's
			// camera.
			Camera.Parameters params = null;
			if (cam != null)// if a camera was opened by switching
			{
				params = cam.getParameters();
			}

			else
				params = cameraPreview.getParameters();

			// The lowercased list entry is passed to setColorEffect unchanged.
			params.setColorEffect(color);
			if (cam != null)// if a camera was opened by switching
				cam.setParameters(params);
			else
				cameraPreview.getCamera().setParameters(params);

		} catch (Exception e) {
			showToast("Error while Applying Effect");
			e.printStackTrace();
		}

	}

	public void ApplyAntibanding(String anti) {
		try {
			Camera.Parameters params = null;
			if (cam != null)// if a camera was opened by switching
			{
				params = cam.getParameters();
			}

			else
				params = cameraPreview.getParameters();

			// The lowercased list entry is passed to setAntibanding unchanged.
			params.setAntibanding(anti);
			if (cam != null)// if a camera was opened by switching
				cam.setParameters(params);
			else
				cameraPreview.getCamera().setParameters(params);

		} catch (Exception e) {
			showToast("Error while Applying Antibanding");
			e.printStackTrace();
		}

	}

	// Splits the comma separated value of "key=..." in the flattened parameters into result
	private void extractStringParam(String text, String key,
			List<String> result) {
		try {
			// Finds the first occurrence of key anywhere in text, takes what follows the next "=",
			// cuts at the next ";" and splits on commas. "iso-values=auto,100,200;x=1" adds
			// "auto", "100" and "200". Without the key nothing is added, and the list is only
			// appended to.
			int start = text.indexOf(key);
			String s2;
			if (start != -1) {
				s2 = text.substring(start);
				int start3 = s2.indexOf("=");
				s2 = s2.substring(start3 + 1);

				int end = s2.indexOf(";");
				if (end != -1)
					s2 = s2.substring(0, end);

				for (;;) {
					start3 = s2.indexOf(",");
					if (start3 != -1) {

						result.add(s2.substring(0, start3));
						s2 = s2.substring(start3 + 1);

					} else {
						result.add(s2);
						break;
					}
				}
			}
		} catch (Exception e) {
			showToast("Error while getting String parameters");
			e.printStackTrace();
		}
	}

	private void setISO(final String newISO) {
		try {
			// Loops without pause until cameraPreview reports a camera.
			while (cameraPreview.getCamera() == null) {
				/* do nothing */
			}
			Camera.Parameters p = (cam != null ? cam : cameraPreview.getCamera()).getParameters();
			if (p != null) {
				// "iso" is set as a raw key on the camera that is in use; the toast shows the
				// value that was sent.
				p.set("iso", newISO);
				(cam != null ? cam : cameraPreview.getCamera()).setParameters(p);
				Toast.makeText(this, newISO, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			showToast("Failed to set ISO");
			e.printStackTrace();
		}
	}

	public void EffectsPicker() {
		try {
			dialog_effect = new Dialog(mContext);
			dialog_effect.setContentView(R.layout.activity_ghost_choice);

			dialog_effect.setTitle("Select Effect");
			this.listview = (ListView) this.dialog_effect.findViewById(R.id.ghostList);

			// Shows the white balance values read by the button in EffectSelection.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, effect_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

					// The entry is lowercased and applied through Applyeffects, then the list is
					// dropped so it is read again next time.
					Applyeffects(effect_id.get(position).toLowerCase());
					effect_id.clear();
					effect_id = null;
					dialog_effect.dismiss();
				}
			});

			dialog_effect.show();
		} catch (Exception e) {
			showToast("Failed to load Effects");
		}
	}

	public void resolutionPicker() {
		try {
			dialog_res = new Dialog(mContext);
			dialog_res.setContentView(R.layout.activity_ghost_choice);
			dialog_res.setTitle("Select Resolution");
			this.listview = (ListView) this.dialog_res.findViewById(R.id.ghostList);
			// Lists the sizes that passed the pixel limit in the resolution button.
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, res_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Applies the picked "WxH" entry, then clears the list; the next button press
					// rebuilds it from the camera.
					applyResolution(res_id.get(position));
					res_id.clear();
					res_id = null;
					dialog_res.dismiss();
				}
			});

			dialog_res.show();
		} catch (Exception e) {
			showToast("Failed to load Resolution");
		}
	}

	private void applyResolution(String resol) {
		// Splits on the capital X: "1600X1200" gives 1600 and 1200. The loop takes two tokens per
		// pass, so for entries built by the resolution button it runs once.
		stkn = new StringTokenizer(resol, "X");
		while (stkn.hasMoreTokens()) {
			res_width = stkn.nextToken();
			
			res_height = stkn.nextToken();
			
		}
		width_res = Integer.parseInt(res_width);
		height_res = Integer.parseInt(res_height);
		// The label shows the parsed numbers, so it matches the size sent to the camera.
		resolution.setText(width_res + "X" + height_res);
		
		// parameters holds the Parameters read when the resolution list was built. The new size is
		// applied to the open camera: cam after a switch, else the preview's own camera.
		parameters.setPictureSize(width_res, height_res);

		(cam != null ? cam : cameraPreview.getCamera()).setParameters(parameters);
		// The preview is restarted after the new picture size is set; a failure here is only
		// logged.
		try {
			(cam != null ? cam : cameraPreview.getCamera()).startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// For turning on Flash
	public void flashOn() {
		// flash_flag flips to false only when a flash exists, so a device without one stays on the
		// flashOn path.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

			// Uses cam after a switch, otherwise the preview's camera, then restarts the preview
			// with the new mode.
			if (cam != null) {
				
				Toast.makeText(getApplicationContext(), "Flash is On", Toast.LENGTH_SHORT).show();
				Camera.Parameters params = cam.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				cam.setParameters(params);
				cam.startPreview();
			} else {
				
				Toast.makeText(getApplicationContext(), "Flash is On", Toast.LENGTH_SHORT).show();
				Camera.Parameters params = cameraPreview.getCamera().getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				cameraPreview.getCamera().setParameters(params);
				cameraPreview.getCamera().startPreview();
			}

			flash_flag = false;
		} else {
			Toast.makeText(getApplicationContext(), "System has no Flash", Toast.LENGTH_SHORT).show();

		}
	}

	public void flashOff() {
		// Same camera choice as flashOn; flash_flag goes back to true so the next press turns the
		// flash on.
		if (cam != null) {
			
			Toast.makeText(getApplicationContext(), "Flash is Off", Toast.LENGTH_SHORT).show();
			Camera.Parameters params = cam.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			cam.setParameters(params);
			cam.startPreview();
		} else {
			
			Toast.makeText(getApplicationContext(), "Flash is Off ", Toast.LENGTH_SHORT).show();
			Camera.Parameters params = cameraPreview.getCamera().getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			cameraPreview.getCamera().setParameters(params);
		}

		flash_flag = true;
	}

	// Method to open Front Camera
	@SuppressLint("NewApi")
	private Camera openFrontFacingCamera() {

		// Starts from the preview's camera as the value returned when no front camera is found.
		// Every front-facing index is opened in turn, so the last one opened is returned.
		Camera cam = cameraPreview.getCamera();

		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					cam = Camera.open(camIdx);
					try {

						// The new camera draws on the preview's surface; the preview's own camera
						// is stopped only if its flag says it is running.
						cam.setPreviewDisplay(cameraPreview.getHolder());
						if (cameraPreview.getPreviewFlag()) {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.setPreviewFlag(false);
						}

					} catch (IOException e) {
						showToast("Failed to get Camera");
						e.printStackTrace();
					}
					try {
						cam.startPreview();
						// The flag records that a preview is running, so a later switch knows to
						// stop it.
						cameraPreview.setPreviewFlag(true);
					} catch (Exception e) {
						showToast("Failed to start Camera preview");
						e.printStackTrace();
					}
				} catch (RuntimeException e) {
					showToast("Camera failed to open");
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}

	public Camera getCam() {
		return cam;

	}

	// Method to open Back Camera
	@SuppressLint("NewApi")
	private Camera openBackFacingCamera() {
		// Same loop as openFrontFacingCamera but for back-facing cameras; the preview's camera is
		// returned if none is found.
		Camera cam = cameraPreview.getCamera();
		int cameraCount = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		cameraCount = Camera.getNumberOfCameras();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					cam = Camera.open(camIdx);

					try {

						// The reopened back camera takes over the preview's surface.
						cam.setPreviewDisplay(cameraPreview.getHolder());
						if (cameraPreview.getPreviewFlag()) {
							cameraPreview.getCamera().stopPreview();
							cameraPreview.setPreviewFlag(false);
						}

					} catch (IOException e) {
						showToast("Failed to get camera");
						e.printStackTrace();
					}
					try {
						cam.startPreview();
						cameraPreview.setPreviewFlag(true);
					} catch (Exception e) {
						showToast("Failed to start preview");
						e.printStackTrace();
					}
				} catch (RuntimeException e) {
					showToast("Camera failed to open");
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}

	public void Applyeffects(String effect) {
		try {
			Camera.Parameters params = null;
			if (cam != null)// if a camera was opened by switching
			{
				params = cam.getParameters();
			}

			else
				params = cameraPreview.getParameters();

			// The lowercased list entry is passed to setWhiteBalance on the camera in use.
			params.setWhiteBalance(effect);
			if (cam != null)// if a camera was opened by switching
				cam.setParameters(params);
			else
				cameraPreview.getCamera().setParameters(params);

		} catch (Exception e) {
			showToast("Error while Applying Effect");
			e.printStackTrace();
		}

	}

	public void take_save_picture() {

		// To Get Boolean Value from preference
		final boolean autofocus = PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this)
				.getBoolean("autofocus", false);

		// Click Button To Take and save Photo
		buttonTakePicture = (ImageButton) findViewById(R.id.auto_save);
		// The autofocus preference is read once, when this listener is built, not on each press.
		buttonTakePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the first press takes a picture: snapshot is not set back to true here, and
				// the save task finishes the activity.
				if (snapshot) {
					snapshot = false;
					if (cam != null) {
						if (autofocus) {

							cam.autoFocus(new Camera.AutoFocusCallback() {

								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									// The picture is taken whether focusing succeeded or not;
									// autofocus only delays the shot until focusing ends.
									if (success) {
										if (cam != null)
											cam.takePicture(myShutterCallback, myPictureCallback_RAW,
													myPictureCallback_JPG);
										else
											cameraPreview.getCamera().takePicture(myShutterCallback,
													myPictureCallback_RAW, myPictureCallback_JPG);
									} else {
										if (cam != null)
											cam.takePicture(myShutterCallback, myPictureCallback_RAW,
													myPictureCallback_JPG);
										else
											cameraPreview.getCamera().takePicture(myShutterCallback,
													myPictureCallback_RAW, myPictureCallback_JPG);
									}
								}
							});
						} else {
							// Without autofocus the shot is taken at once on the camera in use.
							if (cam != null)
								cam.takePicture(myShutterCallback, myPictureCallback_RAW,
										myPictureCallback_JPG);
							else
								cameraPreview.getCamera().takePicture(myShutterCallback,
										myPictureCallback_RAW, myPictureCallback_JPG);
						}
					} else {
						// Same steps as above for the preview's camera when no switch has
						// happened.
						if (autofocus) {

							cameraPreview.getCamera().autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									if (success) {
										if (cam != null)
											cam.takePicture(myShutterCallback, myPictureCallback_RAW,
													myPictureCallback_JPG);
										else
											cameraPreview.getCamera().takePicture(myShutterCallback,
													myPictureCallback_RAW, myPictureCallback_JPG);
									} else {
										if (cam != null)
											cam.takePicture(myShutterCallback, myPictureCallback_RAW,
													myPictureCallback_JPG);
										else
											cameraPreview.getCamera().takePicture(myShutterCallback,
													myPictureCallback_RAW, myPictureCallback_JPG);
									}
								}
							});
						} else {
							if (cam != null)
								cam.takePicture(myShutterCallback, myPictureCallback_RAW,
										myPictureCallback_JPG);
							else
								cameraPreview.getCamera().takePicture(myShutterCallback,
										myPictureCallback_RAW, myPictureCallback_JPG);
						}
					}
				}
			}
		});

	}

	/**
	 * Empty callbacks; all the work happens in myPictureCallback_JPG.
	 */
	Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] arg0, Camera arg1) {
		}
	};

	/**
	 * Receives the JPEG bytes, prepares the photo, ghost and frame bitmaps in fields, then starts
	 * ImageSave.
	 */
	Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

		@SuppressLint("NewApi")
		@Override
		public void onPictureTaken(byte[] arg0, Camera arg1) {
			// ImageSave is started after this try even when it fails, so a broken capture still
			// goes through saving() and on to the preview screen.
			try {
				
				// Frees any earlier capture before the new JPEG bytes are decoded.
				recycle(tempBitmap);
				if (arg0 == null) {
					Toast.makeText(AutomaticMode.this, "Cannot Take Picture",
							Toast.LENGTH_SHORT).show();
				} else {

					tempBitmap = BitmapFactory.decodeByteArray(arg0, 0, arg0.length);
				}

				// preScale(-1, 1) flips the image left to right; createBitmap returns a new
				// mirrored copy.
				if (camera_flag) { // if front-cam in use
					try {
						Matrix matrix = new Matrix();
						matrix.preScale(-1, 1);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
								tempBitmap.getHeight(), matrix, true);
					} catch (Exception e) {
						showToast("Error while Fliping Front Cam image");
						e.printStackTrace();
					}
				}

				double width = tempBitmap.getWidth();
				double height = tempBitmap.getHeight();

				recycle(overlay);
				// The ghost view's drawing cache is taken as the overlay and scaled to the size
				// the capture will have after saving() caps it.
				view.setDrawingCacheEnabled(true);
				overlay = view.getDrawingCache();
				// Caps the width at 1024 and keeps the aspect ratio: 2048x1536 has ratio 0.75 and
				// becomes 1024x768, and a portrait 1536x2048 becomes 1024x1365. Smaller captures
				// keep their size.
				if ((width > 1024) || (height > 1024)) {
					double max = 1024;
					double multiplicator = height / width;

					height = max * multiplicator;
					width = max;
					overlay = Bitmap.createScaledBitmap(overlay, (int) width, (int) height, true);
				} else {
					overlay = Bitmap.createScaledBitmap(overlay, (int) width, (int) height, true);
				}

				// The cache is released once the scaled copy exists.
				view.setDrawingCacheEnabled(false);
				

				recycle(frame_overlay);
				// The frame layer is the blank drawable; saving() scales it to the capture size.
				frame_overlay = BitmapFactory.decodeResource(getResources(), R.drawable.blank);

				// Read here so combineImages, on the worker thread, has the placement ready.
				ghostLocation = PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this)
						.getString("location", "location");
			
			} catch (Exception e) {
				showToast("Error while Geting image from Camera");
			}
			(new ImageSave()).execute();

		}
	};

	private void saving() {
		try {
			// Applies the same 1024 cap as the JPEG callback, so the background and the overlay
			// end up the same size.
			double width = tempBitmap.getWidth();
			double height = tempBitmap.getHeight();
			if ((width > 1024) || (height > 1024)) {
				double max = 1024;
				double multiplicator = height / width;
				height = max * multiplicator;
				width = max;
				tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) width, (int) height, true);
			} else {
				tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) width, (int) height, true);
			}

			// Background

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The background is stored as a quality-100 JPEG in TempGhost/background.jpg.
			tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] bitmapdata = stream.toByteArray();
			recycle(tempBitmap);
			saveTempImage(bitmapdata, "background");

			// Overlay Photo

			stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality 0 argument does not lower quality, and PNG keeps the
			// ghost's transparency.
			overlay.compress(Bitmap.CompressFormat.PNG, 0, stream);
			bitmapdata = stream.toByteArray();
			recycle(overlay);
			saveTempImage(bitmapdata, "overlay");

			// Frame

			if ((width > 1024) || (height > 1024)) {
				double max = 1024;
				double multiplicator = height / width;
				height = max * multiplicator;
				width = max;
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay, (int) width,
						(int) height, true);
			} else {
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay, (int) width,
						(int) height, true);
			}
			stream = new ByteArrayOutputStream();
			frame_overlay.compress(Bitmap.CompressFormat.PNG, 0, stream);
			bitmapdata = stream.toByteArray();
			recycle(frame_overlay);
			saveTempImage(bitmapdata, "frame");

		} catch (Exception e) {
			// A failed capture leaves no background behind, so combineImages() cannot save an
			// earlier capture's files as this one.
			new File(Environment.getExternalStorageDirectory() + "/TempGhost/background.jpg").delete();
			showToast("Error While getting images form view");
			e.printStackTrace();
		}
	}

	void saveTempImage(byte[] bitmapdata, String fileName) {
		try {
			// Temporary layers go to a fixed TempGhost folder on external storage and are
			// overwritten by each capture.
			String fpath = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(fpath + "/TempGhost");

			// mkdir creates only the last folder; it relies on the external storage root being
			// present.
			if (!filePath.exists())
				filePath.mkdir();
			
			// frame and overlay get .png and any other name gets .jpg, matching the three names
			// combineImages reads.
			if (fileName.equals("frame")) {
				fileName = fileName + ".png";
			} else if (fileName.equals("overlay")) {
				fileName = fileName + ".png";
			} else {
				fileName = fileName + ".jpg";
			}
			File output = new File(filePath, fileName);
			Uri uriSavedImage = Uri.fromFile(output);
			// try-with-resources closes the stream even when the write fails.
			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}

		} catch (FileNotFoundException e) {
			showToast("File Not Found Exception");
			e.printStackTrace();
		} catch (Exception e) {
			showToast("Error in saving Temp Image");
			e.printStackTrace();
		}

	}

	public void combineImages() {
		try {
			// Reads the three files saving() wrote and draws them in the order background, ghost,
			// frame onto a canvas the size of the background.
			File filePath = new File(Environment.getExternalStorageDirectory().getPath() + "/TempGhost");
			/* Merging background */
			Bitmap layer = BitmapFactory.decodeFile(filePath + "/background.jpg");

			int width = layer.getWidth();
			int height = layer.getHeight();
			// A new mutable ARGB_8888 bitmap is needed because a Canvas can draw only into a
			// mutable bitmap.
			Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas comboImage = new Canvas(combined);
			comboImage.drawBitmap(layer, 0f, 0f, null);
			recycle(layer);

			/* Merging Overlay */
			layer = BitmapFactory.decodeFile(filePath + "/overlay.png");

			// Offsets scale with the background: for 1024x768, right gives x = 1024 / 1.28 = 800,
			// center x = 390, middle y = 768 / 3.27 = 234 and bottom y = 438. Any value that
			// matches no branch, including the default "location", puts the ghost at 0,0.
			if (ghostLocation.equals("top left selected")) {
				x = 0;
				y = 0;
			} else if (ghostLocation.equals("top right selected")) {
				x = (int) (width / 1.28);
				y = 0;
			} else if (ghostLocation.equals("top center selected")) {
				x = (int) (width / 2.62);
				y = 0;
			} else if (ghostLocation.equals("mid left selected")) {
				x = 0;
				y = (int) (height / 3.27);
			} else if (ghostLocation.equals("mid right selected")) {
				x = (int) (width / 1.28);
				y = (int) (height / 3.27);
			} else if (ghostLocation.equals("mid center selected")) {
				x = (int) (width / 2.62);
				y = (int) (height / 3.27);
			} else if (ghostLocation.equals("bottom left selected")) {
				x = 0;
				y = (int) (height / 1.75);
			} else if (ghostLocation.equals("bottom right selected")) {
				x = (int) (width / 1.28);
				y = (int) (height / 1.75);
			} else if (ghostLocation.equals("bottom center selected")) {
				x = (int) (width / 2.62);
				y = (int) (height / 1.75);
			} else {
				x = 0;
				y = 0;
			}

			// The overlay is as large as the background, so the part pushed past the edge by x and
			// y is clipped by the canvas.
			comboImage.drawBitmap(layer, x, y, null);
			recycle(layer);

			/* Merging Frame */
			layer = BitmapFactory.decodeFile(filePath + "/frame.png");
			// The frame is drawn last, at the origin, so it sits above both other layers.
			comboImage.drawBitmap(layer, 0f, 0f, null);
			recycle(layer);

			/* Merged Image Saving */

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The merged picture becomes a quality-100 JPEG; saveImage sets file_name before the
			// scan below uses it.
			combined.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] bitmapdata = bytes.toByteArray();
			saveImage(bitmapdata);
			recycle(combined);

			// Asks the media scanner to add the saved picture so galleries show it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(
					Environment.getExternalStorageDirectory() + "/DCIM/GhostCam", file_name))));
		} catch (Exception e) {
			showToast("Error in Combining images");
			e.printStackTrace();
		}

	}

	private void recycle(Bitmap bitmap) {
		// Skips null and already recycled bitmaps, so it can be called on any field repeatedly;
		// after recycling it asks for two garbage collections.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
			Runtime.getRuntime().gc();
		}

	}

	void saveImage(byte[] bitmapdata) {
		// Optional filename prefix, used only when fileprefix is on.
		String name = PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this).getString(
				"inputname", "");
		
		try {
			String fpath = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(fpath + "/DCIM/GhostCam");

			if (!filePath.exists()) {
				filePath.mkdir();
			}
			String fileName;
			// With fileprefix on, the inputname text goes in front of the millisecond timestamp;
			// otherwise the name is the timestamp plus ".jpg".
			if (PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this).getBoolean(
					"fileprefix", false)) {
				fileName = name + String.valueOf(System.currentTimeMillis()) + ".jpg";
			} else {
				fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			}
			File output = new File(filePath, fileName);
			// file_name is set before the destination is chosen, so with defaultpath on it still
			// names the DCIM file while the bytes go to a new MediaStore entry.
			file_name = fileName;
			Uri uriSavedImage;
			if (PreferenceManager.getDefaultSharedPreferences(AutomaticMode.this).getBoolean(
					"defaultpath", false)) {
				// Inserting empty ContentValues asks the media provider for a new image entry, and
				// the bytes are written to the URI it returns.
				uriSavedImage = getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			} else {
				uriSavedImage = Uri.fromFile(output);
			}

			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
			// Reached only after the write completes without an exception.
			success = true;
		} catch (FileNotFoundException e) {
			showToast("File Not Found");
			e.printStackTrace();
		} catch (Exception e) {
			showToast("File Not Saved");
			e.printStackTrace();
		}

	}

	// Saves and combines the images in the background while the progress dialog is shown
	class ImageSave extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread, so the dialog can be shown here before the
			// background work starts.
			if (prog != null) prog.show();
		}

		@Override
		protected Object doInBackground(Object... arg0) {

			// saving() has to finish first: combineImages decodes the three files it writes.
			saving();
			combineImages();

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (prog != null) prog.dismiss();
			if (success) {
				Toast.makeText(getApplicationContext(), "Image saved with success",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Error during image saving", Toast.LENGTH_SHORT)
						.show();
			}
			// The preview screen gets the saved name and the mode tag through these extras.
			previewExtras.putString("name", file_name);

			previewExtras.putString("mode", "autoMode");

			intent = new Intent(AutomaticMode.this, ImagePreview.class);
			intent.putExtras(previewExtras);
			// This screen finishes and ImagePreview starts with CLEAR_TOP, so each capture leaves
			// this activity.
			finish();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}
	}

	/**
	 * Shows an error message and leaves the screen's state as it is, so the screen keeps working
	 * after a handled failure. clearAll() runs only when the activity is destroyed.
	 */
	private void showToast(final String message) {
		// The save task reports errors from its worker thread; the toast goes to the UI thread.
		runOnUiThread(new Runnable() {
			// Long toasts, so messages from the save task stay visible after the progress dialog
			// closes.
			public void run() {
				Toast.makeText(AutomaticMode.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Finishes this screen and starts MainMenu after the default back handling.
		intent = new Intent(this, MainMenu.class);
		finish();
		startActivity(intent);
	}

	private void clearAll() {
		// Recycles the five bitmaps held in fields, then nulls the references and resets values to
		// their starting settings, such as opacity_level back to 255.
		if (bitmapOrg != null && !bitmapOrg.isRecycled())
			bitmapOrg.recycle();
		if (frame_bitmapOrg != null && !frame_bitmapOrg.isRecycled())
			frame_bitmapOrg.recycle();
		if (tempBitmap != null && !tempBitmap.isRecycled())
			tempBitmap.recycle();
		if (frame_overlay != null && !frame_overlay.isRecycled())
			frame_overlay.recycle();
		if (overlay != null && !overlay.isRecycled())
			overlay.recycle();
		bitmapOrg = null;
		frame_bitmapOrg = null;
		tempBitmap = null;
		overlay = null;
		frame_overlay = null;
		controlInflater = null;

		cameraPreview = null;
		cam = null;
		prog = null;
		intent = null;
		effect_id = null;
		color_effect_id = null;
		antibanding_id = null;
		dialog_effect = null;
		dialog_effect_selection = null;
		dialog_color_effect = null;
		dialog_antibanding = null;
		opacity_level = 255;
		opacitySelection = null;
		ghost = 0;
		x = 0;
		y = 0;
		view = null;
		res_id = null;
		res_width = null;
		res_height = null;
		width_res = 0;
		height_res = 0;
		dialog_res = null;
		stkn = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onDestroy() {
		try {
			// clearAll runs before super.onDestroy, so an exception in it skips super.onDestroy
			// and is only logged.
			clearAll();
			super.onDestroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
