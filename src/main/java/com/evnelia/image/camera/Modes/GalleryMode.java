/*
 * Shows a photo full-screen with two image layers stacked on top of it: a "ghost" image the user
 * can drag, pinch-zoom, rotate, flip, fade and partly erase, and a frame image that fills the
 * screen. onCreate reads the photo path and hands it to loadGalleryPhoto, which decodes it and
 * then builds the views in a fixed order: addGalleryView, then addFrameView, then galleryMode,
 * which wires the touch and button handlers. The ghost's placement lives in the shared field
 * matrix, and its pixels live in bitmapOrg, which the eraser draws into through _ghostCanvas. New
 * ghosts come from bundled drawables through SelectedAdapter or from the system image picker
 * through onActivityResult. Saving runs in ImageSave: it copies the on-screen layers on the UI
 * thread, writes three temporary files, layers them into one JPEG and then opens ImagePreview.
 */
package com.evnelia.image.camera.Modes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.MyPreview.GalleryImage;
import com.evnelia.image.camera.MyPreview.ImagePreview;

import is.calnovio.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the click listener for the save button, through onClick at the end of the
 * class; every other button gets its own anonymous listener in galleryMode.
 */
@SuppressLint("DrawAllocation")
public class GalleryMode extends Activity implements OnClickListener {

	/**
	 * Holds the two pointers' coordinates from the moment a second finger lands. While it is
	 * non-null, ZOOM moves also rotate. It is cleared on each first-finger down and on up.
	 */
	float[] lastEvent = null;
	/**
	 * Angle in degrees between the two fingers when the second finger landed. Each rotation during
	 * the zoom is measured from this angle.
	 */
	float d = 0f;
	/**
	 * Current angle between the two fingers during a zoom; the difference newRot - d is the
	 * rotation applied.
	 */
	float newRot = 0f;

	/**
	 * Transform applied to the ghost view. rgX and rgY also invert it to turn touch points into
	 * bitmap pixels, and each path or byte ghost loader resets it.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts. Each move rebuilds matrix from this
	 * snapshot, so the offsets and scales stay relative to the gesture start and do not pile up
	 * from one move to the next.
	 */
	private Matrix savedMatrix = new Matrix();

	
	private ImageView view = null; 
	private ImageView frameview = null;
	/**
	 * Request code for the system image picker; onActivityResult acts only on this code.
	 */
	private static int RESULT_LOAD_IMAGE = 1; 

	
	/**
	 * Gesture states for the touch listener. In eraser mode, DRAG also means that a stroke is in
	 * progress.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private int mode = NONE;

	
	/**
	 * Touch point of the first finger. Drag offsets are measured from here.
	 */
	private PointF start = new PointF();
	/**
	 * Midpoint between the two fingers at pointer-down; it is the pivot for pinch scaling.
	 */
	private PointF mid = new PointF();
	/**
	 * Finger spacing at pointer-down. The zoom scale is the current spacing divided by this value.
	 */
	private float oldDist = 1f;

	/**
	 * The ghost bitmap shown in the view, an ARGB_8888 copy that _ghostCanvas draws into when
	 * erasing. frame_bitmapOrg is the frame shown in frameview.
	 */
	private Bitmap bitmapOrg = null;
	private Bitmap frame_bitmapOrg = null;

	private SeekBar opacitySeekbar;

	
	
	
	private int width = 0;
	private int height = 0;

	private int _rotateDegree = 0;

	private LayoutInflater controlInflater = null;

	private GalleryImage galleryImage = null;

	/**
	 * Name of the last saved output file. saveImage sets it; the media scan and ImagePreview's
	 * extras then read it.
	 */
	private String file_name; 
	/**
	 * Tracks whether the opacity seekbar is showing, so the opacity button can toggle it.
	 */
	private boolean seekbar_hidden = true;
	/**
	 * Switches the touch listener between moving the ghost and erasing it.
	 */
	private boolean eraser_flag = false;
	/**
	 * Tells SelectedAdapter and its click handlers whether the list offers frames or ghosts;
	 * framesPicker sets it and the ghost button clears it.
	 */
	private boolean frame_flag = false;
	/**
	 * Becomes true only after saveImage has written the final file; onPostExecute reads it to pick
	 * the message.
	 */
	private boolean success = false;;

	private SelectedAdapter selectedAdapter = null;
	private ListView listview = null;
	private Context mContext = this;
	/**
	 * The decoded background photo, capped at 1024 pixels by resizeImage; saving scales and writes
	 * this one.
	 */
	private Bitmap gallery_photo = null;
	/**
	 * The photo stretched to the exact screen size for display, without keeping its aspect ratio.
	 */
	private Bitmap scaled_gallery_photo = null;
	/**
	 * Copies of the ghost and frame views that ImageSave takes before saving runs.
	 */
	private Bitmap overlay = null;
	private Bitmap frame_overlay = null;

	private ImageButton buttonSavePicture;
	private Dialog dialog = null;
	private Dialog dialog_frame = null;
	private Dialog dialog_selection = null;

	/**
	 * Canvas over bitmapOrg. It has to be rebuilt each time bitmapOrg is replaced; otherwise
	 * erasing would draw into the old bitmap.
	 */
	private Canvas _ghostCanvas = null;
	/**
	 * The current eraser stroke, in bitmap coordinates. mX and mY are the last point added to it.
	 */
	private Path gEraserPath = null;
	private Paint mPaint = null;
	private float mX = 0;
	private float mY = 0;

	/**
	 * bundle holds the extras that started this activity; previewExtras collects the ones passed
	 * on to ImagePreview.
	 */
	private Bundle bundle = null;
	private Bundle previewExtras = null;
	private String imgPath = null;
	/**
	 * Display size in pixels, read once in onCreate. Photo and frame scaling use it.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Alpha, 0 to 255, that the ghost loaders apply to the view; picking a new ghost puts it back
	 * to 255, fully opaque.
	 */
	private int opacity = 255;
	/**
	 * Row labels for SelectedAdapter. Only the count matters: 28 rows for ghosts and 9 for frames,
	 * and each row shows three images.
	 */
	private List<String> image_id = null;

