/*
 * Checks the manual capture screen. The ghost is dragged by touch and a frame is picked from a
 * list; the save must write one picture holding photo, moved ghost and frame, request a media scan
 * and start ImagePreview. The front camera switch hands the camera between CameraPreview and the
 * activity and changes which controls are shown, and a failed camera open must leave the screen
 * running. In eraser mode the same touches clear ghost pixels instead of moving the ghost. start
 * keeps the ActivityController so tests can end the lifecycle and check that cameras are released.
 */
package com.evnelia.image.camera.Modes;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.assertScanRequested;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evnelia.image.camera.MainMenu;
import com.evnelia.image.camera.MyPreview.CameraPreview;
import com.evnelia.image.camera.MyPreview.ImagePreview;

import host.Device;
import host.HostCamera;
import is.calnovio.pro.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualModeTest {

	@Before
	public void setUp() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
	}

	/**
	 * Set by start and used by tests that end the activity's lifecycle to check that the camera is
	 * released.
	 */
	private ActivityController<ManualMode> controller;

	/** As a user: MainMenu's manual-mode button, then the activity the app started. */
	private ManualMode start() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.manualmode).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(ManualMode.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(ManualMode.class, next).setup();
		// Idles once after setup so work the screen posted while starting has run before the test
		// looks at it.
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A one-finger gesture from (x0, y0) to (x1, y1) in steps of moves. */
	private static void swipe(View v, float x0, float y0, float x1, float y1, int steps) {
		// Moves are evenly spaced and 10 ms apart. For example, 5 steps from x 0 to 100 move to
		// 20, 40, 60, 80 and 100.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= steps; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps,
					y0 + (y1 - y0) * i / steps, 0));
		// The up event lands on the end point, 10 ms after the last move.
		v.dispatchTouchEvent(MotionEvent.obtain(0, steps * 10 + 10, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static Bitmap ghostOf(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private static void assertColor(String what, int expected, int actual) {
		// Same tolerance of 24 per RGB channel as AutomaticModeTest.assertColor, with a label
		// saying which spot failed.
		int d = Math.max(Math.abs(Color.red(expected) - Color.red(actual)), Math.max(
				Math.abs(Color.green(expected) - Color.green(actual)), Math.abs(Color.blue(expected) - Color.blue(actual))));
		assertTrue(String.format("%s: expected %08x got %08x", what, expected, actual), d <= 24);
	}

	@Test
	public void captureSavesPhotoWithMovedGhostAndFrameAndOpensPreview() {
		ManualMode manual = start();
		ImageView ghostView = manual.findViewById(R.id.manual_imageView);
		int vw = ghostView.getWidth(), vh = ghostView.getHeight();
		Bitmap ghost = ghostOf(ghostView);
		int gw = ghost.getWidth(), gh = ghost.getHeight();
		// drag the ghost by its middle to the right half of the screen, lower down
		float dx = vw * 0.55f, dy = vh * 0.35f;
		// Starting at (gw/2, gh/2) grabs the ghost at its middle, which matches where the old spot
		// check below expects that middle to have been.
		swipe(ghostView, gw / 2f, gh / 2f, gw / 2f + dx, gh / 2f + dy, 5);

		manual.findViewById(R.id.manual_frames).performClick();
		ListView frames = ShadowDialog.getLatestDialog().findViewById(R.id.ghostList);
		// The list's children exist only after the posted layout runs, so getChildAt(0) would be
		// null without idling.
		idle();
		frames.getChildAt(0).findViewById(R.id.ghostIcon).performClick();
		Bitmap frame = BitmapFactory.decodeResource(manual.getResources(), R.drawable.frame);

		manual.findViewById(R.id.manual_save).performClick();
		// The save work is posted; idling runs it before the toast and the started intent are
		// checked.
		idle();
		assertEquals("Image saved with success", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(manual).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), next.getComponent().getClassName());
		assertEquals("manualMode", next.getStringExtra("mode"));
		// Exactly one file under DCIM/GhostCam, named as the intent's name extra, shows the save
		// wrote one picture.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam").listFiles();
		assertEquals(1, saved.length);
		assertEquals(next.getStringExtra("name"), saved[0].getName());
		assertScanRequested(saved[0]);
		Bitmap pic = BitmapFactory.decodeFile(saved[0].getPath());
		int pw = pic.getWidth(), ph = pic.getHeight();
		assertEquals(1024, pw);
		assertEquals(768, ph);

		// the photo, where neither ghost nor frame is
		assertColor("photo left", HostCamera.LEFT, pic.getPixel(pw / 4, ph / 2));
		assertColor("photo right", HostCamera.RIGHT, pic.getPixel(pw * 7 / 8, ph / 8));
		// the ghost's middle, where it was dragged; its old spot shows the photo again
		int gx = (int) ((gw / 2f + dx) * pw / vw), gy = (int) ((gh / 2f + dy) * ph / vh);
		assertColor("ghost", ghost.getPixel(gw / 2, gh / 2), pic.getPixel(gx, gy));
		// The ghost's old middle, scaled the same way, now shows only the left-half photo colour.
		assertColor("old spot", HostCamera.LEFT, pic.getPixel(gw / 2 * pw / vw, gh / 2 * ph / vh));
		// the frame's border at the picture's left edge
		assertColor("frame", frame.getPixel(1, frame.getHeight() / 2), pic.getPixel(1, ph / 2));

		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, next).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewimageView)).getDrawable())
				.getBitmap();
		assertEquals(pw, shown.getWidth());
	}

	@Test
	public void frontCameraSwitchOpensFrontCameraForThePreview() {
		ManualMode manual = start();
		// Before any switch the activity holds no camera of its own: getCam is null and the back
		// camera belongs to the CameraPreview child.
		assertFalse(manual.getCameraFlag());
		assertNull(manual.getCam());
		assertEquals(0, HostCamera.getLastOpenedCameraId());
		Camera back = ((CameraPreview) ((ViewGroup) manual.findViewById(android.R.id.content)).getChildAt(0)).getCamera();
		assertTrue(shadowOf(back).isPreviewing());

		// The switch releases the preview's back camera before opening camera 1, and the flash and
		// zoom-in buttons are hidden for the front camera.
		manual.findViewById(R.id.manual_frontCam).performClick();
		assertTrue(shadowOf(back).isReleased());
		Camera front = manual.getCam();
		assertTrue(manual.getCameraFlag());
		assertNotNull(front);
		assertEquals(1, HostCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isPreviewing());
		assertEquals(View.INVISIBLE, manual.findViewById(R.id.manual_flash).getVisibility());
		assertEquals(View.INVISIBLE, manual.findViewById(R.id.manual_zoomin).getVisibility());

		// Switching back releases the front camera and opens a new back camera held by the
		// activity, with flash shown again and one zoom-in click reaching 3.
		manual.findViewById(R.id.manual_frontCam).performClick();
		assertFalse(manual.getCameraFlag());
		assertTrue(shadowOf(front).isReleased());
		assertEquals(0, HostCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(manual.getCam()).isPreviewing());
		assertEquals(View.VISIBLE, manual.findViewById(R.id.manual_flash).getVisibility());
		manual.findViewById(R.id.manual_zoomin).performClick();
		assertEquals(3, manual.getCam().getParameters().getZoom());

		// leaving the screen: CameraPreview releases the camera the switch opened
		Camera now = manual.getCam();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(now).isReleased());
	}

	@Test
	public void cameraThatFailsToOpenLeavesTheScreenUp() {
		ShadowCamera.clearCameraInfo(); // every open fails, as when another app holds the camera
		ManualMode manual = start();
		// The toast text ends with a space and must match exactly.
		assertEquals("Camera Not Available ", ShadowToast.getTextOfLatestToast());
		assertFalse(manual.isFinishing());
	}

	@Test
	public void eraserClearsGhostPixelsWithoutMovingIt() {
		ManualMode manual = start();
		ImageView ghostView = manual.findViewById(R.id.manual_imageView);
		Bitmap ghost = ghostOf(ghostView);
		int w = ghost.getWidth(), h = ghost.getHeight();
		// The middle starts fully opaque, and the pixel at h/8 is kept as a reference the stroke
		// must leave untouched.
		assertEquals(255, Color.alpha(ghost.getPixel(w / 2, h / 2)));
		int away = ghost.getPixel(w / 2, h / 8);

		manual.findViewById(R.id.manual_eraser).performClick();
		assertEquals("Eraser Mode Activated", ShadowToast.getTextOfLatestToast());
		// With the ghost still at its identity matrix, view coordinates equal bitmap coordinates,
		// so this stroke runs along the middle row from w/4 to 3w/4.
		swipe(ghostView, w / 4f, h / 2f, w * 3 / 4f, h / 2f, 20);

		assertTrue(Color.alpha(ghost.getPixel(w / 2, h / 2)) < 40);
		assertTrue(Color.alpha(ghost.getPixel(w / 3, h / 2)) < 40);
		assertEquals(away, ghost.getPixel(w / 2, h / 8));
		// An identity matrix after the stroke shows that eraser mode took the touches instead of
		// dragging the ghost.
		assertTrue(ghostView.getImageMatrix().isIdentity());
	}
}
