// Stand-in installer for the host's devices, used by the tests and the app's start under
// Robolectric: the device's ANDROID_ID (in Settings.Secure and System), the shared storage's
// standard DCIM folder, the camera features and the two cameras (HostCamera), AsyncTask work on a
// worker thread, the gallery picker and its MediaStore (MediaPicker), and the speaker: each raw
// sound of the app is known to the media player with its real length, read from its WAV header,
// so MediaPlayer.create returns a player.
package host;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	public static void install(Context context) throws Exception {
		for (String f : new String[] { PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
				PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_FLASH,
				PackageManager.FEATURE_CAMERA_AUTOFOCUS })
			shadowOf(context.getPackageManager()).setSystemFeature(f, true);
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
		// As on a device, the id moved to Settings.Secure is also answered through Settings.System.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Both settings get the fixed id device-1, whereas a device's ANDROID_ID is a 64-bit
		// number written in hex. UserLogServiceTest expects this id as the UUID the app registers.
		Settings.System.putString(context.getContentResolver(), Settings.System.ANDROID_ID, "device-1");
		// As on a device, AsyncTask work runs on a worker thread; the run waits for it to end.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		HostCamera.install();
		MediaPicker.install();
		String pkg = context.getPackageName();
		for (Field f : Class.forName(pkg + ".R$raw").getFields()) {
			int id = f.getInt(null);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + id),
					new ShadowMediaPlayer.MediaInfo(wavMillis(context, id), 0));
		}
	}

	/** Length of a PCM WAV: data size over byte rate. */
	static int wavMillis(Context context, int id) throws Exception {
		try (InputStream in = context.getResources().openRawResource(id)) {
			byte[] h = new byte[44];
			new DataInputStream(in).readFully(h);
			long byteRate = le(h, 28), data = le(h, 40);
			return (int) (data * 1000 / byteRate);
		}
	}

	private static long le(byte[] b, int o) {
		return (b[o] & 0xFFL) | (b[o + 1] & 0xFFL) << 8 | (b[o + 2] & 0xFFL) << 16 | (b[o + 3] & 0xFFL) << 24;
	}
}