	/**
	 * Shown while ImageSave runs. It cannot be cancelled, so the user cannot leave in the middle
	 * of a save.
	 */
	private ProgressDialog prog = null;
	private Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, and the first
		// setContentView happens later, in addGalleryView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		seekbar_hidden = true;
		eraser_flag = false;
		frame_flag = false;
		previewExtras = new Bundle();
		gEraserPath = new Path();
		mPaint = null;
		previewExtras = new Bundle();

		// The starting intent must carry the photo's file path under the key "imagePath".
		bundle = getIntent().getExtras();
		imgPath = bundle.getString("imagePath");
		prog = new ProgressDialog(this);
		prog.setMessage("Saving...");
		prog.setIndeterminate(true);
		prog.setCancelable(false);
		// Builds the whole view hierarchy. The save button lookup below must come after it,
		// because the button lives in the gallery layout that galleryMode adds.
		loadGalleryPhoto(imgPath);

		buttonSavePicture = (ImageButton) findViewById(R.id.gallery_save);
		buttonSavePicture.setOnClickListener(this);

	}

	
	private void loadGalleryPhoto(String path) {

		// Frees any earlier photo bitmaps before decoding, so two full photos are not held at
		// once.
		recycle(gallery_photo);
		recycle(scaled_gallery_photo);
		Bitmap decoded = null;
		try {

			// Decodes with subsampling aimed at about 512 pixels, then resizeImage caps each side
			// near 1024. If the file cannot be decoded, resizeImage catches the null, shows a
			// toast and returns null, and the branch below handles it.
			decoded = decodeSampledBitmapFromResource(path, 512, 512);

			decoded = resizeImage(decoded);
			if (decoded == null) {
				Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + path, Toast.LENGTH_SHORT).show();

				// The screen opens without a photo.
				addGalleryView(null);
				addFrameView();
				galleryMode();

			} // end of if condition for null test
			else {

				int w = decoded.getWidth();
				int h = decoded.getHeight();
				// Copies the pixels through an int array into a new ARGB_8888 bitmap, so the kept
				// photo always has that config whatever the decoder produced.
				int[] pixels = new int[w * h];
				decoded.getPixels(pixels, 0, w, 0, 0, w, h);
				recycle(decoded);
				gallery_photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				gallery_photo.setPixels(pixels, 0, w, 0, 0, w, h);
				// The photo is already within bounds by now, so this normally makes a same-size
				// copy.
				gallery_photo = resizeImage(gallery_photo);
				scaled_gallery_photo = Bitmap.createScaledBitmap(gallery_photo, screenWidth, screenHeight, true);

				try {
					// Every path, including the failures, runs the three builders in this order.
					// addGalleryView calls setContentView, which replaces all content, so it must
					// run before the two addContentView calls that stack layers on top.
					addGalleryView(scaled_gallery_photo);
					addFrameView();
					galleryMode();
				} catch (Exception e) {
					showToast("Failed to Load Picture Mode");
					e.printStackTrace();
				}

			}
		} catch (Exception ex) {
			Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + path + " . " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
			}
			addGalleryView(null);
			addFrameView();
			galleryMode();
		} 
	} 

	public void addGalleryView(Bitmap photo) {
		try {
			galleryImage = new GalleryImage(this);
			galleryImage.setBitmap(photo);

			setContentView(galleryImage);
		} catch (Exception e) {
			showToast("Failed to Load Image From Gallery");
			e.printStackTrace();
		}
	}

	public void addFrameView() {
		try {
			controlInflater = LayoutInflater.from(getBaseContext());

			// The frame layer is inflated and added over the photo, and the ghost layer from
			// galleryMode goes above it.
			View viewControl = controlInflater.inflate(R.layout.frame_layout, null);

			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			this.addContentView(viewControl, layoutParamsControl);

			frameview = (ImageView) findViewById(R.id.frameView);

			recycle(frame_bitmapOrg);
			// Starts with a blank frame, scaled to screenWidth by screenHeight - 25, the same size
			// the adapter uses for frames the user picks.
			Bitmap frame = BitmapFactory.decodeResource(GalleryMode.this.getResources(), R.drawable.blank);
			frame_bitmapOrg = Bitmap.createScaledBitmap(frame, screenWidth, screenHeight - 25, true);

			frameview.setImageBitmap(frame_bitmapOrg);
		} catch (Exception e) {
			showToast("Failed to Load Frame View");
			e.printStackTrace();
		}
	}

	/**
	 * Loads a bundled drawable as the ghost. On a null decode or an exception it falls back to
	 * ghost0, and it does not retry when ghost0 itself fails, so the recursion stops after one
	 * level. Unlike the path and byte loaders, it leaves matrix and the view alpha as they were.
	 */
	private void loadCustomGhost(int resId) {
		recycle(bitmapOrg);
		Bitmap decoded = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			decoded = BitmapFactory.decodeResource(GalleryMode.this.getResources(), resId, options);
			if (decoded == null) {
				Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + resId, Toast.LENGTH_SHORT).show();

				if (resId != R.drawable.ghost0) {
					loadCustomGhost(R.drawable.ghost0);
				}

			} // end of if condition for null test
			else {

				int w = decoded.getWidth();
				int h = decoded.getHeight();
				int[] pixels = new int[w * h];
				decoded.getPixels(pixels, 0, w, 0, 0, w, h);
				recycle(decoded);
				bitmapOrg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmapOrg.setPixels(pixels, 0, w, 0, 0, w, h);
			

				// A new canvas for the new bitmap, so later erase strokes land in the bitmap on
				// screen.
				_ghostCanvas = new Canvas(bitmapOrg);

				// view must already be set; galleryMode assigns it just before its first call
				// here.
				view.setImageBitmap(bitmapOrg);
				view.invalidate();

			}

		} catch (Exception ex) {
			Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + resId + " . " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
			}
			if (resId != R.drawable.ghost0) {
				loadCustomGhost(R.drawable.ghost0);
			}
		}
	}

	/**
	 * Angle in degrees of the line from pointer 1 to pointer 0, from atan2, so it lies between
	 * -180 and 180. Pointers at (100,0) and (0,0) give 0; at (0,100) and (0,0) they give 90. The
	 * event needs at least two pointers.
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	public void galleryMode() {
		try {
			controlInflater = LayoutInflater.from(getBaseContext());

			// The gallery controls layout is the top layer, above the frame; the ghost ImageView
			// and all buttons come from it.
			View viewControl = controlInflater.inflate(R.layout.gallery, null);

			LayoutParams layoutParamsControl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			this.addContentView(viewControl, layoutParamsControl);
		} catch (Exception e) {
			showToast("Failed to Load XML");
			e.printStackTrace();
		}
		try {

			view = (ImageView) findViewById(R.id.gallery_imageView);
			// Each screen build starts with ghost0 as the ghost.
			loadCustomGhost(R.drawable.ghost0);
		} catch (Exception e) {
			showToast("Failed to Load Image in ImageView");
			e.printStackTrace();
		}

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				ImageView view = (ImageView) v;

				if (eraser_flag == false) {
					// Drag example: a down at (100,100) and a move to (130,90) give matrix =
					// savedMatrix plus a translation of (30,-10).
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						savedMatrix.set(matrix);
						start.set(event.getX(), event.getY());

						mode = DRAG;
						lastEvent = null;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						// Finger spacing of 10 pixels or less is ignored, so a near-zero oldDist
						// cannot make the scale ratio huge.
						if (oldDist > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;

							lastEvent = new float[4];
							lastEvent[0] = event.getX(0);
							lastEvent[1] = event.getX(1);
							lastEvent[2] = event.getY(0);
							lastEvent[3] = event.getY(1);
							d = rotation(event);
						}
						break;
					// ACTION_POINTER_UP has no case. After one of two fingers lifts, mode stays
					// ZOOM; spacing then returns 0, which fails the 10-pixel test, and the matrix
					// stays put until the last finger goes up.
					case MotionEvent.ACTION_UP:
						mode = NONE;
						lastEvent = null;
						break;
					case MotionEvent.ACTION_MOVE:

						if (mode == DRAG) { 
							matrix.set(savedMatrix);
							matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
							view.setImageMatrix(matrix);
						}

						else if (mode == ZOOM) { 

							// Zoom example: an oldDist of 200 and a newDist of 300 scale by 1.5
							// around mid. The rotation then pivots around the view's centre, not
							// around mid.
							float newDist = spacing(event);
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								float scale = (newDist / oldDist);
								matrix.postScale(scale, scale, mid.x, mid.y);
								if (lastEvent != null) {
									newRot = rotation(event);
									float r = newRot - d;
									matrix.postRotate(r, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
								}
							}

							view.setImageMatrix(matrix);
						}

						break;
					}
				} else if (eraser_flag == true) {
					// In eraser mode a single finger draws a stroke; a second finger ends the
					// stroke until a new down.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						erase_start(event.getX(), event.getY());
						mode = DRAG;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						mode = NONE;
						break;
					case MotionEvent.ACTION_UP:
						mode = NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {
							erase_move(event.getX(), event.getY());
						}

						break;
					}
				}
				// Returning true consumes every event, so the listener receives the rest of each
				// gesture after ACTION_DOWN.
				return true;
			}
		});
                
		opacitySeekbar = (SeekBar) findViewById(R.id.gallery_seekBar1);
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

					// The seekbar progress goes to setAlpha(int) unchanged, with no scaling; that
					// overload takes 0 to 255.
					view.setAlpha(opacitySeekbar.getProgress());
				} catch (Exception e) {
					showToast("Failed to Change Opacity");
					e.printStackTrace();
				}

			}
		});
		// The seekbar starts hidden and disabled; the opacity button shows it through opacity().
		opacitySeekbar.setEnabled(false);
		opacitySeekbar.setVisibility(View.INVISIBLE);

		ImageButton opac = (ImageButton) findViewById(R.id.gallery_opacity);

		opac.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (seekbar_hidden == true) {
					opacity();
				} else if (seekbar_hidden == false) {
					opacitySeekbar.setEnabled(false);
					opacitySeekbar.setVisibility(View.INVISIBLE);
					seekbar_hidden = true;
				}
			}

		});

		ImageButton rotateLeft = (ImageButton) findViewById(R.id.gallery_rotateLeft);
		rotateLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				rotateLeft();
			}

		});

		ImageButton rotateRight = (ImageButton) findViewById(R.id.gallery_rotateRight);
		rotateRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				rotateRight();
			}

		});

		ImageButton flip = (ImageButton) findViewById(R.id.gallery_flip);
		flip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				flip();
			}

		});

		ImageButton ghosts = (ImageButton) findViewById(R.id.gallery_ghostChoice);
		ghosts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					// Picking a ghost turns off frame mode and eraser mode. A list of 28 labels
					// gives 28 adapter rows.
					frame_flag = false;
					eraser_flag = false;
					image_id = new ArrayList<String>();
					for (int i = 0; i < 28; i++) {
						image_id.add("" + i);
					}
					ghostSelection();
				} catch (Exception e) {
					showToast("Failed to Loading Ghostss");
					e.printStackTrace();
				}
			}

		});

		final ImageButton eraser = (ImageButton) findViewById(R.id.gallery_eraser);
		eraser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Turning the eraser off also ends the current stroke through erase_end.
				if (eraser_flag == false) {
					Toast.makeText(getApplicationContext(), "Eraser Mode Activated", Toast.LENGTH_SHORT).show();
					eraser.setImageResource(R.drawable.eraser_active);
					eraser_flag = true;
				} else {
					Toast.makeText(getApplicationContext(), "Eraser Mode Deactivated", Toast.LENGTH_SHORT).show();
					eraser.setImageResource(R.drawable.eraser);
					eraser_flag = false;
					erase_end();
				}

			}

		});

		ImageButton frames = (ImageButton) findViewById(R.id.gallery_frames);
		frames.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					image_id = new ArrayList<String>();
					// A list of 9 labels gives 9 frame rows; framesPicker sets frame_flag before
					// building the adapter.
					for (int i = 0; i < 9; i++) {
						image_id.add("" + i);
					}
					framesPicker();
				} catch (Exception e) {
					showToast("Failed to Loading Frames");
					e.printStackTrace();
				}

			}

		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity; the main menu is then started explicitly.
		super.onBackPressed();
		intent = new Intent(GalleryMode.this, MainMenu.class);
		finish();
		startActivity(intent);
	}

	private void erase_end() {
		try {
			// reset clears the stroke so the next ACTION_DOWN starts a new path.
			gEraserPath.lineTo(mX, mY);
			view.invalidate();
			gEraserPath.reset();
		} catch (Exception e) {
			showToast("Failed to End Erase Mode");
			e.printStackTrace();
		}
	}

	private void erase_move(float x, float y) {
		try {
			// The touch point is turned into bitmap coordinates through the inverse of matrix. The
			// x result is kept in bx so the y mapping still gets the raw x.
			float bx = rgX(x, y);
			y = rgY(x, y);
			x = bx;

			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			// A new segment is added only after a move of 4 bitmap pixels on either axis. Its
			// control point is the last point and its end is the midpoint, which smooths the
			// stroke. Example: a last point of (10,10) and a move to (20,14) add
			// quadTo(10,10,15,12), then mX,mY become (20,14).
			if (dx >= 4 || dy >= 4) {
				gEraserPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}

			// The whole path so far is redrawn on each move. With the CLEAR paint, the stroke's
			// pixels in bitmapOrg become transparent.
			_ghostCanvas.drawPath(gEraserPath, mPaint);
			view.invalidate();
		} catch (Exception e) {
			showToast("Failed to Erase Image");
			e.printStackTrace();
		}
	}

	private void erase_start(float x, float y) {
		try {
			// The eraser paint is built once, on first use. Under PorterDuff CLEAR the colour has
			// no effect; the blur mask softens the edge of the erased area.
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
				mPaint.setColor(Color.RED);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setStrokeWidth(6);
				mPaint.setAlpha(0xff);
				mPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			// Each stroke starts a fresh path at the mapped touch point.
			gEraserPath.reset();
			float bx = rgX(x, y);
			y = rgY(x, y);
			x = bx;

			gEraserPath.moveTo(x, y);
			mX = x;
			mY = y;
		} catch (Exception e) {
			showToast("Failed to Start Erase Mode");
			e.printStackTrace();
		}

	}

	/**
	 * Maps a view point to a bitmap x through the inverse of the ghost's whole matrix, rotation
	 * included. Points left of the image clamp to 0.
	 */
	private float rgX(float x, float y) {
		float[] point = { x, y };
		Matrix inverse = new Matrix();
		matrix.invert(inverse);
		inverse.mapPoints(point);
		x = point[0];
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

	public void opacity() {
		opacitySeekbar.setEnabled(true);
		opacitySeekbar.setVisibility(View.VISIBLE);
		seekbar_hidden = false;

	}

	/**
	 * Rotates the ghost 5 degrees anticlockwise around the matrix translation, arr[2] and arr[5],
	 * which is where the bitmap's top-left corner sits on screen. After a drag by (50,80), the
	 * pivot is (50,80).
	 */
	public void rotateLeft() {
		try {
			int h = view.getDrawable().getIntrinsicHeight();
			int w = view.getDrawable().getIntrinsicWidth();

			int _centerX = h / 2;
			int _centerY = w / 2;

			float[] arr = new float[9];
			matrix.getValues(arr);

			_rotateDegree += 5;
			_rotateDegree = _rotateDegree % 360;
			matrix.postRotate(-5, arr[2], arr[5]);
			view.setImageMatrix(matrix);
		} catch (Exception e) {
			showToast("Failed to Rotate Image");
			e.printStackTrace();
		}

	}

	/**
	 * Same as rotateLeft but 5 degrees clockwise, since Android's y axis points down.
	 */
	public void rotateRight() {
		try {
			int h = view.getDrawable().getIntrinsicHeight();
			int w = view.getDrawable().getIntrinsicWidth();

			int _centerX = h / 2;
			int _centerY = w / 2;

			float[] arr = new float[9];
			matrix.getValues(arr);

			_rotateDegree += 5;
			_rotateDegree = _rotateDegree % 360;
			matrix.postRotate(5, arr[2], arr[5]);
			view.setImageMatrix(matrix);
		} catch (Exception e) {
			showToast("Failed to Rotate Image");
			e.printStackTrace();
		}

	}

	/**
	 * Replaces bitmapOrg with a mirrored copy that reverses the x axis. The canvas is rebuilt so
	 * later erasing targets the new bitmap, and the matrix is left as it is.
	 */
	public void flip() {
		try {
			android.graphics.Matrix matrix = new android.graphics.Matrix();
			matrix.preScale(-1.0f, 1.0f);
			bitmapOrg = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
			view.setImageBitmap(bitmapOrg);

			_ghostCanvas = new Canvas(bitmapOrg);
		} catch (Exception e) {
			showToast("Failed to Flip Image");
			e.printStackTrace();
		}
	}

	/**
	 * Dialog with three choices: the system image picker, the bundled ghost list, or cancel.
	 */
	public void ghostSelection() {
		dialog_selection = new Dialog(mContext);

		dialog_selection.setContentView(R.layout.ghost_dialog);
		dialog_selection.setTitle("Select Gallery");

		Button custom_gallery = (Button) dialog_selection.findViewById(R.id.custom);
		custom_gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The result comes back in onActivityResult under RESULT_LOAD_IMAGE.
				Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}

		});

		Button default_gallery = (Button) dialog_selection.findViewById(R.id.autoghost);
		default_gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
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

		// Acts only on a successful pick from this screen's own request.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();

			// Looks up the picked image's file path from its DATA column, because
			// loadCustomGhost(String) decodes from a file path.
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();

			// A newly picked ghost starts fully opaque.
			opacity = 255;
			try {

				loadCustomGhost(picturePath);

			} catch (Exception e) {
				showToast("Failed to load Custom Ghost");
				e.printStackTrace();
			}

			dialog_selection.dismiss();

		}
	}

	/**
	 * Picks the sampling factor from the smaller side. For a 4000x3000 image and 512:
	 * round(3000/512) = 6, which the decoder may round down to a power of two. For 600x400, only
	 * the width is over, so round(400/512) = 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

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
	 * Two passes: the first reads only the image bounds into options; the second decodes with the
	 * computed sample size. It returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String s, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(s, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(s, options);
	}

	/**
	 * Loads the ghost from a file path. Any failure falls back to the bundled ghost0.
	 */
	private void loadCustomGhost(String s) {
		recycle(bitmapOrg);
		// Cleared right after the old bitmap is recycled, so no canvas is left pointing at it
		// until the new one exists.
		_ghostCanvas = null;
		Bitmap decoded = null;
		try {

			decoded = decodeSampledBitmapFromResource(s, 512, 512);

			decoded = resizeImage(decoded);
			if (decoded == null) {
				Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + s, Toast.LENGTH_SHORT).show();

				loadCustomGhost(R.drawable.ghost0);

			} // end of if condition for null test
			else {

				int w = decoded.getWidth();
				int h = decoded.getHeight();
				int[] pixels = new int[w * h];
				decoded.getPixels(pixels, 0, w, 0, 0, w, h);
				recycle(decoded);
				bitmapOrg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmapOrg.setPixels(pixels, 0, w, 0, 0, w, h);
	

				bitmapOrg = resizeImage(bitmapOrg);

				_ghostCanvas = new Canvas(bitmapOrg);

				// The new ghost starts with no transform, at the view's origin, at the current
				// opacity.
				view.getImageMatrix().reset();
				matrix.reset();
				savedMatrix.reset();
				view.setImageBitmap(bitmapOrg);
				view.setAlpha(opacity);
				view.invalidate();

			}

		} catch (Exception ex) {
			Toast.makeText(GalleryMode.this, "Failed to change ghost to ID:" + s + " . " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
			}
			loadCustomGhost(R.drawable.ghost0);
		}
	}

	/**
	 * The dialog is kept in dialog so a ghost click handler can dismiss it; the rows come from the
	 * overridden getView.
	 */
	public void ghostPicker() {
		try {
			selectedAdapter = new SelectedAdapter(this, R.id.ghostIcon, image_id);
			selectedAdapter.setNotifyOnChange(true);
			dialog = new Dialog(mContext);

			dialog.setContentView(R.layout.activity_ghost_choice);
			dialog.setTitle("Select Ghost");

			listview = (ListView) dialog.findViewById(R.id.ghostList);
			listview.setAdapter(selectedAdapter);

			dialog.show();
		} catch (Exception e) {
			showToast("Failed to load Ghosts");
			e.printStackTrace();
		}
	}

	public void framesPicker() {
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
			showToast("Failed to load Frames");
			e.printStackTrace();
		}
	}

	private float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		if (event.getPointerCount() == 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} else
			return 0;
	}

	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Each row shows three images, one per column. The prev_ arrays supply the images displayed;
	 * the matching plain arrays supply the resource ids stored as tags and decoded on click.
	 */
	public class SelectedAdapter extends ArrayAdapter<String> {

		private ImageView imgview = null;
		private ImageView imgview1 = null;
		private ImageView imgview2 = null;

		private int selectedPos = -1;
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

		private int ghost_div = 0;
		private int ghost_div1 = 0;
		private int frame_div = 0;
		private int frame_div1 = 0;

		private int ghost_num = 84;
		private int frame_num = 27;

		public SelectedAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);

			// 84/3 gives 28 ghost rows and 27/3 gives 9 frame rows. Each array has one slot more
			// than that.
			ghost_div = ghost_num / 3;
			frame_div = frame_num / 3;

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
			// Drawable resource ids are consecutive, so each image is found by offset from the first one
			for (i = 0; i < (ghost_div + 1); i++) {
				ghost_arr[i] = R.drawable.ghost + i;
				prev_ghost_arr[i] = R.drawable.prev_ghost + i;

			}

			// After this loop ghost_div1 equals 28 + 28 = 56. So column 0 uses offsets 0 to 28,
			// column 1 uses 28 to 56 and column 2 uses 56 to 84 from the first ghost id. The frame
			// loops give offsets 0, 9 and 18 the same way.
			for (i = 0; i < (ghost_div + 1); i++) {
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
				frame_div1 = frame_div + i;
				frame_arr1[i] = frame_div + R.drawable.frame + i;
				prev_frame_arr1[i] = frame_div + R.drawable.prev_frame + i;

			}

			for (i = 0; i < (frame_div + 1); i++) {
				frame_arr2[i] = frame_div1 + R.drawable.frame + i;
				prev_frame_arr2[i] = frame_div1 + R.drawable.prev_frame + i;

			}

		}

		public void setSelectedPosition(int pos) {
			selectedPos = pos;

			notifyDataSetChanged();
		}

		public int getSelectedPosition() {
			return selectedPos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			// Reuses recycled row views when the list supplies one and inflates selected_row
			// otherwise.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.selected_row, null);
			}

			imgview = (ImageView) v.findViewById(R.id.ghostIcon);
			imgview1 = (ImageView) v.findViewById(R.id.ghostIcon1);
			imgview2 = (ImageView) v.findViewById(R.id.ghostIcon2);

			// frame_flag picks which set fills the row, and position selects the same index in all
			// three columns.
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

			// Listeners are set anew on each bind, so they always read the tags of the current
			// row.
			imgview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int id = (Integer) arg0.getTag();
					Bitmap b;

					Bitmap bmpOrg = BitmapFactory.decodeResource(GalleryMode.this.getResources(), id);

					if (frame_flag == true) {

						// Frames are scaled to the same screen-minus-25 size as addFrameView. They
						// then go through PNG bytes into loadFrame.
						b = Bitmap.createScaledBitmap(bmpOrg, screenWidth, screenHeight - 25, true);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						// PNG ignores the quality argument, so 0 still gives a lossless copy.
						b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						recycle(b);
						loadFrame(bitmapdata);
						dialog_frame.dismiss();
						// After a pick, the adapter is emptied and its id arrays dropped; the next
						// picker builds a new adapter.
						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					} else {

						// The ghost goes through PNG bytes to loadCustomGhost(byte[]) at its
						// natural size and fully opaque. Both the ghost list and the selection
						// dialog are closed.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmpOrg.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						opacity = 255;
						recycle(bmpOrg);
						loadCustomGhost(bitmapdata);
						dialog.dismiss();

						dialog_selection.dismiss();

						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					}

				}

			});

			// Same as the first column's handler, for the second column's tag.
			imgview1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int id = (Integer) arg0.getTag();
					Bitmap b;

					Bitmap bmpOrg = BitmapFactory.decodeResource(GalleryMode.this.getResources(), id);

					if (frame_flag == true) {

						b = Bitmap.createScaledBitmap(bmpOrg, screenWidth, screenHeight - 25, true);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						recycle(b);
						loadFrame(bitmapdata);
						dialog_frame.dismiss();
						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					} else {

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmpOrg.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						opacity = 255;
						recycle(bmpOrg);
						loadCustomGhost(bitmapdata);
						dialog.dismiss();

						dialog_selection.dismiss();

						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					}

				}

			});

			// Same as the first column's handler, for the third column's tag.
			imgview2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int id = (Integer) arg0.getTag();
					Bitmap b;

					Bitmap bmpOrg = BitmapFactory.decodeResource(GalleryMode.this.getResources(), id);

					if (frame_flag == true) {

						b = Bitmap.createScaledBitmap(bmpOrg, screenWidth, screenHeight - 25, true);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						recycle(b);
						loadFrame(bitmapdata);
						dialog_frame.dismiss();
						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					} else {

						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						bmpOrg.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						byte[] bitmapdata = bytes.toByteArray();
						opacity = 255;
						recycle(bmpOrg);
						loadCustomGhost(bitmapdata);
						dialog.dismiss();

						dialog_selection.dismiss();

						selectedAdapter.clear();
						selectedAdapter = null;
						listview = null;
						ghost_arr = null;
						prev_ghost_arr = null;
						ghost_arr1 = null;
						prev_ghost_arr1 = null;
						ghost_arr2 = null;
						prev_ghost_arr2 = null;
						frame_arr = null;
						prev_frame_arr = null;
						frame_arr1 = null;
						prev_frame_arr1 = null;
						frame_arr2 = null;
						prev_frame_arr2 = null;

						System.gc();

					}

				}

			});

			return v;
		}

	}

	/**
	 * Traced cases: 2000x3000 becomes 1024x1536, since width wins when both sides are over;
	 * 2048x800 becomes 1024x400; 800x2048 becomes 400x1024. Anything smaller gets a same-size
	 * copy. On any exception, including a null input, it returns the input unchanged.
	 */
	public Bitmap resizeImage(Bitmap photo) {
		Bitmap edit_btm = photo;
		try {
			double width = edit_btm.getWidth();
			double height = edit_btm.getHeight();
			double new_width = 0;
			double new_height = 0;
			if (width > 1024 && height > 1024) {
				new_width = 1024;
				
				new_height = (height / width) * new_width;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) new_width, (int) new_height, true);
			} else if (width > 1024) {
				new_width = 1024;
				new_height = (height / width) * new_width;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) new_width, (int) new_height, true);
			} else if (height > 1024) {
				new_height = 1024;
				new_width = (width / height) * new_height;
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) new_width, (int) new_height, true);

			} else {
				edit_btm = Bitmap.createScaledBitmap(edit_btm, (int) width, (int) height, true);
			}

		} catch (Exception e) {
			showToast("Failed to Resize Image");
			e.printStackTrace();
		}
		return edit_btm;
	}

	/**
	 * Recycles the bitmap it is given, then decodes a PNG copy at sample size 2; for example
	 * 1000x600 becomes 500x300.
	 */
	public Bitmap halveImage(Bitmap photo) {

		try {
			double width = photo.getWidth();
			double height = photo.getHeight();
			ByteArrayOutputStream bytes;
			byte[] bitmapdata;
			bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 0, bytes);
			bitmapdata = bytes.toByteArray();
			recycle(photo);
			BitmapFactory.Options options = new BitmapFactory.Options();
			

			options.inSampleSize = 2;
			if (width > 1024 || height > 1024) {
				photo = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
			} else {
				photo = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length, options);
			}

		} catch (Exception e) {
			showToast("Failed to Resize Image");
			e.printStackTrace();
		}
		return photo;
	}

	/**
	 * Runs on the ImageSave worker thread. It writes the background, the ghost layer and the frame
	 * layer as temporary files, all at one size so combineImages can stack them at (0,0).
	 */
	public void saving() {
		try {
			double width = gallery_photo.getWidth();
			double height = gallery_photo.getHeight();

			double new_width = 0;
			double new_height = 0;
			// Example: a 3000x2000 photo is saved at 1024x682, with the height truncated from
			// 682.67.
			if (width > 1024 || height > 1024) {
				new_width = 1024;
				new_height = (height / width) * new_width;
				gallery_photo = Bitmap.createScaledBitmap(gallery_photo, (int) new_width, (int) new_height, true);
			} else {
				gallery_photo = Bitmap.createScaledBitmap(gallery_photo, (int) width, (int) height, true);
			}
			ByteArrayOutputStream bytes;
			byte[] bitmapdata;
			bytes = new ByteArrayOutputStream();
			gallery_photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			bitmapdata = bytes.toByteArray();
			recycle(gallery_photo);

			saveTempImage(bitmapdata, "background");
			// overlay and frame_overlay are the copies of the views that ImageSave took on the UI
			// thread.
			new_width = 0;
			new_height = 0;
			if (width > 1024 || height > 1024) {
				new_width = 1024;
				new_height = (height / width) * new_width;
				// The screen-sized ghost capture is stretched to the background's output size
				// using the same arithmetic, so the layers match pixel for pixel.
				overlay = Bitmap.createScaledBitmap(overlay, (int) new_width, (int) new_height, true);
			} else {
				overlay = Bitmap.createScaledBitmap(overlay, (int) width, (int) height, true);
			}

			bytes = new ByteArrayOutputStream();
			overlay.compress(Bitmap.CompressFormat.PNG, 0, bytes);
			bitmapdata = bytes.toByteArray();
			recycle(overlay);
			saveTempImage(bitmapdata, "overlay");
			
			new_width = 0;
			new_height = 0;
			if (width > 1024 || height > 1024) {
				new_width = 1024;
				new_height = (height / width) * new_width;
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay, (int) new_width, (int) new_height, true);
			} else {
				frame_overlay = Bitmap.createScaledBitmap(frame_overlay, (int) width, (int) height, true);
			}
			bytes = new ByteArrayOutputStream();
			// The layers are kept as PNG because JPEG would drop the transparency that lets the
			// layers beneath show through.
			frame_overlay.compress(Bitmap.CompressFormat.PNG, 0, bytes);
			bitmapdata = bytes.toByteArray();
			
			recycle(frame_overlay);
			saveTempImage(bitmapdata, "frame");
			
		} catch (Exception e) {
			// A failed capture leaves no background behind, so combineImages() cannot save an
			// earlier capture's files as this one.
			new File(Environment.getExternalStorageDirectory() + "/TempGhost/background.jpg").delete();
			showToast("Failed to get Images from View");
			e.printStackTrace();
		}

	}

	@Override
	public synchronized void onClick(View v) {
		try {
			if (v.getId() == R.id.gallery_save) {

				new ImageSave().execute((Void) null);
			}
		} catch (Exception e) {
			showToast("Failed to Capture Image");
			e.printStackTrace();
		}
	}

	void saveTempImage(byte[] bitmapdata, String name) {
		try {

			// Files go into a TempGhost folder under external storage, and each save overwrites
			// the same three names.
			String path = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(path + "/TempGhost");
			if (!filePath.exists()) {
				filePath.mkdir();
			}

			String fileName;
			// The frame and overlay layers get a .png name to keep their alpha; the background and
			// any other name get .jpg.
			if (name.equals("frame")) {
				fileName = name + ".png";
			} else if (name.equals("overlay")) {
				fileName = name + ".png";
			} else {
				fileName = name + ".jpg";
			}
			File output = new File(filePath, fileName);

			Uri uriSavedImage = Uri.fromFile(output);
			// try-with-resources closes the stream even when the write fails.
			try (OutputStream imageFileOS = getContentResolver().openOutputStream(uriSavedImage)) {
				imageFileOS.write(bitmapdata);
				imageFileOS.flush();
			}
		} catch (FileNotFoundException e) {
			showToast("Temp File not found");
			e.printStackTrace();
		} catch (Exception e) {
			showToast("Failed to save Temp Image");
			e.printStackTrace();
		}

	}

	/**
	 * Layers the temporary files in order: background, then the ghost layer, then the frame on
	 * top. The canvas takes the background's size, and the result is saved as JPEG.
	 */
	public void combineImages() {
		try {

			File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/TempGhost");
			Bitmap c = BitmapFactory.decodeFile(folder + "/background.jpg");

			int width = c.getWidth();
			int height = c.getHeight();

			Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas comboImage = new Canvas(cs);

			comboImage.drawBitmap(c, 0f, 0f, null);
			recycle(c);

			c = BitmapFactory.decodeFile(folder + "/overlay.png");
			comboImage.drawBitmap(c, 0f, 0f, null);
			recycle(c);

			c = BitmapFactory.decodeFile(folder + "/frame.png");
			comboImage.drawBitmap(c, 0f, 0f, null);
			recycle(c);

			ByteArrayOutputStream bytes;
			byte[] bitmapdata;
			bytes = new ByteArrayOutputStream();
			cs.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			bitmapdata = bytes.toByteArray();

			saveImage(bitmapdata);
			recycle(cs);

			// Asks the media scanner to index the new file in the DCIM folder so it shows up in
			// gallery apps.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/DCIM/GhostCam", file_name))));

		} catch (Exception e) {
			showToast("Failed to combine Images");
			e.printStackTrace();
		}
	}

	void saveImage(byte[] bitmapdata) {
		// With the "fileprefix" preference on, the name is the "inputname" preference followed by
		// the current milliseconds and ".jpg"; otherwise it is just the milliseconds and ".jpg".
		String userName = PreferenceManager.getDefaultSharedPreferences(this).getString("inputname", "");
		try {

			String path = Environment.getExternalStorageDirectory().toString();
			File filePath = new File(path + "/DCIM/GhostCam");

			if (!filePath.exists()) {
				filePath.mkdir();
			}

			String fileName = "";

			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileprefix", false)) {
				fileName = userName + String.valueOf(System.currentTimeMillis()) + ".jpg";

			} else {
				fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			}

			File output = new File(filePath, fileName);
			file_name = fileName;

			Uri uriSavedImage;

			// With the "defaultpath" preference on, the bytes go to a new, empty MediaStore image
			// entry instead of the DCIM file; file_name is set either way.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("defaultpath", false)) {
				uriSavedImage = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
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

	/**
	 * Loads a bundled ghost from PNG bytes. The old bitmapOrg is recycled only after the new
	 * pixels have been read, so a failed decode leaves the current ghost showing. There is no
	 * fallback here.
	 */
	private void loadCustomGhost(byte[] bytesOrg) {

		Bitmap decoded = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			decoded = BitmapFactory.decodeByteArray(bytesOrg, 0, bytesOrg.length, options);
			if (decoded == null) {
				Toast.makeText(GalleryMode.this, "Failed to change ghost to ID", Toast.LENGTH_SHORT).show();

			} // end of if condition for null test
			else {

				int w = decoded.getWidth();
				int h = decoded.getHeight();
				int[] pixels = new int[w * h];
				decoded.getPixels(pixels, 0, w, 0, 0, w, h);
				recycle(decoded);
				recycle(bitmapOrg);
				bitmapOrg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmapOrg.setPixels(pixels, 0, w, 0, 0, w, h);
				
				_ghostCanvas = new Canvas(bitmapOrg);

				view.getImageMatrix().reset();
				matrix.reset();
				savedMatrix.reset();
				view.setImageBitmap(bitmapOrg);
				view.setAlpha(opacity);
				view.invalidate();

			}

		} catch (Exception ex) {
			Toast.makeText(GalleryMode.this, "Failed to change ghost to ID " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
			}
		}
	}

	/**
	 * Replaces the frame with decoded bytes that are already screen-sized, using the same
	 * pixel-copy steps as the ghost loaders; on failure the old frame stays.
	 */
	private void loadFrame(byte[] bytesOrg) {

		Bitmap decoded = null;
		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			decoded = BitmapFactory.decodeByteArray(bytesOrg, 0, bytesOrg.length, options);
			if (decoded == null) {
				Toast.makeText(GalleryMode.this, "Failed to change Frame to ID", Toast.LENGTH_SHORT).show();

			} // end of if condition for null test
			else {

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

		} catch (Exception ex) {
			Toast.makeText(GalleryMode.this, "Failed to change Frameto ID " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			if (decoded != null && !decoded.isRecycled()) {
				decoded.recycle();
			}
		}

	}

	
	/**
	 * Only shows the message, so the screen stays usable after a reported error.
	 */
	private void showToast(final String str) {
		// The save task reports errors from its worker thread; the toast goes to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GalleryMode.this, str, Toast.LENGTH_LONG).show();
			}
		});
	}

	
	/**
	 * Skips null and already-recycled bitmaps, so callers can pass fields that may never have been
	 * set, then asks for a garbage collection.
	 */
	private void recycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Frees every bitmap this activity holds and drops its view, dialog and drawing references;
	 * onDestroy calls it.
	 */
	private void clearAll() {
		
		if (bitmapOrg != null && !bitmapOrg.isRecycled()) {
			bitmapOrg.recycle();
		}
		
		if (frame_bitmapOrg != null && !frame_bitmapOrg.isRecycled()) {
			frame_bitmapOrg.recycle();
		}
		if (gallery_photo != null && !gallery_photo.isRecycled()) {
			gallery_photo.recycle();
		}
		if (scaled_gallery_photo != null && !scaled_gallery_photo.isRecycled()) {
			scaled_gallery_photo.recycle();
		}


		if (frame_overlay != null && !frame_overlay.isRecycled()) {
			frame_overlay.recycle();
		}
		if (overlay != null && !overlay.isRecycled()) {
			overlay.recycle();
		}

		bitmapOrg = null;
		
		frame_bitmapOrg = null;

		
		gallery_photo = null;
		scaled_gallery_photo = null;

		overlay = null;
		
		frame_overlay = null;
		selectedAdapter = null;
		listview = null;
		mContext = null;
		matrix = null;
		savedMatrix = null;
		view = null;
		frameview = null;
		start = null;
		mid = null;
		controlInflater = null;
		dialog = null;
		dialog_frame = null;
		dialog_selection = null;
		_ghostCanvas = null;
		gEraserPath = null;
		mPaint = null;
		previewExtras = null;
		image_id = null;
		prog = null;
		intent = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onDestroy() {
		try {
			// The bitmaps are released before super.onDestroy runs.
			clearAll();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Save pipeline: capture the layers on the UI thread, write and combine them on a worker
	 * thread, then report and open the preview.
	 */
	class ImageSave extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prog.show();
			// The views are read here, on the UI thread, and saving() works on the copies. The
			// drawing cache captures the ghost view as displayed, including its matrix, alpha and
			// erased pixels.
			recycle(overlay);
			view.setDrawingCacheEnabled(true);
			overlay = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
			view.setDrawingCacheEnabled(false);
			recycle(frame_overlay);
			frameview.setDrawingCacheEnabled(true);
			frame_overlay = frameview.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
			frameview.setDrawingCacheEnabled(false);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// combineImages reads the files that saving writes, so it must run second.
			saving();
			combineImages();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			prog.dismiss();

			// A failed write leaves success false, so the error message shows.
			if (success) {
				Toast.makeText(GalleryMode.this.getApplicationContext(), "Image saved with success", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GalleryMode.this.getApplicationContext(), "Error during image saving", Toast.LENGTH_SHORT).show();
			}

			// file_name is still null if no file was written; ImagePreview also gets the mode and
			// the original photo path.
			previewExtras.putString("name", file_name);

			previewExtras.putString("mode", "galleryMode");
			previewExtras.putString("imagePath", imgPath);

			intent = new Intent(GalleryMode.this, ImagePreview.class);
			intent.putExtras(previewExtras);

			// This screen finishes before the preview starts, so Back from the preview does not
			// return here.
			finish();
			startActivity(intent);
		}

	}

}
