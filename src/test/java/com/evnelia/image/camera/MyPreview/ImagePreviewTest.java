package com.evnelia.image.camera.MyPreview;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evnelia.image.camera.Modes.AutomaticMode;

import host.Device;
import is.calnovio.pro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

	@Test
	public void shareSendsThePictureAndConfirmedDeleteReturnsToTheMode() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		AutomaticMode auto = (AutomaticMode) launch(R.id.automode, AutomaticMode.class);
		auto.findViewById(R.id.auto_save).performClick();
		Intent shown = startedAfterSave(auto);
		String name = shown.getStringExtra("name");
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam/" + name);
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, shown).setup().get();

		preview.findViewById(R.id.previewshare).performClick();
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(name, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

		preview.findViewById(R.id.previewdel).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(picture.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(picture.exists());
		assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(AutomaticMode.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
	}
}
