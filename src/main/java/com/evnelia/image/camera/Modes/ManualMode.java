/*
 * Drives a camera screen where a ghost bitmap is moved, scaled, rotated, erased and faded over the
 * live preview before a composite photo is taken. Touch handlers and buttons share the matrix,
 * bitmapOrg and _ghostCanvas fields, so code that replaces bitmapOrg must also rebuild the canvas
 * and reset the matrices. Camera settings go to cam once a front/back switch has opened one, and
 * otherwise to CameraPreview's own camera. Capture runs from the save button through the JPEG
 * callback, which copies both overlay views, to ImageSave, whose background thread runs saving()
 * and then combineImages() before the next screen opens.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.MyPreview.CameraPreview;
import com.evnelia.image.camera.MyPreview.ImagePreview;
import com.evnelia.image.camera.Utilities.UtilityManager;

import is.calnovio.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Live camera preview with a ghost the user places by hand: drag, pinch-scale, rotate, erase,
 * flip and fade it, pick another ghost or a frame, then capture. The photo, the ghost layer and
 * the frame layer are merged into one picture, saved, and shown in ImagePreview.
 * On screen the camera preview is at the bottom, the frame above it, and the control layout with
 * the ghost on top.
 */
@SuppressLint("DrawAllocation")
public class ManualMode extends Activity {

	/**
	 * Used only for the log line written when Camera.open throws.
	 */
	private static final String TAG = "ManualMode";
	/**
	 * Request code of the gallery pick; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;

	/**
	 * Holds the two pointer positions from the start of a pinch. While it is non-null, ZOOM moves
	 * also apply rotation.
	 */
	private float[] lastEvent = null;
	/**
	 * Angle in degrees of the line between the two fingers when the pinch began.
	 */
	private float d = 0f;
	/**
	 * Angle of the two fingers at the latest ZOOM move; only its difference from d is applied.
	 */
	private float newRot = 0f;

	/**
	 * matrix is the ghost's current transform. savedMatrix is the snapshot taken at gesture start.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	/**
	 * Touch states. DRAG follows one finger down, ZOOM follows a second finger landing more than
	 * 10 px from the first, and NONE follows any finger lifting. In eraser mode DRAG only means a
	 * stroke is under way.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private int mode = NONE;

	/**
	 * start is the one-finger down point, mid the pinch midpoint used as the scaling centre, and
	 * oldDist the finger spacing at pinch start, which divides the current spacing to give the
	 * scale.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	/**
	 * Content view and owner of the default camera. Its holder is also the surface a switched
	 * camera previews into.
	 */
	private CameraPreview cameraPreview = null;
	private LayoutInflater controlInflater = null;
	/**
	 * The ghost view; its image matrix is set from matrix and its bitmap is bitmapOrg.
	 */
	private ImageView view = null;
	/**
	 * Frame layer, drawn between the camera preview and the ghost.
	 */
	private ImageView frameview = null;
	/**
	 * Used as the context for every dialog.
	 */
	private Context mContext = this;

	/**
	 * The ghost pixels. setGhost and flip keep this a mutable ARGB_8888 bitmap, which the eraser
	 * needs to draw into.
	 */
	private Bitmap bitmapOrg = null;
	/**
	 * Frame pixels shown in frameview; recycled whenever a new frame replaces them.
	 */
	private Bitmap frame_bitmapOrg = null;
	/**
	 * Decoded photo of the current capture; saving() scales, writes and recycles it.
	 */
	private Bitmap tempBitmap = null;
	/**
	 * Copies of the ghost and frame views made at capture time, both at view size until saving()
	 * stretches them to the photo's size.
	 */
	private Bitmap overlay = null;
	private Bitmap frame_overlay = null;

	private SeekBar opacitySeekbar = null;
	private int _rotateDegree = 0;

	/**
	 * True while the opacity seekbar is hidden. The opacity button toggles it.
	 */
	private boolean seekbar_hidden = true;
	/**
	 * While true, touches on the ghost erase its pixels instead of moving it.
	 */
	private boolean eraser_flag = false;
	/**
	 * Chooses frames over ghosts in SelectedAdapter and its click handler; each picker sets it
	 * just before building its adapter.
	 */
	private boolean frame_flag = false;
	/**
	 * Starts true, so the first press of the flash button turns the flash on and the second turns
	 * it off.
	 */
	private boolean flash_flag = true;
	/**
	 * True while the front camera is in use.
	 */
	private boolean camera_flag = false;
	/**
	 * Set to true only in saveImage after a full write, and never cleared; onPostExecute reads it
	 * to pick the toast.
	 */
	private boolean success = false;
	/**
	 * Lets only one capture start. Cleared on the first click and set again only when starting the
	 * capture throws, so the user can retry.
	 */
	private boolean snapshot = true;

	/**
	 * Canvas over bitmapOrg that erase_move draws into. It has to be rebuilt whenever bitmapOrg is
	 * replaced, as setGhost and flip do.
	 */
	private Canvas _ghostCanvas = null;
	/**
	 * Current eraser stroke, held in bitmap coordinates rather than view coordinates.
	 */
	private Path gEraserPath = null;
	/**
	 * Clearing paint, built on the first stroke and reused for all later ones.
	 */
	private Paint mPaint = null;
	/**
	 * Last accepted stroke point in bitmap coordinates, which is also where the next curve segment
	 * starts.
	 */
	private float mX = 0;
	private float mY = 0;

	/**
	 * Non-null only after switching cameras. Until then every camera call goes to the preview's
	 * own camera.
	 */
	private Camera cam = null;
	/**
	 * _isos is filled once and only decides whether ISO is offered at all; iso_str is refilled
	 * from the camera on every click and indexed by counter.
	 */
	private List<String> iso_str = null;
	private List<String> _isos = null;
	private int counter = 0;
	/**
	 * The two halves of the picked resolution, first as text and then as numbers.
	 */
	private String res_width = null;
	private String res_height = null;
	private int width_res = 0;
	private int height_res = 0;
	/**
	 * Zoom level kept here rather than read back from the camera; a double so that the
	 * tenth-of-maximum steps can be rounded with ceil and floor.
	 */
	private double currentZoomLevel = 0;
	/**
	 * Alpha from 0 to 255, applied to the ghost view whenever a new ghost is loaded.
	 */
	private int opacity = 255;
	/**
	 * Display size in pixels, read once in onCreate; frames are scaled to this width and to this
	 * height minus 25.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Name of the saved picture, set by saveImage and passed on to ImagePreview; it stays null if
	 * saving fails before a name is chosen.
	 */
	private String file_name = null;
	/**
	 * res_id and the effect lists are set to null after a pick and rebuilt when their button is
	 * pressed again; image_id only sets how many rows the icon list has.
	 */
	private List<String> res_id = null;
	private List<String> image_id = null;
	private List<String> effect_id = null;
	private List<String> color_effect_id = null;
	private List<String> antibanding_id = null;
	/**
	 * Splits a picked resolution such as 1600X1200 at the X.
	 */
	private StringTokenizer stkn = null;

	/**
	 * Icon adapter shared by the ghost and frame pickers; a new one is built each time a picker
	 * opens.
	 */
	private SelectedAdapter selectedAdapter = null;
	private ArrayAdapter<String> adapter = null;
	private ListView listview = null;
	/**
	 * One dialog per picker. dialog_selection stays open under the ghost list until cancel, a
	 * gallery result or a built-in ghost pick closes it.
	 */
	private Dialog dialog = null;
	private Dialog dialog_frame = null;
	private Dialog dialog_selection = null;
	private Dialog dialog_effect = null;
	private Dialog dialog_res = null;
	private Dialog dialog_effect_selection = null;
	private Dialog dialog_color_effect = null;
	private Dialog dialog_antibanding = null;

	/**
	 * applyResolution writes the picture size into parameters, so when a size is picked it must
	 * still hold the values fetched by the resolution button.
	 */
	private Camera.Parameters parameters;
	private Camera.Parameters parameters_effects;
	private Camera.Parameters parameters_antibanding;

	/**
	 * Kept in fields so setBackCameraControls can hide and show them when the camera is switched.
	 */
	private ImageButton buttonTakePicture;
	private ImageButton flash;
	private ImageButton effects;
	private ImageButton zoomin;
	private ImageButton zoomout;
	private ImageButton iso;
	private ImageButton frontCam;
	private ImageButton eraser;
	private Button resolution;

