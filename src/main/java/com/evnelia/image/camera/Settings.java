/*
 * Runs the app's settings screen: preferences are inflated from XML, looked up by key, and each
 * one looked up is routed to one click listener. That listener keeps summaries and dependent
 * enabled states in step with the checkbox values, both when the screen opens and on each click.
 * Other entries open dialogs, an email chooser, the store listing, or Facebook login and logout.
 * Two entries open a ghost picker whose inner adapter shows three previews per row and writes the
 * tapped drawable's resource ID to shared preferences. The picker depends on shared fields:
 * scaryPicker and image_id must be set before ghostPicker runs, and the adapter's listeners read
 * dialog and selectedAdapter.
 */
package com.evnelia.image.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.image.camera.Manager.Constants;
import com.evnelia.image.camera.Utilities.FacebookHandler;
import com.evnelia.image.camera.Utilities.UtilityManager;

import is.calnovio.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, so a single onPreferenceClick dispatches on the preference key
 * for every entry registered in onCreate.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
	/**
	 * Application context, used for the Facebook handler, the network check and message boxes.
	 */
	Context con;
	private CheckBoxPreference filePath, filePrefix, soundEffects, backgroundSound, scaryMode, scarySound, scaryVibration, scaryModeGhost, autoGhost, autoFocus;
	private ListPreference select_sound, select_scary_sound, timer, ghostLocation;
	private EditTextPreference inputName;
	private Preference rate, instructions, contact, about, whatsnew, logout, select_auto_ghost, select_scary_ghost;
	/**
	 * One string per picker row. Only its size matters, because the adapter indexes its own arrays
	 * by row position.
	 */
	private List<String> image_id;
	private Intent intent;
	/**
	 * Ghost picker dialog, kept in a field so the adapter's click listeners can dismiss it.
	 */
	private Dialog dialog;
	private ListView listview;
	private ListPreference select_opacity;
	private boolean scaryPicker = false;
	ProgressDialog prog;
	/**
	 * Current picker adapter. The listeners clear and drop it after a pick, and ghostPicker builds
	 * a new one the next time the picker opens.
	 */
	private SelectedAdapter selectedAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// All setup runs inside one try. If a key lookup returns null or a cast fails, the rest of
		// setup is skipped and the error is only logged.
		try
		{
			super.onCreate(savedInstanceState);
			// Preferences must be inflated before any findPreference call, or the lookups below
			// find nothing.
			addPreferencesFromResource(R.xml.settings_prefernced);
			con = this.getApplication().getApplicationContext();

			// Each key here must match a key in the XML, and each cast must match that
			// preference's declared type, or setup stops at that line.
			filePath = (CheckBoxPreference) findPreference("defaultpath");
			filePrefix = (CheckBoxPreference) findPreference("fileprefix");
			inputName = (EditTextPreference) findPreference("inputname");
			soundEffects = (CheckBoxPreference) findPreference("soundeffects");
			backgroundSound = (CheckBoxPreference) findPreference("backgroundsound");
			scaryMode = (CheckBoxPreference) findPreference("scarymode");
			timer = (ListPreference) findPreference("inputtime");
			scarySound = (CheckBoxPreference) findPreference("scarysound");
			scaryVibration = (CheckBoxPreference) findPreference("vibrate");

			ghostLocation = (ListPreference) findPreference("location");
			autoFocus = (CheckBoxPreference) findPreference("autofocus");
			autoGhost = (CheckBoxPreference) findPreference("autoghost");
			select_auto_ghost = findPreference("selectautoghost");
			scaryModeGhost = (CheckBoxPreference) findPreference("scaryghost");
			select_scary_ghost = findPreference("selectscaryghost");
			select_opacity = (ListPreference) findPreference("opacity");
			select_sound = (ListPreference) findPreference("selectsound");
			select_scary_sound = (ListPreference) findPreference("scarysoundselect");
			filePath.setOnPreferenceClickListener(this);
			filePrefix.setOnPreferenceClickListener(this);
			inputName.setOnPreferenceClickListener(this);
			soundEffects.setOnPreferenceClickListener(this);
			backgroundSound.setOnPreferenceClickListener(this);
			scaryMode.setOnPreferenceClickListener(this);
			timer.setOnPreferenceClickListener(this);
			scarySound.setOnPreferenceClickListener(this);
			scaryVibration.setOnPreferenceClickListener(this);
			ghostLocation.setOnPreferenceClickListener(this);
			autoFocus.setOnPreferenceClickListener(this);
			autoGhost.setOnPreferenceClickListener(this);
			select_auto_ghost.setOnPreferenceClickListener(this);
			scaryModeGhost.setOnPreferenceClickListener(this);
			select_scary_ghost.setOnPreferenceClickListener(this);
			select_opacity.setOnPreferenceClickListener(this);
			select_sound.setOnPreferenceClickListener(this);
			select_scary_sound.setOnPreferenceClickListener(this);

			// logout is looked up before setsummaries runs, because setsummaries writes this
			// entry's title and summary.
			logout = findPreference("logout");
			logout.setOnPreferenceClickListener(this);
			contact = findPreference("contact");
			contact.setOnPreferenceClickListener(this);
			about = findPreference("about");
			about.setOnPreferenceClickListener(this);
			instructions = findPreference("instructions");
			instructions.setOnPreferenceClickListener(this);
			rate = findPreference("rateus");
			rate.setOnPreferenceClickListener(this);
			whatsnew = findPreference("whatsnew");
			whatsnew.setOnPreferenceClickListener(this);

			setsummaries();

			// The initial states mirror the click branches below, but read stored values from the
			// default shared preferences. The default passed to each call applies only when the
			// key has never been saved.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileprefix", false))
			{
				inputName.setEnabled(true);
			}
			else
			{
				inputName.setEnabled(false);
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scarymode", false))
			{
				timer.setEnabled(true);
			}
			else
			{
				timer.setEnabled(false);
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autofocus", false))
			{
				autoFocus.setSummary("Auto focus is On");
			}
			else
			{
				autoFocus.setSummary("Auto Focus is Off");
			}

			// Scary sound defaults to true when unset, unlike the other checks here, so with no
			// saved value its sound picker starts enabled.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scarysound", true))
			{
				scarySound.setSummary("Sound is On in scary mode");
				select_scary_sound.setEnabled(true);
			}
			else
			{
				scarySound.setSummary("Sound is Off in scary mode");
				select_scary_sound.setEnabled(false);
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("vibrate", false))
			{
				scaryVibration.setSummary("Vibration is On");
			}
			else
			{
				scaryVibration.setSummary("Vibration is Off");
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("backgroundsound", false))
			{
				backgroundSound.setSummary("Background sound is On");
			}
			else
			{
				backgroundSound.setSummary("Background sound is Off");
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("soundeffects", false))
			{
				soundEffects.setSummary("Sound is On  in Auto mode");
				select_sound.setEnabled(true);
			}
			else
			{
				soundEffects.setSummary("Sound is Off  in Auto mode");
				select_sound.setEnabled(false);
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fileprefix", false))
			{
				filePrefix.setSummary("Now Image will be saved with user defined file name");
			}
			else
			{
				filePrefix.setSummary("Now Image will be saved with the default file name");
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("defaultpath", false))
			{
				filePath.setSummary("Now Image will be saved in Android's default gallery");
			}
			else
			{
				filePath.setSummary("Now Image will be saved in App's custom gallery");
			}

			// Disable auto focus if device doesn't support it
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
			{
				autoFocus.setEnabled(true);
			}
			else
			{
				autoFocus.setEnabled(false);
			}
			// Each ghost picker is usable only while its matching ghost checkbox is on.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoghost", false))
			{
				select_auto_ghost.setEnabled(true);
			}
			else
			{
				select_auto_ghost.setEnabled(false);
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("scaryghost", false))
			{
				select_scary_ghost.setEnabled(true);
			}
			else
			{
				select_scary_ghost.setEnabled(false);
			}
		}

		catch (Exception e)
		{
			// A failure anywhere in setup is logged and swallowed, which can leave the screen only
			// partly configured.
			UtilityManager.LogException("Settings - onCreate \n" + e.getLocalizedMessage(), this.getApplicationContext(), e,
					"Settings");
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns to MainMenu instead of the previous screen. finish runs first so this
		// screen does not stay underneath, and returning true stops the default back handling. If
		// anything here throws, control falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				intent = new Intent(Settings.this, MainMenu.class);
				finish();
				startActivity(intent);

				return true;
			}
			catch (Exception ex)
			{
				UtilityManager.LogException("Settings - onKeydown \n" + ex.getLocalizedMessage(), this.getApplicationContext(), ex,
						"Settings");
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Dispatches on the preference key. For checkboxes, isChecked already holds the toggled
		// value here, because the platform toggles the box before it calls this listener.
		try
		{

			// Default path
			if (preference.getKey().equals("defaultpath"))
			{
				if (filePath.isChecked())
				{
					filePath.setSummary("Now Image will be saved in Android's default gallery");
				}
				else
				{
					filePath.setSummary("Now Image will be saved in App's custom gallery");
				}
			}
			// Custom Prefix
			else if (preference.getKey().equals("fileprefix"))
			{
				// The custom name field can be edited only while the prefix option is on.
				if (filePrefix.isChecked())
				{
					filePrefix.setSummary("Now Image will be saved with user defined file name");
					inputName.setEnabled(true);
				}
				else
				{
					filePrefix.setSummary("Now Image will be saved with the default name");
					inputName.setEnabled(false);
				}

			}
			// Input Name
			else if (preference.getKey().equals("inputname"))
			{
				inputName.isEnabled();

			}
			else if (preference.getKey().equals("scarymode"))
			{
				// The timer applies only in scary mode, so it is enabled only while scary mode is
				// checked.
				if (scaryMode.isChecked())
				{
					timer.setEnabled(true);
				}
				else
				{
					timer.setEnabled(false);
				}
			}
			// sound
			else if (preference.getKey().equals("soundeffects"))
			{
				if (soundEffects.isChecked())
				{
					soundEffects.setSummary("Sound is On  in Auto mode");
					select_sound.setEnabled(true);
				}
				else
				{
					soundEffects.setSummary("Sound is Off  in Auto mode");
					select_sound.setEnabled(false);
				}
			}
			else if (preference.getKey().equals("backgroundsound"))
			{
				if (backgroundSound.isChecked())
				{
					backgroundSound.setSummary("Background sound is On");
				}
				else
				{
					backgroundSound.setSummary("Background sound is Off");
				}
			}

			else if (preference.getKey().equals("scarysound"))
			{

				if (scarySound.isChecked())
				{
					scarySound.setSummary("Sound is On in scary mode");
					select_scary_sound.setEnabled(true);
				}
				else
				{
					scarySound.setSummary("Sound is Off in scary mode");
					select_scary_sound.setEnabled(false);
				}
			}
			else if (preference.getKey().equals("vibrate"))
			{
				if (scaryVibration.isChecked())
				{
					scaryVibration.setSummary("Vibrtion is On");
				}
				else
				{
					scaryVibration.setSummary("Vibration is Off");
				}
			}
			else if (preference.getKey().equals("location"))
			{

			}
			else if (preference.getKey().equals("autofocus"))
			{
				if (autoFocus.isChecked())
				{
					autoFocus.setSummary("Auto focus is On");
				}
				else
				{
					autoFocus.setSummary("Auto focus is Off");
				}
			}
			else if (preference.getKey().equals("autoghost"))
			{
				if (autoGhost.isChecked())
				{
					select_auto_ghost.setEnabled(true);
				}
				else
				{
					select_auto_ghost.setEnabled(false);
				}
			}
			else if (preference.getKey().equals("selectautoghost"))
			{
				// scaryPicker selects which set the adapter and click handlers use: false means auto
				// ghosts, true means scary ghosts. It must be set before ghostPicker builds the
				// adapter.
				scaryPicker = false;
				image_id = new ArrayList<String>();

				// 28 rows of three previews cover the 84 auto ghosts. The strings only serve as a
				// count for the list size.
				for (int i = 0; i < 28; i++)
				{
					image_id.add(i + "");
				}
				ghostPicker();
				return false;
			}
			else if (preference.getKey().equals("scaryghost"))
			{
				if (scaryModeGhost.isChecked())
				{
					select_scary_ghost.setEnabled(true);
				}
				else
				{
					select_scary_ghost.setEnabled(false);
				}
			}
			else if (preference.getKey().equals("selectscaryghost"))
			{
				scaryPicker = true;
				image_id = new ArrayList<String>();

				// 7 rows of three cover the 21 scary ghosts.
				for (int i = 0; i < 7; i++)
				{
					image_id.add(i + "");
				}
				ghostPicker();
				return false;
			}
			else if (preference.getKey().equals("logout"))
			{
				// The Facebook session is restored from stored credentials before it is checked. A
				// valid session is logged out; otherwise a login starts. Without a network,
				// neither happens and a message is shown instead.
				if (UtilityManager.isNetworkAvailable(con))
				{
					FacebookHandler facebook = new FacebookHandler(con, this);
					facebook.restoreCredentials();
					if (facebook.isSessionValid())
					{
						facebook.logout(logout);

						UtilityManager.MessageBox(con, Constants.Messages.FBLOGUOTNottification);
					}
					else
						facebook.authorize(logout);
				}
				else
					UtilityManager.MessageBox(con, Constants.Messages.INTERNET);
			}
			else if (preference.getKey().equals("contact"))
			{
				// Opens a chooser for apps that handle plain-text ACTION_SEND, with the recipient
				// and subject filled in.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				String[] recipients = { "support@studio.example" };

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Valentine Day Wallpaper Wishes");
				emailIntent.setType("text/plain");
				startActivity(Intent.createChooser(emailIntent, "Send Email..."));
			}
			else if (preference.getKey().equals("rateus"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market URI opens the store listing for this package. If no app can handle
				// it, startActivity throws and the catch below only logs the error.
				intent.setData(Uri.parse("market://details?id=" + Constants.packageName));
				startActivity(intent);
			}
			else if (preference.getKey().equals("about"))
			{
				showAbouteDialog();
			}
			else if (preference.getKey().equals("whatsnew"))
			{
				showUserDialog("Whats New !!!", Constants.Messages.userdialogmessage, "OK");
			}
			else if (preference.getKey().equals("instructions"))
			{
				AlertDialog.Builder myAlertDialog;
				// The layout is inflated without a parent because the dialog supplies the
				// container.
				View view = LayoutInflater.from(this).inflate(R.layout.instruction, null);
				myAlertDialog = new AlertDialog.Builder(this);
				myAlertDialog.setIcon(R.drawable.app_icon);
				myAlertDialog.setTitle("Instructions");
				myAlertDialog.setView(view);

				// An empty handler is enough here, because an AlertDialog button dismisses its
				// dialog after the listener returns.
				myAlertDialog.setNegativeButton("OK Got it!", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{

					}
				});

				myAlertDialog.create();
				myAlertDialog.show();
			}

		}
		catch (Exception e)
		{
			UtilityManager.LogException("Settings - onPreferenceClick \n" + e.getLocalizedMessage(), this.getApplicationContext(), e,
					"Settings");
		}
		// Returning false leaves the click unconsumed, so the preference's default handling still
		// proceeds.
		return false;
	}

	/**
	 * Builds a new adapter on every call, so the arrays a previous pick cleared are recreated
	 * here. It relies on image_id and scaryPicker being set by the caller.
	 */
	public void ghostPicker()
	{
		try
		{
			// The row count comes from image_id, so the list shows 28 rows for auto ghosts or 7
			// for scary ghosts.
			selectedAdapter = new SelectedAdapter(this, R.id.ghostIcon, image_id);

			selectedAdapter.setNotifyOnChange(true);

			dialog = new Dialog(this);

			dialog.setContentView(R.layout.activity_ghost_choice);
			dialog.setTitle("Select Ghost");
			// The list is found through the dialog's content view, so setContentView must run
			// before this lookup.
			listview = (ListView) dialog.findViewById(R.id.ghostList);
			listview.setAdapter(selectedAdapter);
			dialog.show();
		}
		catch (Exception ex)
		{
			UtilityManager.LogException("Settings - ghostPicker \n" + ex.getLocalizedMessage(), this.getApplicationContext(), ex,
					"Settings");
		}
	}

	/**
	 * Shows a message in a white TextView in which web URLs become tappable links. Padding is
	 * given in pixels, and the text size of 17 is in scaled units.
	 */
	void showUserDialog(String Title, String Message, String button_text)
	{
		TextView messageView = new TextView(this);
		messageView.setAutoLinkMask(Linkify.WEB_URLS);
		messageView.setText(Message);
		messageView.setPadding(10, 0, 10, 0);
		messageView.setTextSize(17);

		messageView.setTextColor(ColorStateList.valueOf(Color.parseColor("#4372AA")));
		messageView.setBackgroundColor(Color.WHITE);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton(button_text, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		alertDialog.setIcon(R.drawable.app_icon);
		alertDialog.setTitle(Title);
		alertDialog.setView(messageView);
		alertDialog.show();
	}

	/**
	 * Builds the same kind of dialog as the instructions entry, using the about layout instead.
	 */
	void showAbouteDialog()
	{
		AlertDialog.Builder myAlertDialog;
		View view = LayoutInflater.from(this).inflate(R.layout.aboutus, null);
		myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setIcon(R.drawable.app_icon);
		myAlertDialog.setTitle("About Us");
		myAlertDialog.setView(view);

		myAlertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});

		myAlertDialog.create();
		myAlertDialog.show();
	}

	/**
	 * Sets the login entry's title and summary from the current Facebook session state. Exceptions
	 * are caught and logged here, so none reaches the caller through the throws clause.
	 */
	public void setsummaries() throws Exception
	{
		try
		{
			FacebookHandler facebook = new FacebookHandler(con, this);
			facebook.restoreCredentials();
			if (facebook.isSessionValid())
			{
				logout.setSummary(Constants.Messages.FBLOGOUTMSG);
				logout.setTitle("Logout (Facebook)");
			}
			else
			{
				logout.setSummary(Constants.Messages.FBLOGINMSG);
				logout.setTitle("Login (Facebook)");
			}
		}
		catch (Exception e)
		{
			UtilityManager.LogException("Settings - setsummaries \n" + e.getLocalizedMessage(), this.getApplicationContext(), e,
					"Settings");
		}
	}

	/**
	 * Row i shows three preview drawables and stores the matching full drawables' IDs as view
	 * tags. The outer scaryPicker field chooses between the auto set and the scary set.
	 */
	public class SelectedAdapter extends ArrayAdapter<String>
	{

		/**
		 * Hold the views of the row bound most recently and are reassigned on each getView. Each
		 * listener reads the tag of the view that was clicked, not these fields.
		 */
		private ImageView imgview, imgview1, imgview2;

		/**
		 * -1 means no row is selected. setSelectedPosition stores a row and asks the list to
		 * redraw.
		 */
		private int selectedPos = -1;
		/**
		 * ghost_div and scary_ghost_div are the row counts, 28 and 7. The div1 fields end up
		 * holding the third column's start offset, 56 and 14.
		 */
		private int ghost_div = 0, ghost_div1 = 0, scary_ghost_div = 0, scary_ghost_div1 = 0;
		private int ghost_num = 84, scary_ghost_num = 21;
		/**
		 * Each column has a full-image array, whose values are saved when a ghost is picked, and a
		 * prev_ array of the preview IDs shown in the row.
		 */
		private int[] ghost_arr, prev_ghost_arr, ghost_arr1, prev_ghost_arr1, ghost_arr2, prev_ghost_arr2, scary_ghost_arr,
				prev_scary_ghost_arr, scary_ghost_arr1, prev_scary_ghost_arr1, scary_ghost_arr2, prev_scary_ghost_arr2;

		public SelectedAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			try
			{
				// Resource IDs are computed by adding offsets to ghost, prev_ghost, background and
				// prev_background. The drawables in each set must therefore have consecutive IDs in
				// display order.
				ghost_div = ghost_num / 3;
				scary_ghost_div = scary_ghost_num / 3;
				// Each array is sized row count + 1, that is 29 or 8, one slot more than the rows
				// the list asks for.
				ghost_arr = new int[ghost_div + 1];
				prev_ghost_arr = new int[ghost_div + 1];
				ghost_arr1 = new int[ghost_div + 1];
				prev_ghost_arr1 = new int[ghost_div + 1];
				ghost_arr2 = new int[ghost_div + 1];
				prev_ghost_arr2 = new int[ghost_div + 1];

				scary_ghost_arr = new int[scary_ghost_div + 1];
				prev_scary_ghost_arr = new int[scary_ghost_div + 1];
				scary_ghost_arr1 = new int[scary_ghost_div + 1];
				prev_scary_ghost_arr1 = new int[scary_ghost_div + 1];
				scary_ghost_arr2 = new int[scary_ghost_div + 1];
				prev_scary_ghost_arr2 = new int[scary_ghost_div + 1];
				// Column one maps row i to base + i.
				for (int i = 0; i < ghost_div + 1; i++)
				{
					ghost_arr[i] = R.drawable.ghost + i;
					prev_ghost_arr[i] = R.drawable.prev_ghost + i;
				}

				for (int i = 0; i < ghost_div + 1; i++)
				{
					// This is assigned on every pass. After the last pass (i = 28) it holds 28 +
					// 28 = 56, and the third-column loop reads that value.
					ghost_div1 = ghost_div + i;
					// Column two is base + 28 + i, so row 0 gives ghost + 28.
					ghost_arr1[i] = ghost_div + R.drawable.ghost + i;
					prev_ghost_arr1[i] = ghost_div + R.drawable.prev_ghost + i;
				}

				for (int i = 0; i < ghost_div + 1; i++)
				{
					// Third column for row i is ghost + 56 + i. For i = 0..27 this reaches ghost + 83,
					// the 84th ghost. Column one starts at ghost and column two at ghost + 28.
					ghost_arr2[i] = ghost_div1 + R.drawable.ghost + i;
					prev_ghost_arr2[i] = ghost_div1 + R.drawable.prev_ghost + i;
				}

				for (int i = 0; i < scary_ghost_div + 1; i++)
				{
					// Scary ghosts use the background and prev_background drawables as their
					// bases.
					scary_ghost_arr[i] = R.drawable.background + i;
					prev_scary_ghost_arr[i] = R.drawable.prev_background + i;
				}

				for (int i = 0; i < scary_ghost_div + 1; i++)
				{
					// Same scheme for scary ghosts. scary_ghost_div1 ends at 14, giving columns at
					// background + i, background + 7 + i and background + 14 + i.
					scary_ghost_div1 = scary_ghost_div + i;
					scary_ghost_arr1[i] = scary_ghost_div + R.drawable.background + i;
					prev_scary_ghost_arr1[i] = scary_ghost_div + R.drawable.prev_background + i;
				}

				for (int i = 0; i < scary_ghost_div + 1; i++)
				{

					scary_ghost_arr2[i] = scary_ghost_div1 + R.drawable.background + i;
					prev_scary_ghost_arr2[i] = scary_ghost_div1 + R.drawable.prev_background + i;
				}
			}
			catch (Exception e)
			{
				UtilityManager.LogException("Settings -selected adapter \n" + e.getLocalizedMessage(), getApplicationContext(), e,
						"Settings");
			}

		}

		public void setSelectedPosition(int pos)
		{
			try
			{
				selectedPos = pos;
				// inform the view of this change
				notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				UtilityManager.LogException("Settings - setSelectedPosition \n" + ex.getLocalizedMessage(), getApplicationContext(), ex,
						"Settings");
			}
		}

		public int getSelectedPosition()
		{
			return selectedPos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			View v = convertView;
			try
			{

				// Row views are recycled. A new row is inflated only when none is offered for
				// reuse, and everything below is rebound in either case.
				if (v == null)
				{
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.selected_row, null);
				}

				// The three image views in the row layout are the three columns.
				imgview = (ImageView) v.findViewById(R.id.ghostIcon);

				imgview1 = (ImageView) v.findViewById(R.id.ghostIcon1);
				imgview2 = (ImageView) v.findViewById(R.id.ghostIcon2);
				// The same scaryPicker value that picked the image_id size chooses the array set.
				// Mixing them would index the 8-entry scary arrays with up to 28 positions.
				if (!scaryPicker)
				{
					// Example: for row 5, the previews shown are prev_ghost + 5, + 33 and + 61,
					// and the tags carry ghost + 5, + 33 and + 61.
					imgview.setImageResource(prev_ghost_arr[position]);

					imgview1.setImageResource(prev_ghost_arr1[position]);
					imgview2.setImageResource(prev_ghost_arr2[position]);
					imgview.setTag(ghost_arr[position]);

					imgview1.setTag(ghost_arr1[position]);
					imgview2.setTag(ghost_arr2[position]);
				}
				else
				{
					imgview.setImageResource(prev_scary_ghost_arr[position]);
					imgview1.setImageResource(prev_scary_ghost_arr1[position]);
					imgview2.setImageResource(prev_scary_ghost_arr2[position]);
					imgview.setTag(scary_ghost_arr[position]);
					imgview1.setTag(scary_ghost_arr1[position]);
					imgview2.setTag(scary_ghost_arr2[position]);
				}
				// The listener reads the ID from the clicked view's tag when the click happens, so
				// a recycled row always saves the ghost it is currently showing.
				imgview.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							// The tags were set from int resource IDs, boxed to Integer, so this
							// cast and unboxing match them.
							int id = (Integer) v.getTag();

							if (!scaryPicker)
							{
								// Auto ghost picks are saved under autoghosts. commit writes the
								// value synchronously, before the dialog is dismissed.
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("autoghosts", id).commit();
								dialog.dismiss();

								// With the dialog gone, the adapter is emptied and the outer
								// references to it and the list are dropped.
								selectedAdapter.clear();

								selectedAdapter = null;

								listview = null;

								ghost_arr = null;

								prev_ghost_arr = null;

								ghost_arr1 = null;

								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								System.gc();
							}
							else
							{
								// Scary picks are saved under scaryghosts, and both the auto and
								// scary array sets are released.
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("scaryghosts", id).commit();
								dialog.dismiss();

								selectedAdapter.clear();
								selectedAdapter = null;
								listview = null;
								ghost_arr = null;
								prev_ghost_arr = null;
								ghost_arr1 = null;
								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								scary_ghost_arr = null;
								prev_scary_ghost_arr = null;
								scary_ghost_arr1 = null;
								prev_scary_ghost_arr1 = null;
								scary_ghost_arr2 = null;
								prev_scary_ghost_arr2 = null;
								System.gc();
							}
						}
						catch (Exception ex)
						{
							UtilityManager.LogException("Settings - onclick \n" + ex.getLocalizedMessage(), getApplicationContext(), ex,
									"Settings");
						}

					}
				});
				// The second and third columns use identical handlers; only the tag on the clicked
				// view differs.
				imgview1.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							int id = (Integer) v.getTag();

							if (!scaryPicker)
							{
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("autoghosts", id).commit();
								dialog.dismiss();

								selectedAdapter.clear();
								selectedAdapter = null;
								listview = null;
								ghost_arr = null;
								prev_ghost_arr = null;
								ghost_arr1 = null;
								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								System.gc();
							}
							else
							{
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("scaryghosts", id).commit();
								dialog.dismiss();

								selectedAdapter.clear();
								selectedAdapter = null;
								listview = null;
								ghost_arr = null;
								prev_ghost_arr = null;
								ghost_arr1 = null;
								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								scary_ghost_arr = null;
								prev_scary_ghost_arr = null;
								scary_ghost_arr1 = null;
								prev_scary_ghost_arr1 = null;
								scary_ghost_arr2 = null;
								prev_scary_ghost_arr2 = null;
								System.gc();
							}
						}
						catch (Exception ex)
						{
							UtilityManager.LogException("Settings - onclick \n" + ex.getLocalizedMessage(), getApplicationContext(), ex,
									"Settings");
						}

					}
				});
				imgview2.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						try
						{
							int id = (Integer) v.getTag();

							if (!scaryPicker)
							{
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("autoghosts", id).commit();
								dialog.dismiss();

								selectedAdapter.clear();
								selectedAdapter = null;
								listview = null;
								ghost_arr = null;
								prev_ghost_arr = null;
								ghost_arr1 = null;
								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								System.gc();
							}
							else
							{
								PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit()
										.putInt("scaryghosts", id).commit();
								dialog.dismiss();
								selectedAdapter.clear();
								selectedAdapter = null;
								listview = null;
								ghost_arr = null;
								prev_ghost_arr = null;
								ghost_arr1 = null;
								prev_ghost_arr1 = null;
								ghost_arr2 = null;
								prev_ghost_arr2 = null;
								scary_ghost_arr = null;
								prev_scary_ghost_arr = null;
								scary_ghost_arr1 = null;
								prev_scary_ghost_arr1 = null;
								scary_ghost_arr2 = null;
								prev_scary_ghost_arr2 = null;
								System.gc();
							}
						}
						catch (Exception ex)
						{
							UtilityManager.LogException("Settings - oclick \n" + ex.getLocalizedMessage(), getApplicationContext(), ex,
									"Settings");
						}

					}
				});
			}
			catch (Exception ex)
			{
				UtilityManager.LogException("Settings - getview \n" + ex.getLocalizedMessage(), getApplicationContext(), ex, "Settings");
			}
			// If binding fails, the error is logged and the possibly partly bound row is still
			// returned to the list.
			return v;

		}

	}
}
