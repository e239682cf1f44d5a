package com.evnelia.image.camera.MyPreview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evnelia.image.camera.Modes.AutomaticMode;
import com.evnelia.image.camera.Modes.FrameMode;
import com.evnelia.image.camera.Modes.ManualMode;
import com.evnelia.image.camera.Modes.ScaryMode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * SurfaceView that opens the camera when its surface is created, sizes preview and picture on each
 * surface change, and releases the camera when the surface is destroyed. The mode string decides
 * which host activity the context is cast to.
 */
@SuppressLint("NewApi")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder = null;
	/**
	 * Static, so every CameraPreview shares one camera reference, and each constructor resets it
	 * to null.
	 */
	private static Camera mCamera = null;
	private boolean picSize_flag = false;// set when a picture size above the
											// pixel threshold was found
	private boolean previewing = false;
	private Camera.Parameters parameters = null;
	private int camId = 0;
	private Size previewSize = null;
	private Size pictureSize = null;
	private String mode = null;
	private AutomaticMode autoMode = null;
	private ManualMode manualMode = null;
	private FrameMode frameMode = null;
	private ScaryMode scaryMode = null;

	/** Constructor Initialize Variable */
	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, String eMode) {
		super(context);
		mode = eMode;
		// The context must be the activity that matches eMode, or the cast throws. An unknown mode
		// leaves all four host fields null, and getCameraInstance then opens nothing.
		if (eMode.equals("autoMode"))
			autoMode = (AutomaticMode) context;
		else if (eMode.equals("manualMode"))
			manualMode = (ManualMode) context;
		else if (eMode.equals("frameMode"))
			frameMode = (FrameMode) context;
		else if (eMode.equals("scaryMode"))
			scaryMode = (ScaryMode) context;

		mHolder = getHolder();
		// // call the interface methods of this class for callback
		mHolder.addCallback(this);
		// // this is deprecated method
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// camera related initialisation
		camId = 0;
		mCamera = null;
		previewing = false;
		picSize_flag = false;
		previewSize = null;
		pictureSize = null;
		parameters = null;

	}

	/* Check the availability of camera in device */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance() {
		// Both flag branches open camId, so the camera that opens depends only on setCamId. A
		// failed open is caught and the previous mCamera value is returned, which may be null.
		try {
			// For manual Mode
			if (mode.equals("manualMode")) {
				if (manualMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else if (!manualMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else {
					mCamera = Camera.open();
				}
			}
			// For automatic Mode
			else if (mode.equals("autoMode")) {
				if (autoMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else if (!autoMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else {
					mCamera = Camera.open();
				}
			}
			// For Frame Mode //
			else if (mode.equals("frameMode")) {
				if (frameMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else if (!frameMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else {
					mCamera = Camera.open();
				}
			}
			// For Scary Mode //
			else if (mode.equals("scaryMode")) {
				if (scaryMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else if (!scaryMode.getCameraFlag()) {
					mCamera = Camera.open(camId);
				} else {
					mCamera = Camera.open();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCamera;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// check whether the device has a camera
		if (checkCameraHardware(getContext())) {
			mCamera = getCameraInstance();
			try {
				// If camera available then set the preview to surface
				if (mCamera != null)
					mCamera.setPreviewDisplay(holder);
				else
					Toast.makeText(getContext(), "Camera Not Available ",
							Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FRONT)) {
			// front camera exist
			Toast.makeText(getContext(), "Front Camera Detected ",
					Toast.LENGTH_SHORT).show();
			mCamera = getCameraInstance();
			try {
				// If camera available then set the preview to surface
				if (mCamera != null)
					mCamera.setPreviewDisplay(holder);
				else
					Toast.makeText(getContext(), "Camera Not Available ",
							Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// tell the user that phone does not have a camera
			Toast.makeText(getContext(), "No Camera Detected ",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release the camera so that another instance can open it
		try {
			// When the host activity holds its own camera, that camera is stopped and released and
			// mCamera is left set. Otherwise mCamera is released and cleared. Exceptions,
			// including a null mCamera, are caught and logged.
			if (mode.equals("autoMode")) {
				if (autoMode.getCam() != null) {
					autoMode.getCam().stopPreview();
					autoMode.getCam().setPreviewCallback(null);
					autoMode.getCam().release();
					previewing = false;
				} else {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					previewing = false;
				}
			} else if (mode.equals("manualMode")) {
				if (manualMode.getCam() != null) {
					manualMode.getCam().stopPreview();
					manualMode.getCam().setPreviewCallback(null);
					manualMode.getCam().release();
					previewing = false;
				} else {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					previewing = false;
				}
			} else if (mode.equals("frameMode")) {
				if (frameMode.getCam() != null) {
					frameMode.getCam().stopPreview();
					frameMode.getCam().setPreviewCallback(null);
					frameMode.getCam().release();
					previewing = false;
				} else {
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;
					previewing = false;
				}
			} else if (mode.equals("scaryMode")) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
				previewing = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Size getCameraPreviewSize() {
		return previewSize;
	}

	public Size getCameraPicSize() {
		return pictureSize;
	}

	/**
	 * Runs after surfaceCreated and on every size change. The preview is stopped before the
	 * parameters change and restarted afterwards. Returns early when no camera was opened.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// stop preview before making changes
		if (previewing) {
			mCamera.stopPreview();
			previewing = false;
		}

		// set preview size and make any resize, rotate or
		// reformatting changes here
		if (mCamera == null)
			return;
		else {
			// stop preview before making changes
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
				e.printStackTrace();
			}
			parameters = mCamera.getParameters();
			List<Size> sizes = parameters.getSupportedPreviewSizes();
			previewSize = getOptimalPreviewSize(sizes, width, height);
			// getOptimalPreviewSize returns null when the camera lists no preview sizes, and the
			// next line then throws.
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			// To configure the picture size for the image
			List<Size> pictureSizes = parameters.getSupportedPictureSizes();
			Size chosenSize = null;
			// Scans from the last supported size down and keeps the first one above 1,920,000
			// pixels (1280*1500). For example, 2048x1536 = 3,145,728 qualifies and 1600x1200 =
			// 1,920,000 does not. With no match the first listed size is used, and an empty list
			// makes get(0) throw.
			for (int i = pictureSizes.size() - 1; i >= 0; i--) {
				int mult = pictureSizes.get(i).height * pictureSizes.get(i).width;
				if (mult > 1280 * 1500) {
					picSize_flag = true;
					chosenSize = pictureSizes.get(i);
					break;
				} else {
					picSize_flag = false;
				}
			}
			if (!picSize_flag) {
				chosenSize = pictureSizes.get(0);
			}
			pictureSize = chosenSize;
			parameters.setPictureSize(pictureSize.width, pictureSize.height);
			mCamera.setParameters(parameters);
			// start preview with new settings
			try {
				mCamera.startPreview();
				previewing = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the size nearest the display by Euclidean distance. For an 800x480 display, 800x600
	 * (distance 120) beats 640x480 (distance 160), and ties keep the earlier size. Null sizes give
	 * a fixed emulator size, or null on other devices.
	 */
	public static Size getBestSize(Camera camera, List<Size> sizes,
			boolean inPreview, int displayWidth, int displayHeight) {
		Size bestSize = null;
		try {
			if (sizes == null) { // no sizes supplied from camera hardware
				if (isAndroidEmulator(android.os.Build.MODEL)) { // emulator
																	// fallback:
																	// 176x144
																	// for
																	// preview,
																	// 213x350
																	// otherwise
					if (inPreview) {
						bestSize = camera.new Size(176, 144);
					} else {
						bestSize = camera.new Size(213, 350);
					}
				}
			} else {
				double minDiff = Integer.MAX_VALUE; // initial value is
													// sufficently large

				Iterator<Size> resolutionIter = sizes.iterator(); // loop
																	// through
																	// available
																	// sizes to
																	// find best
																	// match

				while (resolutionIter.hasNext()) {
					Size tempBest = resolutionIter.next();
					double temporalDiff = Math.sqrt(Math.pow(tempBest.width
							- displayWidth, 2)
							+ Math.pow(tempBest.height - displayHeight, 2));
					if (temporalDiff < minDiff) {
						minDiff = temporalDiff;
						bestSize = tempBest;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bestSize;
	}

	/**
	 * Only a model name exactly equal to "sdk", ignoring case, counts.
	 */
	public static boolean isAndroidEmulator(String model) {
		return model.compareToIgnoreCase("sdk") == 0;
	}

	/**
	 * The first pass keeps sizes whose width/height ratio is within 0.05 of w/h and picks the
	 * height nearest h. For a 1280x720 surface (1.778), 960x720 (1.333) is skipped. If none match,
	 * the nearest height wins regardless of ratio, and a null or empty list gives null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		Size optimalSize = null;
		if (sizes == null)
			return optimalSize;
		try {

			double minDiff = Double.MAX_VALUE;
			int targetHeight = h;
			// Try to find an size match aspect ratio and size
			for (Size size : sizes) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}

			// Cannot find the one match the aspect ratio, ignore the
			// requirement
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Size size : sizes) {
					if (Math.abs(size.height - targetHeight) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return optimalSize;
	}

	public SurfaceHolder getMyHolder() {
		return mHolder;
	}

	public void setPreviewFlag(boolean flag) {
		previewing = flag;
	}

	public boolean getPreviewFlag() {
		return previewing;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public Camera.Parameters getParameters() {
		return parameters;
	}

	/* To set the id of the camera to open */
	public void setCamId(int lenCam) {
		camId = lenCam;
	}

	/**
	 * Throws a NullPointerException, uncaught here, when no camera is open.
	 */
	public void setDisplay(SurfaceHolder mSurfaceHolder) {
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