	/**
	 * Extras for ImagePreview: the saved file name and the mode string.
	 */
	private Bundle previewExtras = null;
	private Intent intent = null;
	/**
	 * Progress dialog created in onCreate and shown by ImageSave while the files are written.
	 */
	private ProgressDialog prog = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The default display's width and height give its size in pixels; the frame scaling
		// depends on these values.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// Initialization
		seekbar_hidden = true;
		eraser_flag = false;
		frame_flag = false;
		flash_flag = true;
		camera_flag = false;
		iso_str = new ArrayList<String>();
		gEraserPath = new Path();
		mPaint = null;
		previewExtras = new Bundle();
		// An exception escaping any step skips all later ones, including the capture button wiring
		// in take_save_picture.
		try {
			prog = new ProgressDialog(this);
			prog.setMessage("Saving...");
			prog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it while files are still being written.
			prog.setCancelable(false);

			// Order matters: the preview becomes the content view, the frame layer is added on
			// top of it and the control layout with the ghost on top of that.
			addCameraView();
			addFrameView();
			manualMode();
			take_save_picture();
		} catch (Exception e) {
			logException("onCreate", e);
			showToast("Failed in loading Manual Mode");
		}
	}

	/**
	 * True while the front camera is on. CameraPreview reads it.
	 */
	public boolean getCameraFlag() {
		return camera_flag;
	}

	/**
	 * The camera opened by the front/back switch, or null while the preview's own camera is used.
	 */
	public Camera getCam() {
		return cam;
	}

	private void addCameraView() {
		try {
			cameraPreview = new CameraPreview(this, "manualMode");
			// setContentView replaces all content, so it has to run before the frame and control
			// layers are added.
			setContentView(cameraPreview);
		} catch (Exception e) {
			logException("addCameraView", e);
			showToast("Failed to get Camera");
		}
	}

	/**
	 * Adds the frame layer and fills it with the blank drawable until a frame is chosen.
	 */
	@SuppressWarnings("deprecation")
	private void addFrameView() {
		try {
			controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.frame_layout, null);
			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.addContentView(viewControl, layoutParamsControl);

			frameview = (ImageView) findViewById(R.id.frameView);

			// Nothing to recycle on the first call; recycle ignores null.
			recycle(frame_bitmapOrg);
			Bitmap frame = BitmapFactory.decodeResource(getResources(), R.drawable.blank);
			// Frames are always sized to screen width by screen height minus 25. The frame picker
			// scales to the same size.
			frame_bitmapOrg = Bitmap.createScaledBitmap(frame, screenWidth, screenHeight - 25, true);
			frameview.setImageBitmap(frame_bitmapOrg);
		} catch (Exception e) {
			logException("addFrameView", e);
			showToast("Failed to Load Frame View");
		}
	}

	/**
	 * Inflates the control layout with the ghost and wires the ghost editing and camera controls.
	 */
	@SuppressWarnings("deprecation")
	private void manualMode() {
		try {
			controlInflater = LayoutInflater.from(getBaseContext());
			View viewControl = controlInflater.inflate(R.layout.manual, null);
			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.addContentView(viewControl, layoutParamsControl);
		} catch (Exception e) {
			logException("manualMode - inflate", e);
			showToast("Failed to Load XML");
		}
		try {
			// view must be found before loading the ghost, because setGhost sets the bitmap,
			// matrix and alpha on it.
			view = (ImageView) findViewById(R.id.manual_imageView);
			// ghost0 is the ghost shown when the screen opens.
			loadCustomGhost(R.drawable.ghost0);
		} catch (Exception e) {
			logException("manualMode - ghost", e);
			showToast("Failed to Load Image in ImageView");
		}

		// One listener handles both editing modes; eraser_flag is read on every event, so toggling
		// it mid-gesture changes behaviour at the next event.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;

				// With the eraser off, touches move, scale and rotate the ghost. With it on, they
				// erase pixels from the ghost bitmap instead.
				if (eraser_flag == false) {
					// ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP
					// match whichever finger changed.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						// The snapshot makes the drag relative to where the ghost was at
						// touch-down.
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());
						mode = DRAG;
						// Clearing lastEvent keeps a one-finger drag from ever rotating.
						lastEvent = null;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// spacing returns 0 unless exactly two pointers are down, so a third
						// finger never starts a pinch.
						oldDist = spacing(event);
						// A pinch that starts with fingers closer than 10 px is ignored.
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
							// Only whether lastEvent is null is read below; the stored positions
							// themselves are not used.
							lastEvent = new float[4];
							lastEvent[0] = event.getX(0);
							lastEvent[1] = event.getX(1);
							lastEvent[2] = event.getY(0);
							lastEvent[3] = event.getY(1);
							d = rotation(event);
						}
						break;
					case MotionEvent.ACTION_UP:
					// Lifting any finger ends the gesture. A finger left on the screen does
					// nothing until the next ACTION_DOWN, since mode is NONE.
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						lastEvent = null;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {
							// Starting from the snapshot each time makes translate, scale and
							// rotate totals for the gesture, so they never compound between move
							// events.
							matrix.set(savedMatrix);
							// Translation is measured from the down point and applied to the
							// snapshot.
							matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
							view.setImageMatrix(matrix);
						} else if (mode == ZOOM) {
							float newDist = spacing(event);
							// Below 10 px the matrix is left as the previous move set it.
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								// Example: fingers 200 px apart at pinch start and 300 px now give
								// a scale of 1.5 about mid; back at 100 px it is 0.5.
								float scale = (newDist / oldDist);
								matrix.postScale(scale, scale, mid.x, mid.y);
								if (lastEvent != null) {
									newRot = rotation(event);
									// Rotation is the change in angle since the pinch began,
									// applied about the view's centre.
									float r = newRot - d;
									// Example: d of 30 and newRot of 45 rotate by 15 degrees.
									// Crossing the atan2 seam, say from 179 to -179, gives -358,
									// which is the same turn as 2 degrees.
									matrix.postRotate(r, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
								}
							}
							view.setImageMatrix(matrix);
						}
						break;
					}
				} else {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					// In eraser mode a single finger draws. A second finger stops the stroke until
					// the next down event.
					case MotionEvent.ACTION_DOWN:
						// erase_start maps the point into bitmap coordinates and begins a new path
						// there.
						erase_start(event.getX(), event.getY());
						mode = DRAG;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// The path is not reset here; the next erase_start does that.
						mode = NONE;
						break;
					case MotionEvent.ACTION_UP:
						mode = NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {
							// Moves after a second finger has landed are ignored because mode is
							// NONE.
							erase_move(event.getX(), event.getY());
						}
						break;
					}
				}
				// Consuming every event keeps the move and up events of the gesture coming to this
				// view.
				return true;
			}
		});

		opacitySeekbar = (SeekBar) findViewById(R.id.manual_seekBar1);
		opacitySeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try {
					// Progress is passed straight through as an alpha from 0 to 255.
					opacity = opacitySeekbar.getProgress();
					view.setAlpha(opacity);
				} catch (Exception e) {
					logException("onProgressChanged", e);
					showToast("Failed to Change Opacity");
				}
			}
		});
		// Hidden until the opacity button is pressed.
		opacitySeekbar.setEnabled(false);
		// INVISIBLE keeps the bar's space in the layout while it is neither drawn nor touchable.
		opacitySeekbar.setVisibility(View.INVISIBLE);

		ImageButton opac = (ImageButton) findViewById(R.id.manual_opacity);
		opac.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// seekbar_hidden mirrors the bar's state, so this button shows and hides it in
				// turn.
				if (seekbar_hidden == true) {
					opacity();
				} else {
					opacitySeekbar.setEnabled(false);
					opacitySeekbar.setVisibility(View.INVISIBLE);
					seekbar_hidden = true;
				}
			}
		});

		ImageButton rotateLeft = (ImageButton) findViewById(R.id.manual_rotateLeft);
		rotateLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rotateLeft();
			}
		});

		ImageButton rotateRight = (ImageButton) findViewById(R.id.manual_rotateRight);
		rotateRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rotateRight();
			}
		});

		ImageButton flip = (ImageButton) findViewById(R.id.manual_flip);
		flip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				flip();
			}
		});

		eraser = (ImageButton) findViewById(R.id.manual_eraser);
		eraser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning the eraser on only flips the flag; the transform is kept, so strokes
				// land where the moved ghost appears on screen.
				if (eraser_flag == false) {
					Toast.makeText(getApplicationContext(), "Eraser Mode Activated", Toast.LENGTH_SHORT).show();
					eraser.setImageResource(R.drawable.eraser_active);
					eraser_flag = true;
				} else {
					Toast.makeText(getApplicationContext(), "Eraser Mode Deactivated", Toast.LENGTH_SHORT).show();
					eraser.setImageResource(R.drawable.eraser);
					eraser_flag = false;
					// Turning the eraser off ends the current stroke.
					erase_end();
				}
			}
		});

		ImageButton ghosts = (ImageButton) findViewById(R.id.manual_ghostChoice);
		ghosts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Cleared here as well, so the adapter built by ghostPicker shows ghosts even
					// if the frame picker ran last.
					frame_flag = false;
					// The eraser is switched off before picking, so touches on the new ghost move
					// it.
					if (eraser_flag) {
						eraser_flag = false;
						eraser.setImageResource(R.drawable.eraser);
						erase_end();
					}
					image_id = new ArrayList<String>();
					// 28 rows of three ghosts each, matching ghost_num in SelectedAdapter.
					for (int i = 0; i < 28; i++) {
						// Only the number of entries matters; getView maps positions to resource
						// ids itself.
						image_id.add("" + i);
					}
					ghostSelection();
				} catch (Exception e) {
					logException("onClick - ghostChoice", e);
					showToast("Failed to Loading Ghosts");
				}
			}
		});

		ImageButton frames = (ImageButton) findViewById(R.id.manual_frames);
		frames.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					image_id = new ArrayList<String>();
					// 9 rows of three frames each, matching frame_num of 27.
					for (int i = 0; i < 9; i++) {
						image_id.add("" + i);
					}
					framesPicker();
				} catch (Exception e) {
					logException("onClick - frames", e);
					showToast("Failed to Loading Frames");
				}
			}
		});

		// Flash ON and OFF
		flash = (ImageButton) findViewById(R.id.manual_flash);
		flash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// flash_flag changes only inside flashOn and flashOff, so a call that throws
					// leaves the toggle where it was.
					if (flash_flag) {
						flashOn();
					} else {
						flashOff();
					}
				} catch (Exception e) {
					logException("onClick - flash", e);
					showToast("Flash not Supported");
				}
			}
		});
		// The flash button stays hidden unless the device reports a flash.
		flash.setEnabled(false);
		flash.setVisibility(View.INVISIBLE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flash.setEnabled(true);
			flash.setVisibility(View.VISIBLE);
		}

		effects = (ImageButton) findViewById(R.id.manual_effects);
		effects.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					EffectSelection();
				} catch (Exception e) {
					logException("onClick - effects", e);
					showToast("Failed to load Effects");
				}
			}
		});

		resolution = (Button) findViewById(R.id.manual_text);
		resolution.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Sizes come from the camera in use; the label set below is not read back.
					if (cam != null) {
						parameters = cam.getParameters();
					} else {
						parameters = cameraPreview.getParameters();
					}

					res_id = new ArrayList<String>();
					List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
					// Example: 1600x1200 is 1920000 pixels and is listed, while 2048x1536 is
					// 3145728 and is left out.
					for (int i = 0; i <= sizes.size() - 1; i++) {
						int height = sizes.get(i).height;
						int width = sizes.get(i).width;
						// only list resolutions up to 1920000 pixels (1600x1200)
						if ((width * height) <= 1920000) {
							res_id.add(sizes.get(i).width + "X" + sizes.get(i).height);
						}
					}
					resolutionPicker();
				} catch (Exception e) {
					logException("onClick - resolution", e);
					showToast("Resolution not Supported");
				}
			}
		});
		// Initial label only. The camera's picture size is not changed until a resolution is
		// picked.
		resolution.setText("1600X1200");

		zoomin = (ImageButton) findViewById(R.id.manual_zoomin);
		zoomin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Zoom acts on the camera in use. Its buttons are hidden while the front
					// camera is in use.
					Camera c = (cam != null) ? cam : cameraPreview.getCamera();
					Camera.Parameters p = c.getParameters();
					// Example with a maximum of 25: zoom in goes 3, 6, 9 and so on, because each
					// 2.5 step is rounded up, and ends at 25 when 27 is capped. With a maximum of
					// 30 the steps are exactly 3.
					double maxZoomLevel = p.getMaxZoom();
					if (p.isZoomSupported()) {
						if (currentZoomLevel < maxZoomLevel) {
							// Zoom moves in steps of a tenth of the maximum.
							currentZoomLevel = currentZoomLevel + (maxZoomLevel / 10);
							currentZoomLevel = Math.ceil(currentZoomLevel);
							if (currentZoomLevel > maxZoomLevel) {
								currentZoomLevel = maxZoomLevel;
							}
							p.setZoom((int) currentZoomLevel);
						}
						// Parameters are written and the preview restarted even when already at
						// the maximum, which leaves the zoom unchanged.
						c.setParameters(p);
						try {
							c.setPreviewDisplay(cameraPreview.getHolder());
						} catch (Exception e) {
							logException("zoomin - setPreviewDisplay", e);
						}
						c.startPreview();
					} else {
						Toast.makeText(ManualMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					logException("onClick - zoomin", e);
					showToast("Cannot Zoom in the camera");
				}
			}
		});

		zoomout = (ImageButton) findViewById(R.id.manual_zoomout);
		zoomout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Camera c = (cam != null) ? cam : cameraPreview.getCamera();
					Camera.Parameters p = c.getParameters();
					double maxZoom = p.getMaxZoom();
					if (p.isZoomSupported()) {
						if (currentZoomLevel > 0) {
							// Example with a maximum of 25, starting at 25: 22.5 rounds down to
							// 22, then 19, 16 and so on, down to 1, after which -2 is clamped to
							// 0.
							currentZoomLevel = currentZoomLevel - (maxZoom / 10);
							currentZoomLevel = Math.floor(currentZoomLevel);
							if (currentZoomLevel < 0) {
								currentZoomLevel = 0;
							}
							p.setZoom((int) currentZoomLevel);
						}
						c.setParameters(p);
						try {
							c.setPreviewDisplay(cameraPreview.getHolder());
						} catch (Exception e) {
							logException("zoomout - setPreviewDisplay", e);
						}
						c.startPreview();
					} else {
						Toast.makeText(ManualMode.this, "Zoom Not Supported", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					logException("onClick - zoomout", e);
					showToast("Cannot Zoom out the camera");
				}
			}
		});

		iso = (ImageButton) findViewById(R.id.manual_iso);
		iso.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Camera.Parameters p = ((cam != null) ? cam : cameraPreview.getCamera()).getParameters();
					// flatten gives all parameters as one key=value;key=value string, which
					// extractStringParam searches.
					String str = p.flatten();

					// _isos is read once, from the camera in use at the first click, and only
					// decides whether ISO is offered.
					if (_isos == null) {
						_isos = new ArrayList<String>();
						extractStringParam(str, "iso-values", _isos);
					}
					// Each click moves to the next value of "iso-values", wrapping around.
					if (_isos.size() > 0) {
						iso_str.clear();
						extractStringParam(str, "iso-values", iso_str);
						// counter starts at 0 and is advanced before use, so the first click picks
						// the second entry. Example: for auto,100,200 the clicks give 100, 200,
						// auto, 100.
						counter = counter + 1;
						if (counter >= iso_str.size())
							counter = 0;
						setISO(iso_str.get(counter));
					} else {
						Toast.makeText(ManualMode.this, "ISO Not Supported", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					logException("onClick - iso", e);
					showToast("Failed to load ISO");
				}
			}
		});

		frontCam = (ImageButton) findViewById(R.id.manual_frontCam);
		frontCam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The open camera is cam if a switch happened before, otherwise the preview's
					// own camera. It is stopped and released before the other one is opened.
					releaseOpenCamera();
					if (!camera_flag) {
						/* Hiding controls not used with the front Camera */
						setBackCameraControls(false);
						// The new camera is kept in cam, so every later camera call goes to it.
						cam = openFrontFacingCamera();
						camera_flag = true;
					} else {
						// For enabling Back Camera Things
						setBackCameraControls(true);
						cam = openBackFacingCamera();
						camera_flag = false;
					}
				} catch (Exception e) {
					logException("onClick - frontCam", e);
					showToast("Failed to open Camera");
				}
			}
		});

		// The switch button appears only when the device reports both a front and a back camera.
		frontCam.setEnabled(false);
		frontCam.setVisibility(View.INVISIBLE);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			frontCam.setEnabled(true);
			frontCam.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops and releases the camera in use: the one opened by the switch, or else the preview's.
	 */
	private void releaseOpenCamera() {
		if (cam != null) {
			cam.stopPreview();
			// The preview callback is cleared before release, so no frame is delivered for a
			// released camera.
			cam.setPreviewCallback(null);
			cam.release();
			cam = null;
		} else {
			cameraPreview.getCamera().stopPreview();
			cameraPreview.getCamera().setPreviewCallback(null);
			cameraPreview.getCamera().release();
		}
		// Records that no preview is running on the released camera.
		cameraPreview.setPreviewFlag(false);
	}

	/**
	 * Shows or hides the controls that only work with the back camera.
	 */
	private void setBackCameraControls(boolean on) {
		int visibility = on ? View.VISIBLE : View.INVISIBLE;
		// Hiding always covers the flash button; showing it again needs the device to report a
		// flash, as in manualMode.
		if (!on || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flash.setEnabled(on);
			flash.setVisibility(visibility);
		}
		zoomin.setEnabled(on);
		zoomin.setVisibility(visibility);
		zoomout.setEnabled(on);
		zoomout.setVisibility(visibility);
		iso.setEnabled(on);
		iso.setVisibility(visibility);
		effects.setEnabled(on);
		effects.setVisibility(visibility);
		resolution.setEnabled(on);
		resolution.setVisibility(visibility);
	}

	// =============================Ghost editing=============================

	/**
	 * Loads a drawable as the ghost. Copying into a new ARGB_8888 bitmap makes it mutable, which
	 * new Canvas(bitmapOrg) needs for the eraser.
	 */
	@SuppressWarnings("deprecation")
	private void loadCustomGhost(int resId) {
		// setGhost recycles bitmapOrg again; that second call does nothing because recycle skips
		// recycled bitmaps.
		recycle(bitmapOrg);
		Bitmap decoded = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			decoded = BitmapFactory.decodeResource(getResources(), resId, options);
			if (decoded == null) {
				Toast.makeText(ManualMode.this, "Failed to change ghost to ID:" + resId, Toast.LENGTH_SHORT).show();
			} else {
				setGhost(decoded);
			}
		} catch (Exception e) {
			logException("loadCustomGhost(int)", e);
			Toast.makeText(ManualMode.this, "Failed to change ghost to ID:" + resId + " . " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			// Only the decoded bitmap is released on failure; recycle ignores it while it is still
			// null.
			recycle(decoded);
		}
	}

	/**
	 * Loads the ghost from encoded image bytes, as the built-in picker does.
	 */
	private void loadCustomGhost(byte[] bytesOrg) {
		Bitmap decoded = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Throws if bytesOrg is null, and the catch below turns that into a toast.
			decoded = BitmapFactory.decodeByteArray(bytesOrg, 0, bytesOrg.length, options);
			if (decoded == null) {
				Toast.makeText(ManualMode.this, "Failed to change ghost to ID", Toast.LENGTH_SHORT).show();
			} else {
				setGhost(decoded);
			}
		} catch (Exception e) {
			logException("loadCustomGhost(byte[])", e);
			Toast.makeText(ManualMode.this, "Failed to change ghost to ID " + e.getMessage(), Toast.LENGTH_SHORT).show();
			recycle(decoded);
		}
	}

	/**
	 * Loads a picture file from the device gallery as the ghost, subsampled and capped at 1024.
	 */
	private void loadCustomGhost(String s) {
		Bitmap decoded = null;
		try {
			// 512 is the size requested from calculateInSampleSize, not a cap on the result.
			decoded = decodeSampledBitmapFromResource(s, 512, 512);
			if (decoded == null) {
				Toast.makeText(ManualMode.this, "Failed to change ghost to ID:" + s, Toast.LENGTH_SHORT).show();
			} else {
				// Example: an 8000x1000 panorama is sampled by round(1000 / 512) = 2 to 4000x500,
				// then resized to 1024x128.
				decoded = resizeImage(decoded);
				setGhost(decoded);
			}
		} catch (Exception e) {
			logException("loadCustomGhost(String)", e);
			Toast.makeText(ManualMode.this, "Failed to change ghost to ID:" + s + " . " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			recycle(decoded);
		}
	}

	/**
	 * Copies decoded into a new mutable ARGB_8888 ghost bitmap, wraps the eraser canvas around it,
	 * resets the transform and applies the opacity.
	 */
	@SuppressWarnings("deprecation")
	private void setGhost(Bitmap decoded) {
		int w = decoded.getWidth();
		int h = decoded.getHeight();
		// The pixel copy needs w * h ints; a 1024x768 ghost takes 786432 of them, about 3 MB, held
		// until this method returns.
		int[] pixels = new int[w * h];
		decoded.getPixels(pixels, 0, w, 0, 0, w, h);
		// decoded is recycled as soon as its pixels are copied, so callers must not use it after
		// this call.
		recycle(decoded);
		recycle(bitmapOrg);
		bitmapOrg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmapOrg.setPixels(pixels, 0, w, 0, 0, w, h);

		_ghostCanvas = new Canvas(bitmapOrg);

		// Resetting both matrices puts the new ghost at the top-left, unscaled, and keeps a
		// gesture still in progress from bringing back the old transform.
		matrix.reset();
		savedMatrix.reset();
		view.setImageMatrix(matrix);
		view.setImageBitmap(bitmapOrg);
		// The ghost takes the current opacity; callers that want full opacity set opacity to 255
		// first.
		view.setAlpha(opacity);
		view.invalidate();
	}

	/**
	 * Replaces the frame bitmap from encoded image bytes.
	 */
	private void loadFrameInManualMode(byte[] bytesOrg) {
		Bitmap decoded = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			decoded = BitmapFactory.decodeByteArray(bytesOrg, 0, bytesOrg.length, options);
			if (decoded == null) {
				Toast.makeText(ManualMode.this, "Failed to change Frame to ID", Toast.LENGTH_SHORT).show();
			} else {
				// Same copy as in setGhost, but no canvas is made because only the ghost is
				// erased.
				int w = decoded.getWidth();
				int h = decoded.getHeight();
				int[] pixels = new int[w * h];
				decoded.getPixels(pixels, 0, w, 0, 0, w, h);
				recycle(decoded);
				recycle(frame_bitmapOrg);
				frame_bitmapOrg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				frame_bitmapOrg.setPixels(pixels, 0, w, 0, 0, w, h);
				frameview.setImageBitmap(frame_bitmapOrg);
				frameview.invalidate();
			}
		} catch (Exception e) {
			logException("loadFrameInManualMode", e);
			Toast.makeText(ManualMode.this, "Failed to change Frame to ID " + e.getMessage(), Toast.LENGTH_SHORT).show();
			recycle(decoded);
		}
	}

	/**
	 * Angle of the line from pointer 1 to pointer 0, in degrees from -180 to 180.
	 */
	private float rotation(MotionEvent event) {
		// Example: pointer 0 at (100, 100) and pointer 1 at (0, 0) give atan2(100, 100), which is
		// 45 degrees.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Distance in px between the first two pointers, or 0 unless exactly two are down.
	 */
	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() == 2) {
			// Example: offsets of 30 and 40 px give a spacing of 50.
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} else
			return 0;
	}

	/**
	 * Sets point to the average of the first two pointers; it is called only after spacing found
	 * two pointers down.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Finishes the stroke and empties the path. Pixels already cleared stay cleared.
	 */
	private void erase_end() {
		try {
			gEraserPath.lineTo(mX, mY);
			view.invalidate();
			gEraserPath.reset();
		} catch (Exception e) {
			logException("erase_end", e);
		}
	}

	/**
	 * Points are mapped into bitmap coordinates. The path grows once the finger has moved 4 or
	 * more units on an axis, and the whole path is drawn with the clearing paint on every move.
	 */
	private void erase_move(float x, float y) {
		try {
			// rgX and rgY both need the original x and y, so the new x is kept in bx until y has
			// been converted.
			float bx = rgX(x, y);
			y = rgY(x, y);
			x = bx;

			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			// Example: with the last point at (10, 10), a move to (12, 11) adds nothing but still
			// redraws the path, while a move to (20, 10) adds a segment.
			if (dx >= 4 || dy >= 4) {
				// The curve uses the last point as control and ends halfway to the new one; from
				// (10, 10) to (20, 10) it ends at (15, 10), which smooths the stroke.
				gEraserPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}

			// Redrawing pixels that are already clear changes nothing, so drawing the whole path
			// each time only costs time.
			_ghostCanvas.drawPath(gEraserPath, mPaint);
			view.invalidate();
		} catch (Exception e) {
			logException("erase_move", e);
			showToast("Failed to Erase Image");
		}
	}

	/**
	 * The paint is built once. CLEAR makes the covered pixels of bitmapOrg transparent, and the
	 * blur softens the stroke edge.
	 */
	private void erase_start(float x, float y) {
		try {
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
				// Under CLEAR the colour and alpha do not matter; width, caps and blur decide
				// which pixels are cleared.
				mPaint.setColor(Color.RED);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				// Width is in bitmap pixels because the path is in bitmap coordinates; on a ghost
				// shown at twice its size the stroke looks 12 px wide on screen.
				mPaint.setStrokeWidth(6);
				mPaint.setAlpha(0xff);
				mPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			// Drops any earlier stroke, including one cut short by a second finger.
			gEraserPath.reset();
			float bx = rgX(x, y);
			y = rgY(x, y);
			x = bx;

			gEraserPath.moveTo(x, y);
			mX = x;
			mY = y;
		} catch (Exception e) {
			logException("erase_start", e);
			showToast("Failed to Start Erase Mode");
		}
	}

	/**
	 * Maps a view point to a bitmap x through the inverse of the ghost's whole matrix, rotation
	 * included. Points left of the image clamp to 0.
	 */
	private float rgX(float x, float y) {
		float[] point = { x, y };
		Matrix inverse = new Matrix();
		// Example: for a matrix that scales by 2 and then moves by (50, 20), the view point (150,
		// 120) maps back to the bitmap point (50, 50).
		matrix.invert(inverse);
		inverse.mapPoints(point);
		x = point[0];
		// Only the low side is clamped; points past the right or bottom edge fall outside the
		// bitmap, and drawing there is clipped.
		if (x < 0)
			x = 0;
		return x;
	}

	/**
	 * Maps a view point to a bitmap y the same way.
	 */
	private float rgY(float x, float y) {
		float[] point = { x, y };
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		inverse.mapPoints(point);
		y = point[1];
		if (y < 0)
			y = 0;
		return y;
	}

	/**
	 * Shows the bar and records that it is visible, so the opacity button's next press hides it
	 * again.
	 */
	private void opacity() {
		opacitySeekbar.setEnabled(true);
		opacitySeekbar.setVisibility(View.VISIBLE);
		seekbar_hidden = false;
	}

	/**
	 * Rotates the ghost 5 degrees counter-clockwise about the point where its bitmap origin sits.
	 */
	private void rotateLeft() {
		try {
			float[] arr = new float[9];
			// getValues slots 2 and 5 hold the x and y translation, which is where the bitmap's
			// (0, 0) appears in the view.
			matrix.getValues(arr);
			_rotateDegree += 5;
			_rotateDegree = _rotateDegree % 360;
			// postRotate applies after the existing transform, so the turn happens in screen space
			// and adds to any pinch rotation.
			matrix.postRotate(-5, arr[2], arr[5]);
			view.setImageMatrix(matrix);
		} catch (Exception e) {
			logException("rotateLeft", e);
			showToast("Failed to Rotate Image");
		}
	}

	/**
	 * Same as rotateLeft but 5 degrees clockwise.
	 */
	private void rotateRight() {
		try {
			float[] arr = new float[9];
			matrix.getValues(arr);
			_rotateDegree += 5;
			_rotateDegree = _rotateDegree % 360;
			// Positive angles turn clockwise on screen because the y axis points down.
			matrix.postRotate(5, arr[2], arr[5]);
			view.setImageMatrix(matrix);
		} catch (Exception e) {
			logException("rotateRight", e);
			showToast("Failed to Rotate Image");
		}
	}

	/**
	 * Mirrors the ghost bitmap itself horizontally. The on-screen transform is untouched.
	 */
	private void flip() {
		try {
			Matrix flipMatrix = new Matrix();
			flipMatrix.preScale(-1.0f, 1.0f);
			// createBitmap shifts the mirrored pixels back into a bitmap of the same size, so the
			// ghost keeps its place on screen.
			Bitmap flipped = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(),
					flipMatrix, true);
			// createBitmap may hand back an immutable bitmap and a Canvas needs a mutable one, so
			// a mutable copy is made when needed.
			bitmapOrg = flipped.isMutable() ? flipped : flipped.copy(Bitmap.Config.ARGB_8888, true);
			view.setImageBitmap(bitmapOrg);
			// The eraser canvas must wrap the new bitmap.
			_ghostCanvas = new Canvas(bitmapOrg);
		} catch (Exception e) {
			logException("flip", e);
			showToast("Failed to Flip Image");
		}
	}

	/**
	 * Lets the user take the ghost from the device gallery or from the built-in list.
	 */
	private void ghostSelection() {
		dialog_selection = new Dialog(mContext);
		dialog_selection.setContentView(R.layout.ghost_dialog);
		dialog_selection.setTitle("Select Gallery");

		Button custom_gallery = (Button) dialog_selection.findViewById(R.id.custom);
		custom_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picked image comes back in onActivityResult under RESULT_LOAD_IMAGE.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});

		Button default_gallery = (Button) dialog_selection.findViewById(R.id.autoghost);
		default_gallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The built-in list opens over this dialog, which stays open until a ghost is
				// picked.
				ghostPicker();
			}
		});

		Button cancel = (Button) dialog_selection.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_selection.dismiss();
			}
		});

		dialog_selection.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for the gallery pick are handled. A cancelled pick leaves the ghost
		// unchanged.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			try {
				Uri selectedImage = data.getData();
				String picturePath = null;
				// The DATA column holds a file path for pictures stored as files; some sources
				// give none, which the byte fallback below handles.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						// getColumnIndex returns -1 when the provider has no such column.
						if (columnIndex >= 0) {
							picturePath = cursor.getString(columnIndex);
						}
					}
					cursor.close();
				}

				// Reset before loading so setGhost shows the new ghost fully opaque.
				opacity = 255;
				if (picturePath != null) {
					loadCustomGhost(picturePath);
				} else {
					// No file path for this picture: read its bytes through the content resolver.
					InputStream in = getContentResolver().openInputStream(selectedImage);
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					// Copies the stream 8 KB at a time until read returns -1 at the end.
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
					in.close();
					loadCustomGhost(bytes.toByteArray());
				}
				if (opacitySeekbar != null) {
					// setProgress calls onProgressChanged only if the value changes; when it is
					// already 255, setGhost has applied that alpha.
					opacitySeekbar.setProgress(opacity);
				}
			} catch (Exception e) {
				logException("onActivityResult", e);
				showToast("Failed to load Custom Ghost");
			}
			// Closed after failures too, so the user returns to the camera screen.
			if (dialog_selection != null) {
				dialog_selection.dismiss();
			}
		}
	}

	/**
	 * Returns the subsample factor based on the shorter side.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example with 512x512: a 3000x2000 photo gives round(2000 / 512) = 4 and a 600x400 one
		// gives round(400 / 512) = 1. A 520x100 image gives 0, which the decoder treats like 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * The first pass reads only the dimensions; the second decodes with the computed factor.
	 * Returns null if the file cannot be decoded.
	 */
	private static Bitmap decodeSampledBitmapFromResource(String s, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is
		// returned.
		BitmapFactory.decodeFile(s, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(s, options);
	}

	/**
	 * Caps the image at 1024 px while keeping its aspect ratio.
	 */
	private Bitmap resizeImage(Bitmap photo) {
		Bitmap edit_btm = photo;
		try {
			double width = edit_btm.getWidth();
			double height = edit_btm.getHeight();
			// Whenever the width is over 1024 it becomes 1024 and the height follows: 2048x1536
			// becomes 1024x768.
			if (width > 1024 && height > 1024) {
				height = (height / width) * 1024.0;
				width = 1024.0;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width, (int) height, true);
			} else if (width > 1024) {
				height = (height / width) * 1024.0;
				width = 1024.0;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width, (int) height, true);
			} else if (height > 1024) {
				// Example: 800x2000 becomes 409x1024, since 0.4 * 1024 = 409.6 is truncated.
				width = (width / height) * 1024.0;
				height = 1024.0;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width, (int) height, true);
			}
		} catch (Exception e) {
			logException("resizeImage", e);
		}
		// Returns the input itself when no scaling was needed or scaling threw.
		return edit_btm;
	}

	/**
	 * Shows the built-in ghost list. image_id must already hold one entry per row.
	 */
	private void ghostPicker() {
		try {
			frame_flag = false;
			// image_id holds 28 entries here, one per row of three ghosts.
			selectedAdapter = new SelectedAdapter(this, R.id.ghostIcon, image_id);
			selectedAdapter.setNotifyOnChange(true);
			dialog = new Dialog(mContext);
			dialog.setContentView(R.layout.activity_ghost_choice);
			dialog.setTitle("Select Ghost");

			listview = (ListView) dialog.findViewById(R.id.ghostList);
			listview.setAdapter(selectedAdapter);

			dialog.show();
		} catch (Exception e) {
			logException("ghostPicker", e);
			showToast("Failed to load Ghosts");
		}
	}

	/**
	 * frame_flag tells the adapter and its click handler to show and apply frames instead of
	 * ghosts.
	 */
	private void framesPicker() {
		try {
			frame_flag = true;
			selectedAdapter = null;
			selectedAdapter = new SelectedAdapter(this, R.id.ghostIcon, image_id);
			selectedAdapter.setNotifyOnChange(true);

			dialog_frame = new Dialog(mContext);
			dialog_frame.setContentView(R.layout.activity_ghost_choice);
			dialog_frame.setTitle("Select Frame");

			listview = (ListView) dialog_frame.findViewById(R.id.ghostList);
			listview.setAdapter(selectedAdapter);

			dialog_frame.show();
		} catch (Exception e) {
			logException("framesPicker", e);
			showToast("Failed to load Frames");
		}
	}

	/**
	 * List rows with three icons each; each column's ids are offsets from a base id. The prev_
	 * ids are displayed, and the full-size ids are stored in the view tag and decoded on tap.
	 */
	private class SelectedAdapter extends ArrayAdapter<String> {

		/**
		 * Full-size ids for the three columns; each prev_ array holds the thumbnail at the same
		 * position.
		 */
		private int[] ghost_arr;
		private int[] prev_ghost_arr;
		private int[] ghost_arr1;
		private int[] prev_ghost_arr1;
		private int[] ghost_arr2;
		private int[] prev_ghost_arr2;
		private int[] frame_arr;
		private int[] prev_frame_arr;
		private int[] frame_arr1;
		private int[] prev_frame_arr1;
		private int[] frame_arr2;
		private int[] prev_frame_arr2;

		/**
		 * ghost_div1 and frame_div1 end up as the starting offset of the third column once the
		 * constructor's loops finish.
		 */
		private int ghost_div = 0;
		private int ghost_div1 = 0;
		private int frame_div = 0;
		private int frame_div1 = 0;

		/**
		 * Total images in each set; each total is split into three equal columns.
		 */
		private int ghost_num = 84;
		private int frame_num = 27;

		/**
		 * One handler for all three icons of a row: it applies the frame or the ghost whose id is
		 * in the tapped view's tag.
		 */
		private final OnClickListener iconClick = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The tag is the resource id boxed by getView, so the cast succeeds for these
					// icons.
					int id = (Integer) arg0.getTag();
					Bitmap bmpOrg = BitmapFactory.decodeResource(ManualMode.this.getResources(), id);

					if (frame_flag == true) {
						// Frames are scaled to the same screen-minus-25 size as addFrameView.
						Bitmap b = Bitmap.createScaledBitmap(bmpOrg, screenWidth, screenHeight - 25, true);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						// PNG keeps the alpha channel; the quality 0 has no effect for this
						// lossless format.
						b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						recycle(b);
						recycle(bmpOrg);
						// The frame travels as bytes because loadFrameInManualMode and
						// loadCustomGhost both take encoded images.
						loadFrameInManualMode(bitmapdata);
						dialog_frame.dismiss();
					} else {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmpOrg.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						// Reset before loading so the new ghost starts fully opaque.
						opacity = 255;
						recycle(bmpOrg);
						loadCustomGhost(bitmapdata);
						if (opacitySeekbar != null) {
							opacitySeekbar.setProgress(opacity);
						}
						// A ghost pick closes both the list dialog and the source-selection dialog.
						dialog.dismiss();
						dialog_selection.dismiss();
					}
					// The adapter is dropped after a pick; the picker builds a new one each time.
					selectedAdapter = null;
					listview = null;
					// Asks the runtime to collect the dropped bitmaps; it is only a hint.
					System.gc();
				} catch (Exception e) {
					logException("SelectedAdapter - onClick", e);
					showToast("Failed to load Image");
				}
			}
		};

		public SelectedAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);

			// 84 / 3 gives 28 ghost rows and 27 / 3 gives 9 frame rows.
			ghost_div = ghost_num / 3;
			frame_div = frame_num / 3;

			// Arrays hold ghost_div + 1 = 29 rows; getView reads only rows 0 to 27 because
			// image_id has 28 entries.
			ghost_arr = new int[ghost_div + 1];
			prev_ghost_arr = new int[ghost_div + 1];
			ghost_arr1 = new int[ghost_div + 1];
			prev_ghost_arr1 = new int[ghost_div + 1];
			ghost_arr2 = new int[ghost_div + 1];
			prev_ghost_arr2 = new int[ghost_div + 1];

			frame_arr = new int[frame_div + 1];
			prev_frame_arr = new int[frame_div + 1];
			frame_arr1 = new int[frame_div + 1];
			prev_frame_arr1 = new int[frame_div + 1];
			frame_arr2 = new int[frame_div + 1];
			prev_frame_arr2 = new int[frame_div + 1];
			int i;
			// Drawable resource ids are consecutive, so each image is found by offset from the
			// first one.
			for (i = 0; i < (ghost_div + 1); i++) {
				ghost_arr[i] = R.drawable.ghost + i;
				prev_ghost_arr[i] = R.drawable.prev_ghost + i;
			}

			for (i = 0; i < (ghost_div + 1); i++) {
				// After this loop ghost_div1 is 28 + 28 = 56, so the columns cover offsets 0 to
				// 27, 28 to 55 and 56 to 83: the 84 ghosts.
				ghost_div1 = ghost_div + i;
				ghost_arr1[i] = ghost_div + R.drawable.ghost + i;
				prev_ghost_arr1[i] = ghost_div + R.drawable.prev_ghost + i;
			}

			for (i = 0; i < (ghost_div + 1); i++) {
				ghost_arr2[i] = ghost_div1 + R.drawable.ghost + i;
				prev_ghost_arr2[i] = ghost_div1 + R.drawable.prev_ghost + i;
			}

			for (i = 0; i < (frame_div + 1); i++) {
				frame_arr[i] = R.drawable.frame + i;
				prev_frame_arr[i] = R.drawable.prev_frame + i;
			}

			for (i = 0; i < (frame_div + 1); i++) {
				// Likewise frame_div1 ends at 9 + 9 = 18, so frames take offsets 0 to 8, 9 to 17
				// and 18 to 26.
				frame_div1 = frame_div + i;
				frame_arr1[i] = frame_div + R.drawable.frame + i;
				prev_frame_arr1[i] = frame_div + R.drawable.prev_frame + i;
			}

			for (i = 0; i < (frame_div + 1); i++) {
				frame_arr2[i] = frame_div1 + R.drawable.frame + i;
				prev_frame_arr2[i] = frame_div1 + R.drawable.prev_frame + i;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; every bind resets images, tags and listeners, so no row
			// keeps ids from its previous position.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.selected_row, null);
			}

			ImageView imgview = (ImageView) v.findViewById(R.id.ghostIcon);
			ImageView imgview1 = (ImageView) v.findViewById(R.id.ghostIcon1);
			ImageView imgview2 = (ImageView) v.findViewById(R.id.ghostIcon2);

			// frame_flag is read at bind time, so one adapter class serves both pickers.
			if (frame_flag == true) {
				imgview.setImageResource(prev_frame_arr[position]);
				imgview1.setImageResource(prev_frame_arr1[position]);
				imgview2.setImageResource(prev_frame_arr2[position]);

				imgview.setTag(frame_arr[position]);
				imgview1.setTag(frame_arr1[position]);
				imgview2.setTag(frame_arr2[position]);
			} else {
				imgview.setImageResource(prev_ghost_arr[position]);
				imgview1.setImageResource(prev_ghost_arr1[position]);
				imgview2.setImageResource(prev_ghost_arr2[position]);

				imgview.setTag(ghost_arr[position]);
				imgview1.setTag(ghost_arr1[position]);
				imgview2.setTag(ghost_arr2[position]);
			}

			imgview.setOnClickListener(iconClick);
			imgview1.setOnClickListener(iconClick);
			imgview2.setOnClickListener(iconClick);

			return v;
		}
	}

	// =============================Camera controls=============================

	private void EffectSelection() {
		dialog_effect_selection = new Dialog(mContext);
		dialog_effect_selection.setContentView(R.layout.effect_dialog);
		dialog_effect_selection.setTitle("Select Effects");

		Button white_balance = (Button) dialog_effect_selection.findViewById(R.id.whitebal);
		white_balance.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The list is read from the preview's camera; the effects button is hidden
					// while the front camera is in use.
					parameters = cameraPreview.getParameters();
					effect_id = parameters.getSupportedWhiteBalance();
					EffectsPicker();
				} catch (Exception e) {
					logException("onClick - whitebal", e);
					showToast("Failed to load Effects");
				}
			}
		});

		// Color Effects
		Button color_effects = (Button) dialog_effect_selection.findViewById(R.id.color);
		color_effects.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					parameters_effects = cameraPreview.getParameters();
					color_effect_id = parameters_effects.getSupportedColorEffects();
					colorEffectsPicker();
				} catch (Exception e) {
					logException("onClick - color", e);
					showToast("Failed to load Color Effects");
				}
			}
		});

		// Anti Banding
		Button anti_banding = (Button) dialog_effect_selection.findViewById(R.id.antibanding);
		anti_banding.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					parameters_antibanding = cameraPreview.getParameters();
					antibanding_id = parameters_antibanding.getSupportedAntibanding();
					antiBandingPicker();
				} catch (Exception e) {
					logException("onClick - antibanding", e);
					showToast("Failed to load Antibanding");
				}
			}
		});

		Button cancel = (Button) dialog_effect_selection.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_effect_selection.dismiss();
			}
		});

		dialog_effect_selection.show();
	}

	private void EffectsPicker() {
		try {
			dialog_effect = new Dialog(mContext);
			dialog_effect.setContentView(R.layout.activity_ghost_choice);
			dialog_effect.setTitle("Select Effect");
			listview = (ListView) dialog_effect.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, effect_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The picked value is applied in lower case, then the list is dropped until
					// the button fetches it again.
					Applyeffects(effect_id.get(position).toLowerCase());
					effect_id = null;
					dialog_effect.dismiss();
				}
			});
			dialog_effect.show();
		} catch (Exception e) {
			logException("EffectsPicker", e);
			showToast("Failed to load Effects");
		}
	}

	private void colorEffectsPicker() {
		try {
			dialog_color_effect = new Dialog(mContext);
			dialog_color_effect.setContentView(R.layout.activity_ghost_choice);
			dialog_color_effect.setTitle("Select Color Effects");
			listview = (ListView) dialog_color_effect.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, color_effect_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ApplyColorEffects(color_effect_id.get(position).toLowerCase());
					color_effect_id = null;
					dialog_color_effect.dismiss();
				}
			});
			dialog_color_effect.show();
		} catch (Exception e) {
			logException("colorEffectsPicker", e);
			showToast("Error while loading Color Effects");
		}
	}

	private void antiBandingPicker() {
		try {
			dialog_antibanding = new Dialog(mContext);
			dialog_antibanding.setContentView(R.layout.activity_ghost_choice);
			dialog_antibanding.setTitle("Select AntiBanding");
			listview = (ListView) dialog_antibanding.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, antibanding_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ApplyAntibanding(antibanding_id.get(position).toLowerCase());
					antibanding_id = null;
					dialog_antibanding.dismiss();
				}
			});
			dialog_antibanding.show();
		} catch (Exception e) {
			logException("antiBandingPicker", e);
			showToast("Error while loading Antibanding");
		}
	}

	/**
	 * The parameters of the camera in use: the switched one, or else the preview's.
	 */
	private Camera.Parameters activeParameters() {
		if (cam != null)
			return cam.getParameters();
		return cameraPreview.getParameters();
	}

	/**
	 * Writes params to the camera in use.
	 */
	private void applyParameters(Camera.Parameters params) {
		if (cam != null)
			cam.setParameters(params);
		else
			cameraPreview.getCamera().setParameters(params);
	}

	private void Applyeffects(String effect) {
		try {
			// Parameters are read fresh, so only white balance changes and other settings keep
			// their current values.
			Camera.Parameters params = activeParameters();
			params.setWhiteBalance(effect);
			applyParameters(params);
		} catch (Exception e) {
			logException("Applyeffects", e);
			showToast("Error while Applying Effect");
		}
	}

	private void ApplyColorEffects(String color) {
		try {
			Camera.Parameters params = activeParameters();
			params.setColorEffect(color);
			applyParameters(params);
		} catch (Exception e) {
			logException("ApplyColorEffects", e);
			showToast("Error while Applying Effect");
		}
	}

	private void ApplyAntibanding(String anti) {
		try {
			Camera.Parameters params = activeParameters();
			params.setAntibanding(anti);
			applyParameters(params);
		} catch (Exception e) {
			logException("ApplyAntibanding", e);
			showToast("Error while Applying Antibanding");
		}
	}

	private void resolutionPicker() {
		try {
			dialog_res = new Dialog(mContext);
			dialog_res.setContentView(R.layout.activity_ghost_choice);
			dialog_res.setTitle("Select Resolution");
			listview = (ListView) dialog_res.findViewById(R.id.ghostList);
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, res_id);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The list is dropped after a pick and rebuilt each time the button is pressed.
					applyResolution(res_id.get(position));
					res_id = null;
					dialog_res.dismiss();
				}
			});
			dialog_res.show();
		} catch (Exception e) {
			logException("resolutionPicker", e);
			showToast("Failed to load Resolution");
		}
	}

	/**
	 * Splits "WxH" on 'X' and sets that picture size on the camera in use.
	 */
	private void applyResolution(String resol) {
		try {
			stkn = new StringTokenizer(resol, "X");
			// Example: 1600X1200 gives the tokens 1600 and 1200. Each pass takes two tokens, and
			// the strings built by the resolution button always have exactly two.
			while (stkn.hasMoreTokens()) {
				res_width = stkn.nextToken();
				res_height = stkn.nextToken();
			}
			width_res = Integer.parseInt(res_width);
			height_res = Integer.parseInt(res_height);
			resolution.setText(width_res + "X" + height_res);

			// Reuses parameters from the resolution button rather than reading them again.
			parameters.setPictureSize(width_res, height_res);
			applyParameters(parameters);
			try {
				// The preview is restarted after the change; a failure here is only logged and the
				// picture size stays written.
				if (cam != null)
					cam.startPreview();
				else
					cameraPreview.getCamera().startPreview();
			} catch (Exception e) {
				logException("applyResolution - startPreview", e);
			}
		} catch (Exception e) {
			logException("applyResolution", e);
			showToast("Failed to set Resolution");
		}
	}

	/**
	 * Splits the comma separated value of "key=..." in the flattened parameters into result.
	 */
	private void extractStringParam(String text, String key, List<String> result) {
		try {
			// Example: in ...;iso-values=auto,100,200;iso=auto the first match of the key is
			// found, the text after = is cut at ; to auto,100,200, and result gets auto, 100 and
			// 200. A missing key leaves result unchanged, and a value with no ; after it runs to
			// the end of the text.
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
			logException("extractStringParam", e);
		}
	}

	private void setISO(final String newISO) {
		try {
			// Sets the raw "iso" key to one of the strings taken from "iso-values".
			Camera c = (cam != null) ? cam : cameraPreview.getCamera();
			Camera.Parameters p = c.getParameters();
			if (p != null) {
				// set writes the raw key, so a value the camera rejects makes setParameters throw
				// and ends in the toast below.
				p.set("iso", newISO);
				c.setParameters(p);
				Toast.makeText(this, newISO, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			logException("setISO", e);
			showToast("Failed to set ISO");
		}
	}

	// For turning on Flash
	private void flashOn() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			Toast.makeText(getApplicationContext(), "Flash is On", Toast.LENGTH_SHORT).show();
			Camera c = (cam != null) ? cam : cameraPreview.getCamera();
			Camera.Parameters params = c.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			c.setParameters(params);
			// The preview is restarted after setting the mode; flashOff does not restart it.
			c.startPreview();
			// flash_flag true means the next click turns the flash on.
			flash_flag = false;
		} else {
			Toast.makeText(getApplicationContext(), "System has no Flash", Toast.LENGTH_SHORT).show();
		}
	}

	private void flashOff() {
		Toast.makeText(getApplicationContext(), "Flash is Off", Toast.LENGTH_SHORT).show();
		Camera c = (cam != null) ? cam : cameraPreview.getCamera();
		Camera.Parameters params = c.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		c.setParameters(params);
		flash_flag = true;
	}

	private Camera openFrontFacingCamera() {
		return openFacingCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private Camera openBackFacingCamera() {
		return openFacingCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Opens the camera facing the given way and starts its preview on the preview's surface.
	 * Starts as the preview's camera, which is returned unchanged when none faces that way or
	 * opening fails.
	 */
	private Camera openFacingCamera(int facing) {
		Camera opened = cameraPreview.getCamera();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		// The first camera facing the wanted way is used; the break stops the search even when
		// opening it failed.
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.getCameraInfo(camIdx, cameraInfo);
			if (cameraInfo.facing == facing) {
				try {
					opened = Camera.open(camIdx);
					try {
						// A failed setPreviewDisplay is only logged, and startPreview is still
						// attempted.
						opened.setPreviewDisplay(cameraPreview.getHolder());
					} catch (IOException e) {
						logException("openFacingCamera - setPreviewDisplay", e);
					}
					try {
						opened.startPreview();
						// The preview flag now refers to the newly opened camera.
						cameraPreview.setPreviewFlag(true);
					} catch (Exception e) {
						logException("openFacingCamera - startPreview", e);
						showToast("Failed to start Camera preview");
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
					logException("openFacingCamera", e);
					showToast("Camera failed to open");
				}
				break;
			}
		}
		return opened;
	}

	// =============================Capture and save=============================

	private void take_save_picture() {
		// To Get Boolean Value from preference
		final boolean autofocus = PreferenceManager.getDefaultSharedPreferences(ManualMode.this).getBoolean(
				"autofocus", false);

		buttonTakePicture = (ImageButton) findViewById(R.id.manual_save);
		buttonTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the first click captures; the activity finishes after saving.
				if (snapshot) {
					snapshot = false;
					try {
						Camera c = (cam != null) ? cam : cameraPreview.getCamera();
						if (autofocus) {
							// The picture is taken whether focus succeeded or not.
							c.autoFocus(new Camera.AutoFocusCallback() {
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									takePicture();
								}
							});
						} else {
							takePicture();
						}
					} catch (Exception e) {
						snapshot = true;
						logException("onClick - save", e);
						showToast("Failed to Capture Image");
					}
				}
			}
		});
	}

	private void takePicture() {
		try {
			// The camera calls the shutter, raw and JPEG callbacks in that order; only the JPEG
			// one does work.
			if (cam != null)
				cam.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
			else
				cameraPreview.getCamera().takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
		} catch (Exception e) {
			snapshot = true;
			logException("takePicture", e);
			showToast("Failed to Capture Image");
		}
	}

	private Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/**
	 * Only the JPEG callback does any work.
	 */
	private Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] arg0, Camera arg1) {
		}
	};

	/**
	 * Decodes the JPEG, mirrors it for the front camera, and takes copies of the ghost and frame
	 * layers as they are on screen. ImageSave then writes and merges them in the background.
	 */
	private Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] arg0, Camera arg1) {
			// ImageSave is started after this try whether or not it failed; without a photo
			// saving() throws, deletes background.jpg, and combineImages() fails too, so success
			// stays false and the error toast shows.
			try {
				// Any photo left from an earlier capture is released first.
				recycle(tempBitmap);
				tempBitmap = null;
				if (arg0 == null) {
					Toast.makeText(ManualMode.this, "Cannot Take Picture", Toast.LENGTH_SHORT).show();
				} else {
					// The full-resolution JPEG is decoded here; saving() scales it down later.
					tempBitmap = BitmapFactory.decodeByteArray(arg0, 0, arg0.length);
				}

				// The front camera's image is mirrored horizontally before anything else uses it.
				if (camera_flag && tempBitmap != null) {
					try {
						Matrix mirror = new Matrix();
						mirror.preScale(-1, 1);
						tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
								tempBitmap.getHeight(), mirror, true);
					} catch (Exception e) {
						logException("onPictureTaken - mirror", e);
					}
				}

				recycle(overlay);
				// The views are copied now, at capture time, so later touches cannot change what
				// gets saved.
				overlay = layerOf(view);
				recycle(frame_overlay);
				frame_overlay = layerOf(frameview);
			} catch (Exception e) {
				logException("onPictureTaken", e);
				Toast.makeText(ManualMode.this, "Error while Geting image from Camera", Toast.LENGTH_SHORT).show();
			}
			(new ImageSave()).execute();
		}
	};

	/**
	 * A copy of the view's drawing cache: the view as displayed, with its matrix, alpha and erased
	 * pixels. When the cache cannot be built the view is drawn into a bitmap of its size.
	 */
	private Bitmap layerOf(View layer) {
		Bitmap copy = null;
		// The cache bitmap belongs to the view and is released when caching is turned off, so it
		// is copied first.
		layer.setDrawingCacheEnabled(true);
		Bitmap cache = layer.getDrawingCache();
		if (cache != null) {
			copy = cache.copy(Bitmap.Config.ARGB_8888, false);
		}
		layer.setDrawingCacheEnabled(false);
		// The fallback draws the view straight into a new bitmap; a view not yet laid out has size
		// 0 and yields null.
		if (copy == null && layer.getWidth() > 0 && layer.getHeight() > 0) {
			copy = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
			layer.draw(new Canvas(copy));
		}
		return copy;
	}

	/**
	 * Runs on the background thread. Writes background.jpg, overlay.png and frame.png to TempGhost
	 * at the photo's size, at most 1024 wide, which combineImages() then reads back.
	 */
	private void saving() {
		try {
			double width = tempBitmap.getWidth();
			double height = tempBitmap.getHeight();
			// Example: a 4000x3000 photo becomes 1024x768, and a 3000x4000 one becomes 1024x1365,
			// since only the width is capped.
			if ((width > 1024) || (height > 1024)) {
				double max = 1024;
				double multiplicator = height / width;
				height = max * multiplicator;
				width = max;
			}
			// Rescaled even when the size is unchanged; the result is what gets written.
			tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) width, (int) height, true);

			// Background
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] bitmapdata = stream.toByteArray();
			recycle(tempBitmap);
			saveTempImage(bitmapdata, "background");

			// Ghost layer
			overlay = Bitmap.createScaledBitmap(overlay, (int) width, (int) height, true);
			stream = new ByteArrayOutputStream();
			// PNG keeps transparency, so erased and empty areas show the photo after merging.
			overlay.compress(Bitmap.CompressFormat.PNG, 0, stream);
			bitmapdata = stream.toByteArray();
			recycle(overlay);
			saveTempImage(bitmapdata, "overlay");

			// Frame layer
			frame_overlay = Bitmap.createScaledBitmap(frame_overlay, (int) width, (int) height, true);
			stream = new ByteArrayOutputStream();
			frame_overlay.compress(Bitmap.CompressFormat.PNG, 0, stream);
			bitmapdata = stream.toByteArray();
			recycle(frame_overlay);
			saveTempImage(bitmapdata, "frame");
		} catch (Exception e) {
			// A failed capture leaves no background behind, so combineImages() cannot save an
			// earlier capture's files as this one.
			new File(Environment.getExternalStorageDirectory() + "/TempGhost/background.jpg").delete();
			logException("saving", e);
		}
	}

	/**
	 * Files in TempGhost are overwritten on every capture. "frame" and "overlay" become .png and
	 * any other name becomes .jpg, matching what combineImages() reads.
	 */
	private void saveTempImage(byte[] bitmapdata, String fileName) {
		try {
			String fpath = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(fpath + "/TempGhost");
			// mkdirs creates TempGhost and any missing parent on first use.
			if (!filePath.exists())
				filePath.mkdirs();

			if (fileName.equals("frame")) {
				fileName = fileName + ".png";
			} else if (fileName.equals("overlay")) {
				fileName = fileName + ".png";
			} else {
				fileName = fileName + ".jpg";
			}
			File output = new File(filePath, fileName);
			Uri uriSavedImage = Uri.fromFile(output);
			// try-with-resources closes the stream even when write throws.
			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
		} catch (FileNotFoundException e) {
			logException("saveTempImage - not found", e);
		} catch (Exception e) {
			logException("saveTempImage", e);
		}
	}

	/**
	 * Draws background, ghost layer and frame layer at the origin in that order, so the frame ends
	 * up on top, then saves the result as JPEG.
	 */
	private void combineImages() {
		try {
			File filePath = new File(Environment.getExternalStorageDirectory().getPath() + "/TempGhost");
			/* Merging background */
			Bitmap layer = BitmapFactory.decodeFile(filePath + "/background.jpg");
			int width = layer.getWidth();
			int height = layer.getHeight();
			// A new ARGB_8888 bitmap is mutable, which the Canvas over it needs.
			Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas comboImage = new Canvas(combined);
			comboImage.drawBitmap(layer, 0f, 0f, null);
			recycle(layer);

			/* Merging Ghost */
			layer = BitmapFactory.decodeFile(filePath + "/overlay.png");
			// overlay.png and frame.png match the background's size because saving() scaled all
			// three to it.
			comboImage.drawBitmap(layer, 0f, 0f, null);
			recycle(layer);

			/* Merging Frame */
			layer = BitmapFactory.decodeFile(filePath + "/frame.png");
			comboImage.drawBitmap(layer, 0f, 0f, null);
			recycle(layer);

			/* Merged Image Saving */
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			combined.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] bitmapdata = bytes.toByteArray();
			saveImage(bitmapdata);
			recycle(combined);

			// Asks the media scanner to add the saved picture so that galleries show it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(
					Environment.getExternalStorageDirectory() + "/DCIM/GhostCam", file_name))));
		} catch (Exception e) {
			logException("combineImages", e);
		}
	}

	/**
	 * The file name is a millisecond timestamp, prefixed with "inputname" when "fileprefix" is
	 * set. With "defaultpath" set, the bytes go to a new MediaStore entry instead of
	 * DCIM/GhostCam. success becomes true only after the whole write completes.
	 */
	private void saveImage(byte[] bitmapdata) {
		// name defaults to empty, so the prefix option with no name set gives just the millisecond
		// count.
		String name = PreferenceManager.getDefaultSharedPreferences(ManualMode.this).getString("inputname", "");
		try {
			String fpath = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(fpath + "/DCIM/GhostCam");
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			String fileName;
			if (PreferenceManager.getDefaultSharedPreferences(ManualMode.this).getBoolean("fileprefix", false)) {
				// Example: with the name ghost the file is ghost followed by the current
				// millisecond count and .jpg.
				fileName = name + String.valueOf(System.currentTimeMillis()) + ".jpg";
			} else {
				fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			}
			File output = new File(filePath, fileName);
			// file_name is recorded before the write, so ImagePreview receives a name even when
			// the write fails.
			file_name = fileName;
			Uri uriSavedImage;
			if (PreferenceManager.getDefaultSharedPreferences(ManualMode.this).getBoolean("defaultpath", false)) {
				// insert creates an empty entry in the shared images collection and returns the
				// Uri that is then written to.
				uriSavedImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new ContentValues());
			} else {
				uriSavedImage = Uri.fromFile(output);
			}

			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
			success = true;
		} catch (FileNotFoundException e) {
			logException("saveImage - not found", e);
		} catch (Exception e) {
			logException("saveImage", e);
		}
	}

	/**
	 * Saves and combines the images in the background while the progress dialog is shown, then
	 * opens ImagePreview with the saved name and mode "manualMode".
	 */
	private class ImageSave extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is up before any file
			// work starts.
			prog.show();
		}

		/**
		 * Order matters: combineImages() reads the files that saving() has just written.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			saving();
			combineImages();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			prog.dismiss();
			if (success) {
				Toast.makeText(getApplicationContext(), "Image saved with success", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Error during image saving", Toast.LENGTH_SHORT).show();
			}
			previewExtras.putString("name", file_name);
			previewExtras.putString("mode", "manualMode");

			intent = new Intent(ManualMode.this, ImagePreview.class);
			intent.putExtras(previewExtras);
			// finish comes first; startActivity still launches ImagePreview, and this screen
			// leaves the back stack.
			finish();
			startActivity(intent);
		}
	}

	// =============================Lifecycle=============================

	@Override
	public void onBackPressed() {
		// super finishes the activity; MainMenu is then started explicitly.
		super.onBackPressed();
		intent = new Intent(this, MainMenu.class);
		finish();
		startActivity(intent);
	}

	private void logException(String where, Exception e) {
		// Prints the trace locally and passes the location, message and exception on to
		// UtilityManager.
		e.printStackTrace();
		UtilityManager.LogException("ManualMode - " + where + "\n" + e.getLocalizedMessage(), ManualMode.this, e,
				"ManualMode");
	}

	private void showToast(String message) {
		// Used for failures; the status toasts elsewhere use LENGTH_SHORT.
		Toast.makeText(ManualMode.this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Ignores null and already-recycled bitmaps, so calling it twice on the same bitmap is
	 * harmless.
	 */
	private void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Recycles every held bitmap and drops the references. The camera itself is released by
	 * CameraPreview when its surface goes.
	 */
	private void clearAll() {
		recycle(bitmapOrg);
		recycle(frame_bitmapOrg);
		recycle(tempBitmap);
		recycle(overlay);
		recycle(frame_overlay);
		bitmapOrg = null;
		frame_bitmapOrg = null;
		tempBitmap = null;
		overlay = null;
		frame_overlay = null;
		_ghostCanvas = null;
		controlInflater = null;
		selectedAdapter = null;
		adapter = null;
		listview = null;
		dialog = null;
		dialog_frame = null;
		dialog_selection = null;
		dialog_effect = null;
		dialog_res = null;
		dialog_effect_selection = null;
		dialog_color_effect = null;
		dialog_antibanding = null;
		image_id = null;
		res_id = null;
		effect_id = null;
		color_effect_id = null;
		antibanding_id = null;
		stkn = null;
	}

	@Override
	protected void onDestroy() {
		try {
			// Bitmaps are cleared before super.onDestroy; an exception from either is printed and
			// swallowed.
			clearAll();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
