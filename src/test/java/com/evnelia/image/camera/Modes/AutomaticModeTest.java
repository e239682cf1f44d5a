/*
 * Drives the automatic capture screen as a user would. MainMenu's button starts it, and clicks on
 * its controls change the parameters of the back or front camera. The save button's posted work
 * writes a picture under DCIM/GhostCam, shows a toast, asks the media scanner to scan the file and
 * starts ImagePreview. The other mode tests import its static helpers, so launching a screen,
 * waiting for the save and checking the written file work the same in each. Saved pixels are
 * checked against the host camera's LEFT and RIGHT colours, with the ghost blended over them.
 */
package com.evnelia.image.camera.Modes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutomaticModeTest {

	/** Starts the app, presses a menu button and builds the activity the app started. */
	public static Activity launch(int button, Class<? extends Activity> expected) {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(button).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Runs the main looper until the app's posted work (camera callbacks, save task) is done. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first because the ImagePreview intent exists only after the save's posted work has
	 * run. It also asserts that the preview starts, which the failure tests rely on, since a
	 * failed save still opens it.
	 */
	public static Intent startedAfterSave(Activity mode) {
		idle();
		Intent next = shadowOf(mode).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), next.getComponent().getClassName());
		return next;
	}

	public static Bitmap saved(Intent preview) {
		// The file name comes from the intent's name extra, so a missing file fails here before
		// any decoding.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam/" + preview.getStringExtra("name"));
		assertTrue(f.exists());
		return BitmapFactory.decodeFile(f.getPath());
	}

	/** The app's last broadcast asks the media scanner to scan this file. */
	public static void assertScanRequested(File file) {
		// Only the newest broadcast is checked, so any broadcast sent after the scan request makes
		// this fail.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(Uri.fromFile(file), sent.get(sent.size() - 1).getData());
	}

	public static void assertColor(int expected, int actual) {
		// Compares only red, green and blue, ignoring alpha, and passes when no channel differs by
		// more than 24. For example 0xFF102030 and 0xFF283848 differ by exactly 24 in each channel
		// and pass.
		int d = Math.max(Math.abs(Color.red(expected) - Color.red(actual)),
				Math.max(Math.abs(Color.green(expected) - Color.green(actual)), Math.abs(Color.blue(expected) - Color.blue(actual))));
		assertTrue(String.format("expected %08x got %08x", expected, actual), d <= 24);
	}

	static int blend(int under, int over, int alpha) {
		// Integer blend per channel with weights alpha and 255 - alpha. For example under 0, over
		// 255 and alpha 127 give (255 * 127 + 0) / 255 = 127.
		int a = alpha, b = 255 - alpha;
		return Color.rgb((Color.red(over) * a + Color.red(under) * b) / 255, (Color.green(over) * a + Color.green(under) * b) / 255,
				(Color.blue(over) * a + Color.blue(under) * b) / 255);
	}

	static Camera camera(Activity mode) {
		// Assumes the content view's first child is the CameraPreview; any other first child
		// throws ClassCastException here.
		View content = ((ViewGroup) mode.findViewById(android.R.id.content)).getChildAt(0);
		return ((CameraPreview) content).getCamera();
	}

	static void pick(Dialog list, int position) {
		ListView lv = list.findViewById(R.id.ghostList);
		// Clicks the row at position with a null view and the position as its id, so the row need
		// not be laid out.
		lv.performItemClick(null, position, position);
	}

	@Before
	public void setUp() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
	}

	@Test
	public void captureSavesPhotoWithGhostAndOpensPreviewWithScream() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("location", "mid center selected").putString("opacity", "50 selected").commit();
		List<MediaPlayer> players = new ArrayList<>();
		// The listener is set before launching, so every MediaPlayer the app builds lands in
		// players and the last one can be checked for the scream.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AutomaticMode auto = (AutomaticMode) launch(R.id.automode, AutomaticMode.class);
		assertTrue(shadowOf(camera(auto)).isPreviewing());
		ImageView ghostView = auto.findViewById(R.id.auto_imageView);
		// View size is read after setup so the ghost's offset can be scaled from the view to the
		// 1024-wide saved picture.
		int vw = ghostView.getWidth(), vh = ghostView.getHeight();
		Bitmap ghost = BitmapFactory.decodeResource(auto.getResources(), R.drawable.ghost44);

		auto.findViewById(R.id.auto_save).performClick();
		Intent next = startedAfterSave(auto);
		assertEquals("Image saved with success", ShadowToast.getTextOfLatestToast());
		assertEquals("autoMode", next.getStringExtra("mode"));
		assertScanRequested(new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam/" + next.getStringExtra("name")));
		Bitmap pic = saved(next);
		assertEquals(1024, pic.getWidth());
		assertEquals(768, pic.getHeight());
		// outside the ghost: the photo as the camera took it
		assertColor(HostCamera.LEFT, pic.getPixel(100, 100));
		assertColor(HostCamera.RIGHT, pic.getPixel(1000, 100));
		// the ghost's middle, placed at "mid center" (1024/2.62, 768/3.27) at 50 % opacity
		int gx = 390 + ghost.getWidth() / 2 * 1024 / vw, gy = 234 + ghost.getHeight() / 2 * 768 / vh;
		// The host photo is LEFT in the picture's left half and RIGHT in its right half, so the
		// side the ghost's middle falls on decides the colour under it.
		int photo = gx < 512 ? HostCamera.LEFT : HostCamera.RIGHT;
		// Opacity 50 becomes alpha 127, which is 255 * 50 / 100 truncated.
		assertColor(blend(photo, ghost.getPixel(ghost.getWidth() / 2, ghost.getHeight() / 2), 127), pic.getPixel(gx, gy));

		// Building the preview from the intent the save started must show the full 1024-wide
		// picture and leave the last created player playing.
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, next).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewimageView)).getDrawable()).getBitmap();
		assertEquals(1024, shown.getWidth());
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void controlsActOnTheCamera() {
		AutomaticMode auto = (AutomaticMode) launch(R.id.automode, AutomaticMode.class);
		Camera back = camera(auto);

		auto.findViewById(R.id.auto_effects).performClick();
		// The effects dialog is kept in a variable while each of its buttons opens a list dialog
		// that becomes the latest one. Picking row 1 of each gives incandescent, mono and 50hz.
		Dialog effects = ShadowDialog.getLatestDialog();
		effects.findViewById(R.id.whitebal).performClick();
		pick(ShadowDialog.getLatestDialog(), 1);
		effects.findViewById(R.id.color).performClick();
		pick(ShadowDialog.getLatestDialog(), 1);
		effects.findViewById(R.id.antibanding).performClick();
		pick(ShadowDialog.getLatestDialog(), 1);
		// auto_text's list sets the picture size; row 1 gives width 1280.
		auto.findViewById(R.id.auto_text).performClick();
		pick(ShadowDialog.getLatestDialog(), 1);
		Camera.Parameters p = back.getParameters();
		assertEquals("incandescent", p.getWhiteBalance());
		assertEquals("mono", p.getColorEffect());
		assertEquals("50hz", p.getAntibanding());
		assertEquals(1280, p.getPictureSize().width);

		// One zoom-in click moves zoom from 0 to 3 and one zoom-out brings it back to 0. A second
		// flash click turns flash from on to off.
		auto.findViewById(R.id.auto_flash).performClick();
		auto.findViewById(R.id.auto_zoomin).performClick();
		auto.findViewById(R.id.auto_iso).performClick();
		p = back.getParameters();
		assertEquals("on", p.getFlashMode());
		assertEquals(3, p.getZoom());
		assertEquals("100", p.get("iso"));
		auto.findViewById(R.id.auto_zoomout).performClick();
		auto.findViewById(R.id.auto_flash).performClick();
		assertEquals(0, back.getParameters().getZoom());
		assertEquals("off", back.getParameters().getFlashMode());

		auto.findViewById(R.id.auto_frontCam).performClick();
		// The switch opens camera 1 with its preview running and hides the flash button.
		assertEquals(1, HostCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(auto.getCam()).isPreviewing());
		assertEquals(View.INVISIBLE, auto.findViewById(R.id.auto_flash).getVisibility());

		// back again: the controls act on the newly opened back camera
		auto.findViewById(R.id.auto_frontCam).performClick();
		auto.findViewById(R.id.auto_text).performClick();
		pick(ShadowDialog.getLatestDialog(), 2);
		auto.findViewById(R.id.auto_zoomin).performClick();
		auto.findViewById(R.id.auto_iso).performClick();
		// back still refers to the first camera, so parameters are read from getCam(). ISO,
		// clicked a second time on this screen, reads 200, and row 2 of the size list gives a
		// 640-wide picture.
		p = auto.getCam().getParameters();
		assertEquals(640, p.getPictureSize().width);
		assertEquals(3, p.getZoom());
		assertEquals("200", p.get("iso"));
	}

	@Test
	public void storedGhostThatNoLongerDecodesFallsBackToTheDefault() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoghost", true).putInt("autoghosts", R.layout.automatic).commit();
		AutomaticMode auto = (AutomaticMode) launch(R.id.automode, AutomaticMode.class);
		Bitmap shown = ((BitmapDrawable) ((ImageView) auto.findViewById(R.id.auto_imageView)).getDrawable()).getBitmap();
		assertEquals(BitmapFactory.decodeResource(auto.getResources(), R.drawable.ghost44).getWidth(), shown.getWidth());
	}

	@Test
	public void captureWithoutPictureSaysSavingFailed() {
		AutomaticMode auto = (AutomaticMode) launch(R.id.automode, AutomaticMode.class);
		// Set after launch so the preview still starts normally; only the capture gets no picture.
		HostCamera.noPicture = true;
		auto.findViewById(R.id.auto_save).performClick();
		startedAfterSave(auto);
		assertEquals("Error during image saving", ShadowToast.getTextOfLatestToast());
		// the capture's error left the save task its progress dialog: shown, then dismissed
		Dialog saving = ShadowDialog.getLatestDialog();
		assertTrue(saving instanceof ProgressDialog);
		assertFalse(saving.isShowing());
	}
}
