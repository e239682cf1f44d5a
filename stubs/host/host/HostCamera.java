// Stand-in for the host's camera hardware (android.hardware.Camera), used by the tests and the
// app's start under Robolectric: a back camera (id 0, flash, autofocus, zoom) and a front camera
// (id 1, fixed focus). Parameters answer as a driver would (and, as there, not after release), and takePicture delivers a real JPEG
// photo of the chosen picture size on the main looper. Register with shadows=host.HostCamera.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	/** The photo the lens sees: left half and right half colours. */
	public static final int LEFT = 0xFF2050C0, RIGHT = 0xFF30A040;
	/** When set, the sensor yields no picture (the JPEG callback gets null). */
	public static boolean noPicture;

	@RealObject private Camera real;
	private int cameraId;
	private String flat;

	static String defaults(int id) {
		StringBuilder zoom = new StringBuilder();
		for (int i = 0; i <= 30; i++) zoom.append(i == 0 ? "" : ",").append(100 + i * 10);
		String common = "preview-format=yuv420sp;preview-format-values=yuv420sp;picture-format=jpeg;"
				+ "picture-format-values=jpeg;jpeg-quality=95;preview-frame-rate=30;"
				+ "whitebalance=auto;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight;"
				+ "effect=none;effect-values=none,mono,negative,sepia,aqua;"
				+ "antibanding=auto;antibanding-values=off,50hz,60hz,auto;";
		if (id == 0)
			return common + "preview-size=640x480;preview-size-values=1280x720,800x480,640x480,320x240;"
					+ "picture-size=2048x1536;picture-size-values=2048x1536,1600x1200,1280x960,640x480;"
					+ "zoom-supported=true;max-zoom=30;zoom=0;zoom-ratios=" + zoom + ";"
					+ "iso=auto;iso-values=auto,100,200,400,800;"
					+ "flash-mode=off;flash-mode-values=off,on,auto,torch;"
					+ "focus-mode=auto;focus-mode-values=auto,infinity,macro";
		return common + "preview-size=640x480;preview-size-values=640x480,320x240;"
				+ "picture-size=1280x960;picture-size-values=1280x960,640x480;"
				+ "zoom-supported=false;focus-mode=fixed;focus-mode-values=fixed";
	}

	/** Installs the device's two cameras. */
	public static void install() {
		clearCameraInfo();
		noPicture = false;
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			addCameraInfo(id, info);
		}
	}

	@Implementation
	protected static Camera open(int id) {
		if (id < 0 || id >= getNumberOfCameras())
			throw new RuntimeException("Fail to connect to camera service");
		Camera c = ShadowCamera.open(id);
		((HostCamera) Shadow.extract(c)).cameraId = id;
		return c;
	}

	@Implementation
	protected static Camera open() {
		return getNumberOfCameras() > 0 ? open(0) : null;
	}

	/** Like a driver, each call hands out a fresh copy of the current settings. */
	@Implementation
	protected Camera.Parameters getParameters() {
		if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
		Camera.Parameters p = Camera.getEmptyParameters();
		if (flat == null) flat = defaults(cameraId);
		p.unflatten(flat);
		return p;
	}

	@Implementation
	protected void setParameters(Camera.Parameters p) {
		if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
		// Any values are accepted and kept as written, even sizes or modes missing from the
		// matching -values list; on a device, Camera.setParameters throws a RuntimeException for a
		// setting it does not support.
		flat = p.flatten();
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback cb) {
		// onAutoFocus always gets true here, even with no preview running or after release; on a
		// device, autoFocus needs an active preview, and the callback reports false when focus is
		// not reached.
		new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, real));
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		if (!isPreviewing()) throw new RuntimeException("takePicture failed");
		stopPreview();
		Camera.Size size = getParameters().getPictureSize();
		final byte[] data = noPicture ? null : photo(size.width, size.height);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) shutter.onShutter();
			if (raw != null) raw.onPictureTaken(null, real);
			if (jpeg != null) jpeg.onPictureTaken(data, real);
		});
	}

	static byte[] photo(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(LEFT);
		Paint p = new Paint();
		p.setColor(RIGHT);
		c.drawRect(w / 2f, 0, w, h, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		b.recycle();
		return out.toByteArray();
	}
}
