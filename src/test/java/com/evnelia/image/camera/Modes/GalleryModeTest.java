/*
 * Exercises the gallery screen, which MainMenu starts with the path of a picture returned through
 * MediaPicker. Each test first clicks the menu's gallery button, and then answers the pick with a
 * file written to external storage: a plain single-colour photo, or bytes that do not decode.
 * Touches drag, rotate or erase the ghost in the view, and the saved picture is checked by mapping
 * view points to photo pixels. Pictures or ghosts that fail to decode must still leave a working
 * screen, and picking nothing must leave the menu as it was.
 */
package com.evnelia.image.camera.Modes;

import static com.evnelia.image.camera.Modes.AutomaticModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.evnelia.image.camera.MainMenu;

import host.Device;
import host.MediaPicker;
import is.calnovio.pro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryModeTest {
	/**
	 * The single colour the test photo is filled with; every pixel away from the ghost must come
	 * back as this.
	 */
	static final int PHOTO = 0xFFC08040;
	private MainMenu menu;

	@Before
	public void setUp() throws Exception {
		Device.install(RuntimeEnvironment.getApplication());
		// Each test starts at a menu whose gallery button was already clicked, so the next
		// MediaPicker.answer replies to that pick.
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.gallery).performClick();
	}

	static File photoOnDevice() throws Exception {
		// 800 by 600, written as JPEG at quality 95; read-back colours only need to match within
		// assertColor's tolerance.
		Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		b.eraseColor(PHOTO);
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/holiday.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	static File notAPicture() throws Exception {
		// Text bytes under a .jpg name, so the name looks like a picture but nothing decodes.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/notes.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("not a picture".getBytes());
		}
		return f;
	}

	/** The gallery mode the menu starts for the picked file. */
	private GalleryMode start(File picked) {
		MediaPicker.answer(menu, picked);
		return Robolectric.buildActivity(GalleryMode.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	static Bitmap ghostOf(GalleryMode mode) {
		return ((BitmapDrawable) ((ImageView) mode.findViewById(R.id.gallery_imageView)).getDrawable()).getBitmap();
	}

	static void touch(View v, int action, float x, float y) {
		// Every call uses the current uptime for both down and event time, so a series of calls
		// forms one gesture only through its actions.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void pickedPhotoWithPlacedAndFadedGhostIsSaved() throws Exception {
		File photo = photoOnDevice();
		MediaPicker.answer(menu, photo);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(GalleryMode.class.getName(), started.getComponent().getClassName());
		assertEquals(photo.getPath(), started.getStringExtra("imagePath"));
		GalleryMode mode = Robolectric.buildActivity(GalleryMode.class, started).setup().get();

		View ghostView = mode.findViewById(R.id.gallery_imageView);
		Bitmap ghost = BitmapFactory.decodeResource(mode.getResources(), R.drawable.ghost0);
		// Dragging from (10,10) to (110,160) moves the ghost by 100,150 in view coordinates.
		touch(ghostView, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ghostView, MotionEvent.ACTION_MOVE, 110, 160);
		touch(ghostView, MotionEvent.ACTION_UP, 110, 160);
		mode.findViewById(R.id.gallery_opacity).performClick();
		((SeekBar) mode.findViewById(R.id.gallery_seekBar1)).setProgress(128);
		// sx and sy scale view coordinates to the 800 by 600 photo, so a view point (x, y) lands
		// at (x * sx, y * sy) in the saved picture.
		float sx = 800f / ghostView.getWidth(), sy = 600f / ghostView.getHeight();
		mode.findViewById(R.id.gallery_save).performClick();

		Intent next = startedAfterSave(mode);
		assertEquals("galleryMode", next.getStringExtra("mode"));
		assertEquals(photo.getPath(), next.getStringExtra("imagePath"));
		Bitmap pic = saved(next);
		assertEquals(800, pic.getWidth());
		int cx = ghost.getWidth() / 2, cy = ghost.getHeight() / 2;
		// the ghost moved 100,150 from the top left, at half opacity, over the photo
		assertColor(blend(PHOTO, ghost.getPixel(cx, cy), 128), pic.getPixel((int) ((100 + cx) * sx), (int) ((150 + cy) * sy)));
		// A point halfway from the view's corner to the ghost's old middle, and the far corner
		// (790,590), must show the plain photo.
		assertColor(PHOTO, pic.getPixel((int) (cx * sx / 2), (int) (cy * sy / 2)));
		assertColor(PHOTO, pic.getPixel(790, 590));
		// the media scanner is asked to add the saved picture
		assertScanRequested(new File(Environment.getExternalStorageDirectory(), "DCIM/GhostCam/" + next.getStringExtra("name")));
	}

	@Test
	public void photoThatCannotBeDecodedStillOpensTheScreen() throws Exception {
		GalleryMode earlier = start(photoOnDevice());
		// A first save succeeds here, so files already exist under DCIM/GhostCam when the second
		// screen tries to save.
		earlier.findViewById(R.id.gallery_save).performClick();
		startedAfterSave(earlier);
		// Clicking gallery again makes the menu ask for a new pick, which start answers with a
		// file that does not decode.
		menu.findViewById(R.id.gallery).performClick();
		GalleryMode mode = start(notAPicture());
		// sameAs compares size and pixels, so the screen must show ghost0 unchanged.
		assertTrue(BitmapFactory.decodeResource(mode.getResources(), R.drawable.ghost0).sameAs(ghostOf(mode)));
		// with no photo there is nothing to save, and the earlier save's files are not saved again
		mode.findViewById(R.id.gallery_save).performClick();
		startedAfterSave(mode);
		assertEquals("Error during image saving", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void customGhostThatCannotBeDecodedGivesTheFirstGhostAndSavingStillWorks() throws Exception {
		GalleryMode mode = start(photoOnDevice());
		mode.findViewById(R.id.gallery_ghostChoice).performClick();
		// The custom button in the ghost choice dialog makes the gallery screen itself ask for a
		// picture, so the answer goes to mode, not to menu.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom).performClick();
		MediaPicker.answer(mode, notAPicture());
		Bitmap ghost = BitmapFactory.decodeResource(mode.getResources(), R.drawable.ghost0);
		assertTrue(ghost.sameAs(ghostOf(mode)));

		mode.findViewById(R.id.gallery_save).performClick();
		startedAfterSave(mode);
		assertEquals("Image saved with success", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eraserClearsThePixelUnderTheFingerOfARotatedGhost() throws Exception {
		GalleryMode mode = start(photoOnDevice());
		View ghostView = mode.findViewById(R.id.gallery_imageView);
		Bitmap ghost = ghostOf(mode);
		int w = ghost.getWidth(), h = ghost.getHeight();
		// Dragging by (h + 20, 20) puts the ghost's corner there. After a quarter turn clockwise
		// about that corner, the ghost spans x from 20 to h + 20 and stays inside the view.
		float tx = h + 20, ty = 20;
		touch(ghostView, MotionEvent.ACTION_DOWN, 0, 0);
		touch(ghostView, MotionEvent.ACTION_MOVE, tx, ty);
		touch(ghostView, MotionEvent.ACTION_UP, tx, ty);
		// Eighteen clicks make the quarter turn, 5 degrees each.
		for (int i = 0; i < 18; i++)
			mode.findViewById(R.id.gallery_rotateRight).performClick();
		// The middle starts fully opaque, so a low alpha afterwards can come only from the eraser.
		assertEquals(255, Color.alpha(ghost.getPixel(w / 2, h / 2)));

		// turned a quarter clockwise about its corner: the ghost's middle row runs down the screen
		mode.findViewById(R.id.gallery_eraser).performClick();
		// Bitmap pixel (u, v) now sits at (tx - v, ty + u). The middle row v = h / 2 is the screen
		// column x, and moving y from ty + w/4 to ty + 3w/4 passes u = w/2, the pixel checked
		// below.
		float x = tx - h / 2f;
		touch(ghostView, MotionEvent.ACTION_DOWN, x, ty + w / 4f);
		// Twenty moves of w / 40 each cover the stroke from a quarter to three quarters of the
		// ghost's width.
		for (int i = 1; i <= 20; i++)
			touch(ghostView, MotionEvent.ACTION_MOVE, x, ty + w / 4f + w / 2f * i / 20);
		touch(ghostView, MotionEvent.ACTION_UP, x, ty + w * 3 / 4f);
		assertTrue(Color.alpha(ghost.getPixel(w / 2, h / 2)) < 40);
	}

	@Test
	public void noPicturePickedStaysOnMenu() {
		// A null answer means the picker returned no file.
		MediaPicker.answer(menu, null);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
	}
}
