/*
 * Checks through Robolectric how UtilityManager.LogException and DBHelper work together on the
 * exception table. Nothing is recorded before "firsttime" is "2", new rows start at status 3, and
 * getExceptions and updateExceptionStatus move rows between statuses.
 */
package com.evnelia.image.camera.Dao;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.Utilities.UtilityManager;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void logExceptionRecordsOnlyOnceRegistered() throws Exception {
		Device.install(app);
		DBHelper db = new DBHelper(app);
		UtilityManager.LogException("early", app, new Exception("early"), "MainMenu");
		// With no rows, getExceptions returns null, not an empty array.
		assertNull(db.getExceptions());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firsttime", "2").commit();
		UtilityManager.LogException("boom", app, new Exception("boom"), "Settings");
		ExceptionBO[] rows = db.getExceptions();
		assertEquals(1, rows.length);
		assertEquals("1.0.0", rows[0].getAppVersion());
		assertEquals("Settings", rows[0].getJavaClass());
		assertTrue(rows[0].getMessage().startsWith("boom\n"));
		assertTrue(rows[0].getDebugInfo().contains("Device: "));
		assertEquals(3, rows[0].getStatus());
		// The UUID comes from the device installed above. The stored message has a newline and
		// more text after the one passed in.
		assertEquals("device-1", rows[0].getUUID());
	}

	@Test
	public void statusRules() throws Exception {
		// Each test gets a fresh application and preferences, so this test registers itself before
		// logging.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firsttime", "2").commit();
		DBHelper db = new DBHelper(app);
		UtilityManager.LogException("one", app, new Exception(), "A");
		assertEquals(3, db.getExceptions()[0].getStatus());
		assertEquals(2, db.getExceptions()[0].getStatus()); // handed out rows are marked 2 and handed out again
		db.updateExceptionStatus(3, false);
		assertEquals(3, db.getExceptions()[0].getStatus());
		UtilityManager.LogException("two", app, new Exception(), "B");
		// At this point row A is at 2, marked by the getExceptions call just above, while row B is
		// still at 3.
		db.updateExceptionStatus(1, true); // only the handed-out row (2) is sent and deleted
		ExceptionBO[] left = db.getExceptions();
		assertEquals(1, left.length);
		assertEquals("B", left[0].getJavaClass());
		db.updateExceptionStatus(1, false); // status 1 without delete: kept, but no longer handed out
		assertNull(db.getExceptions());
	}
}
