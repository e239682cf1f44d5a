/*
 * Exercises the saved-pictures screen end to end under Robolectric. JPEGs are written into
 * DCIM/GhostCam on the emulated external storage, and the screen is opened from MainMenu or
 * directly. The tests check the thumbnail strip, the large image, sharing, deleting with
 * confirmation, thumbnail size at high density and the empty-folder message.
 */
package com.evnelia.image.camera.Manager;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.assertScanRequested;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evnelia.image.camera.MainMenu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class GalleryManagerTest {

	private static void picture(File file, int color) throws Exception {
		// A single solid colour lets a test tell the pictures apart by one pixel. JPEG compression
		// shifts the exact value, so the tests compare channels, not whole colours.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	private static Bitmap shown(ImageView view) {
		// Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void listsViewsDeletesAndSharesSavedPictures() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam");
		folder.mkdirs();
		picture(new File(folder, "a.jpg"), Color.RED);
		picture(new File(folder, "b.jpg"), Color.BLUE);

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.Appsgallery).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		GalleryManager gallery = Robolectric.buildActivity(GalleryManager.class, started).setup().get();

		Gallery strip = (Gallery) gallery.findViewById(R.id.gallery1);
		assertEquals(2, strip.getAdapter().getCount());
		ImageView image = (ImageView) gallery.findViewById(R.id.imageView1);
		int first = shown(image).getPixel(10, 10);
		// The thumbnails are decoded scaled down, not whole.
		ImageView thumb = (ImageView) strip.getAdapter().getView(1, null, strip);
		// A whole picture would be 400 pixels wide, so any smaller width shows the thumbnail was
		// decoded with downscaling.
		assertTrue(shown(thumb).getWidth() < 400);

		// A tap on the other picture shows it.
		strip.performItemClick(null, 1, 1);
		int second = shown(image).getPixel(10, 10);
		assertNotEquals(first, second);
		// The folder's listing order is not fixed, so the shown colour decides which file is
		// second: red dominant means a.jpg.
		String secondName = Color.red(second) > Color.blue(second) ? "a.jpg" : "b.jpg";

		gallery.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + folder + "/" + secondName), share.getParcelableExtra(Intent.EXTRA_STREAM));

		gallery.findViewById(R.id.delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work still queued on the main thread after the confirm
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(folder, secondName).exists());
		assertEquals(1, folder.list().length);
		assertScanRequested(new File(folder, secondName));
		// After the delete, a media scan is requested for the removed file and the screen starts
		// GalleryManager again.
		assertEquals(GalleryManager.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void thumbnailsHaveRoomForThePictureAtHighDensity() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam");
		folder.mkdirs();
		picture(new File(folder, "a.jpg"), Color.RED);
		GalleryManager gallery = Robolectric.buildActivity(GalleryManager.class).setup().get();
		ImageView thumb = (ImageView) ((Gallery) gallery.findViewById(R.id.gallery1)).getChildAt(0);
		// At xxhdpi the thumbnail's width must still exceed its left and right padding, leaving
		// room to draw the picture.
		assertTrue(thumb.getWidth() > thumb.getPaddingLeft() + thumb.getPaddingRight());
	}

	@Test
	public void emptyFolderSaysSo() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.Appsgallery).performClick();
		assertEquals("Currently you have no Image to Display", ShadowToast.getTextOfLatestToast());
		// The folder is never created here, so the menu only shows a toast and starts no activity.
		assertNull(shadowOf(menu).getNextStartedActivity());
	}
}
