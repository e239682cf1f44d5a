/*
 * Drives ImagePreview with a picture saved by AutomaticMode. Sharing must start a chooser around
 * an image/jpeg send intent for that file. Deleting must ask first, then remove the file, show a
 * toast, request a media scan and go back to the mode. A second test opens the preview directly on
 * a hand-made JPEG while the stored sound choice names no listed sound.
 */
package com.evnelia.image.camera.MyPreview;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.evnelia.image.camera.Modes.AutomaticMode;

import host.Device;
import is.calnovio.pro.R;

import java.io.File;
import java.io.FileOutputStream;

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
		// ImagePreview is built from the intent started after saving, and its name extra is the
		// saved file's name, which the test expects under DCIM/GhostCam on shared storage.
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
		// Clicking delete only opened the dialog, so the file must still exist until the dialog's
		// positive button is pressed.
		assertTrue(picture.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(picture.exists());
		assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());
		assertScanRequested(picture);
		assertEquals(AutomaticMode.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStoredSoundNoLongerListedStillShowsThePicture() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("selectsound", "sound 6 selected").commit();
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam");
		// Device.install creates only DCIM itself, so the GhostCam folder is made here before the
		// 40 by 30 JPEG is written into it.
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "p.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The preview is opened straight from an intent carrying the file name and the mode,
		// without going through a capture.
		Intent shown = new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class)
				.putExtra("name", "p.jpg").putExtra("mode", "autoMode");
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, shown).setup().get();
		// A non-null drawable shows that the picture loaded even though the stored sound value
		// matches no listed sound.
		assertNotNull(((ImageView) preview.findViewById(R.id.previewimageView)).getDrawable());
	}
}
