package com.evnelia.image.camera.Modes;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import host.Device;
import host.HostCamera;
import is.calnovio.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FrameModeTest {

	@Test
	public void pickedFrameIsInTheSavedPicture() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		FrameMode mode = (FrameMode) launch(R.id.framemode, FrameMode.class);
		mode.findViewById(R.id.frame_frames).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ghostList);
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
	}
}
