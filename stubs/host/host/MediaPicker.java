// Stand-in for the host's gallery picker and its MediaStore ("media" authority), used by the
// tests and the app's start under Robolectric: pictures the run chooses are listed under
// content://media/external/images/media/<n>; a query gives their file path in the DATA column,
// and answer() does the picker's part for an ACTION_PICK the app started for a result.
package host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class MediaPicker extends ContentProvider {
	private static final List<String> files = new ArrayList<>();

	public static void install() {
		files.clear();
		Robolectric.setupContentProvider(MediaPicker.class, MediaStore.AUTHORITY);
	}

	/** Lists a picture file in the store and returns its content uri. */
	public static Uri add(File picture) {
		files.add(picture.getAbsolutePath());
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + files.size());
	}

	/**
	 * The user's answer to the app's pending ACTION_PICK: the chosen picture, or back (null).
	 * Returns the pick intent the app sent.
	 */
	public static Intent answer(Activity app, File chosen) {
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		if (pick == null || !Intent.ACTION_PICK.equals(pick.intent.getAction())) return null;
		shadowOf(app).getNextStartedActivity(); // the picker took it
		if (chosen == null)
			shadowOf(app).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		else
			shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(add(chosen)));
		return pick.intent;
	}

	@Override public boolean onCreate() { return true; }

	/**
	 * The selection, its arguments and the sort order are ignored, unlike MediaStore, which
	 * applies them; the id column holds the picture's 1-based place in the list.
	 */
	@Override
	public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
		if (cols == null) cols = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		MatrixCursor c = new MatrixCursor(cols);
		String last = uri.getLastPathSegment();
		for (int i = 1; i <= files.size(); i++) {
			if (!last.equals("" + i) && !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) continue;
			Object[] row = new Object[cols.length];
			for (int k = 0; k < cols.length; k++)
				row[k] = cols[k].equals(MediaStore.Images.Media.DATA) ? files.get(i - 1) : (Object) i;
			c.addRow(row);
		}
		return c;
	}

	@Override public String getType(Uri uri) { return "image/jpeg"; }
	/**
	 * Writes are not kept here: insert gives null, and delete and update change nothing, unlike
	 * MediaStore, which stores and removes rows.
	 */
	@Override public Uri insert(Uri uri, ContentValues v) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
