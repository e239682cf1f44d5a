/*
 * Checks the Settings screen reached from MainMenu. Each check box must set its summary and enable
 * or disable the preferences it governs, and a new screen must show the saved state. The two ghost
 * pickers must list their drawables and store the one picked. The about, what's-new and
 * instructions dialogs, the contact mail, the rate link and the back key are checked last.
 */
package com.evnelia.image.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import is.calnovio.pro.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reaches Settings as a user would: a click on MainMenu's settings button, a check that the
	 * started intent names Settings, and an activity built from that intent.
	 */
	private static Settings open() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	/**
	 * setChecked alone does not run the preference's click handling, so onPreferenceClick is
	 * called directly afterwards.
	 */
	private static Preference click(Settings s, String key, boolean checked) {
		CheckBoxPreference box = (CheckBoxPreference) s.findPreference(key);
		box.setChecked(checked);
		s.onPreferenceClick(box);
		return box;
	}

	private static String summary(Settings s, String key) {
		return s.findPreference(key).getSummary().toString();
	}

	private static void assertScreen(Settings s, boolean on) {
		assertEquals(on ? "Sound is On  in Auto mode" : "Sound is Off  in Auto mode", summary(s, "soundeffects"));
		assertEquals(on, s.findPreference("selectsound").isEnabled());
		assertEquals(on ? "Sound is On in scary mode" : "Sound is Off in scary mode", summary(s, "scarysound"));
		assertEquals(on, s.findPreference("scarysoundselect").isEnabled());
		assertEquals(on ? "Background sound is On" : "Background sound is Off", summary(s, "backgroundsound"));
		assertEquals(on ? "Now Image will be saved in Android's default gallery"
				: "Now Image will be saved in App's custom gallery", summary(s, "defaultpath"));
		assertEquals(on, s.findPreference("inputname").isEnabled());
		if (on) {
			assertEquals("Now Image will be saved with user defined file name", summary(s, "fileprefix"));
		}
		assertEquals(on, s.findPreference("inputtime").isEnabled());
		assertEquals(on, s.findPreference("selectautoghost").isEnabled());
		assertEquals(on, s.findPreference("selectscaryghost").isEnabled());
	}

	@Test
	public void preferencesShowSummariesAndEnableWhatTheyGovern() {
		String[] keys = { "soundeffects", "scarysound", "backgroundsound", "defaultpath", "fileprefix", "scarymode", "autoghost", "scaryghost" };
		// The true pass leaves every box saved on. The false pass starts from that saved state and
		// turns each box off, so both directions are checked.
		for (boolean on : new boolean[] { true, false }) {
			Settings s = open();
			for (String key : keys) {
				click(s, key, on);
			}
			assertScreen(s, on);
			assertEquals("Auto focus is " + (on ? "On" : "Off"), click(s, "autofocus", on).getSummary().toString());
			// A second Settings built from a new MainMenu reads the values back from storage, so
			// the same screen state proves they were saved.
			assertScreen(open(), on); // a new screen shows what was saved
		}
	}

	/**
	 * Opens a ghost picker and checks every row's three icons. It then picks the last icon of the
	 * last row and returns the set of drawable names seen.
	 */
	private static Set<String> pick(Settings s, String key, String prefKey, int rows, String prefix) {
		s.onPreferenceClick(s.findPreference(key));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.ghostList);
		assertEquals(rows, list.getAdapter().getCount());
		Resources res = s.getResources();
		Set<String> names = new HashSet<String>();
		View row = null;
		for (int i = 0; i < rows; i++) {
			row = list.getAdapter().getView(i, null, list);
			for (int id : new int[] { R.id.ghostIcon, R.id.ghostIcon1, R.id.ghostIcon2 }) {
				ImageView img = row.findViewById(id);
				// Each icon's tag holds the id of the drawable it stands for. The name must be the
				// prefix plus optional digits, as in ghost12, and the image shown must be the
				// prev_ version of that name.
				String name = res.getResourceEntryName((Integer) img.getTag());
				assertTrue(name, name.matches(prefix + "\\d*"));
				assertEquals("prev_" + name, res.getResourceEntryName((Integer) ReflectionHelpers.getField(img, "mResource")));
				names.add(name);
			}
		}
		ImageView last = row.findViewById(R.id.ghostIcon2);
		last.performClick();
		// The pick stores the tag's int under prefKey and closes the dialog; 0 is the default when
		// nothing was stored.
		assertEquals(last.getTag(), PreferenceManager.getDefaultSharedPreferences(s).getInt(prefKey, 0));
		assertFalse(dialog.isShowing());
		return names;
	}

	@Test
	public void ghostPickersStoreThePickedDrawable() {
		Settings s = open();
		// 84 names from 28 rows of three, and 21 from 7 rows, mean no drawable repeats across a
		// picker's icons.
		assertEquals(84, pick(s, "selectautoghost", "autoghosts", 28, "ghost").size());
		assertEquals(21, pick(s, "selectscaryghost", "scaryghosts", 7, "background").size());
	}

	@Test
	public void linksOpenWhatTheyOpenAndBackReturnsToMenu() {
		Settings s = open();
		String[][] dialogs = { { "about", "About Us" }, { "whatsnew", "Whats New !!!" }, { "instructions", "Instructions" } };
		for (String[] d : dialogs) {
			s.onPreferenceClick(s.findPreference(d[0]));
			assertEquals(d[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		// Contact starts an intent that carries the mail send intent under EXTRA_INTENT, addressed
		// to a single recipient.
		s.onPreferenceClick(s.findPreference("contact"));
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@studio.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		s.onPreferenceClick(s.findPreference("rateus"));
		assertEquals("market://details?id=is.calnovio.pro", shadowOf(s).getNextStartedActivity().getDataString());

		// Back is handled by the screen itself: it returns true, finishes, and starts MainMenu
		// explicitly.
		assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(s.isFinishing());
		assertEquals(MainMenu.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
