/*
 * Checks the frame mode screen through the shared helpers of AutomaticModeTest. A frame picked
 * from the list is drawn over the saved photo, and the controls reach the new back camera after a
 * front and back switch. Ending the activity releases the camera, and a capture without a picture
 * reports failure while still opening ImagePreview.
 */
package com.evnelia.image.camera.Modes;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.ListView;

import com.evnelia.image.camera.MainMenu;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrameModeTest {

	@Before
	public void setUp() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pickedFrameIsInTheSavedPicture() throws Exception {
		FrameMode mode = (FrameMode) launch(R.id.framemode, FrameMode.class);
		mode.findViewById(R.id.frame_frames).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ghostList);
		// The adapter builds row 0 directly instead of waiting for the list to lay out, and the
		// click goes to that row's ghostIcon view.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ghostIcon).performClick();
		mode.findViewById(R.id.frame_save).performClick();

		Intent next = startedAfterSave(mode);
		assertEquals("frameMode", next.getStringExtra("mode"));
		Bitmap pic = saved(next);
		Bitmap frame = BitmapFactory.decodeResource(mode.getResources(), R.drawable.frame);
		// the frame's border at the picture's edge, the photo in its open middle
		assertColor(frame.getPixel(1, 1), pic.getPixel(2, 2));
		assertColor(HostCamera.LEFT, pic.getPixel(pic.getWidth() / 4, pic.getHeight() / 2));
		assertColor(HostCamera.RIGHT, pic.getPixel(pic.getWidth() * 3 / 4, pic.getHeight() / 2));
		// the media scanner is asked to add the saved picture
		assertScanRequested(new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam/" + next.getStringExtra("name")));
	}

	@Test
	public void afterSwitchingToFrontAndBackTheControlsAndCaptureUseTheBackCamera() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.framemode).performClick();
		// The controller is kept so the test can later end the activity's lifecycle and check that
		// the camera is released.
		ActivityController<FrameMode> controller = Robolectric
				.buildActivity(FrameMode.class, shadowOf(menu).getNextStartedActivity()).setup();
		FrameMode mode = controller.get();
		// Two clicks go to the front camera and back again, so the last camera opened has id 0 and
		// getCam returns the newly opened back camera.
		mode.findViewById(R.id.frame_frontCam).performClick();
		mode.findViewById(R.id.frame_frontCam).performClick();
		Camera back = mode.getCam();
		assertEquals(0, HostCamera.getLastOpenedCameraId());

		// One zoom-in gives 3, the first ISO click gives 100, and row 2 of the size list gives a
		// 640-wide picture.
		mode.findViewById(R.id.frame_zoomin).performClick();
		mode.findViewById(R.id.frame_iso).performClick();
		mode.findViewById(R.id.frame_text).performClick();
		pick(ShadowDialog.getLatestDialog(), 2);
		Camera.Parameters p = back.getParameters();
		assertEquals(3, p.getZoom());
		assertEquals("100", p.get("iso"));
		assertEquals(640, p.getPictureSize().width);

		// the back camera's photo is saved as taken, not mirrored
		mode.findViewById(R.id.frame_save).performClick();
		Bitmap pic = saved(startedAfterSave(mode));
		assertEquals(640, pic.getWidth());
		// LEFT on the left quarter and RIGHT on the right quarter show the photo kept its
		// orientation.
		assertColor(HostCamera.LEFT, pic.getPixel(pic.getWidth() / 4, pic.getHeight() / 2));
		assertColor(HostCamera.RIGHT, pic.getPixel(pic.getWidth() * 3 / 4, pic.getHeight() / 2));

		// the finished screen gives the camera it opened back
		controller.pause().stop().destroy();
		assertTrue(shadowOf(back).isReleased());
	}

	@Test
	public void captureWithoutPictureSaysSavingFailed() {
		FrameMode mode = (FrameMode) launch(R.id.framemode, FrameMode.class);
		HostCamera.noPicture = true;
		mode.findViewById(R.id.frame_save).performClick();
		// noPicture is set after launch so the preview opens, and startedAfterSave still expects
		// ImagePreview even though saving failed.
		startedAfterSave(mode);
		assertEquals("Error during image saving", ShadowToast.getTextOfLatestToast());
	}
}
