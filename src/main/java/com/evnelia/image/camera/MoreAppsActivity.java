/*
 * Shows a fixed list of other apps and opens the store page of the one tapped. onCreate sets up a
 * progress dialog and starts AsyncLoadList, whose background step fills the shared data array and
 * whose UI-thread step wraps it in MoreAppsAdapter and dismisses the dialog. The back key finishes
 * this screen and starts MainMenu. Errors in the callbacks are caught and passed to
 * UtilityManager.LogException instead of being thrown.
 */
package com.evnelia.image.camera;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.image.camera.BusinessObjects.MoreAppsBO;
import com.evnelia.image.camera.Dao.DBHelper;
import com.evnelia.image.camera.Utilities.UtilityManager;

import is.calnovio.pro.R;

public class MoreAppsActivity extends ListActivity implements
		View.OnClickListener {
	/**
	 * Filled in doInBackground and read by the adapter and onListItemClick; it stays null until
	 * the background step runs, and a row position indexes it directly.
	 */
	MoreAppsBO[] data;
	MoreAppsAdapter adapter = null;
	Context con;
	ProgressDialog prog;
	Cursor cur = null;
	DBHelper db = null;

	ImageButton btn_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			con = getApplication().getApplicationContext();
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.moreapps);
			prog = new ProgressDialog(this);
			prog.setIndeterminate(true);
			prog.setIcon(R.drawable.app_icon);

			/* Background call to build the app list. */
			new AsyncLoadList().execute((Object) null);

		} catch (Exception e) {
			UtilityManager.LogException("MoreAppsActivity - onCreate \n"
					+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
		}
	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
		} catch (Exception e) {
			UtilityManager.LogException("MoreAppsActivity - onStart"
					+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
		}
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
		} catch (Exception e) {
			UtilityManager.LogException("MoreAppsActivity - onStop\n"
					+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// The activity is finished and MainMenu started explicitly instead of taking the
				// default back behaviour; returning true consumes the key. If this throws, control
				// falls through to the default handling below.
				this.finish();
				/* Loads the main menu on back button. */
				Intent i = new Intent(getApplicationContext(), MainMenu.class);
				startActivity(i);
				return true;
			} catch (Exception e) {
				UtilityManager.LogException("MoreAppsActivity - onKeyDown \n"
						+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		try {

			Intent intent = new Intent(Intent.ACTION_VIEW);

			// The tapped position indexes data directly, so rows must stay in array order; the
			// entry's applink is appended as the id query value.
			intent.setData(Uri.parse("market://details?id="
					+ data[position].applink));

			startActivity(intent);

		} catch (Exception e) {
			UtilityManager.LogException("MoreAppsActivity - onListItemClick\n"
					+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
		}
	}

	@Override
	public void onClick(View v) {
		try {
			v.getId();
		} catch (Exception e) {
			UtilityManager.LogException("MoreAppsActivity - onClick \n"
					+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
		}
	}

	/**
	 * Builds the app list in the background while a progress dialog is
	 * shown.
	 */
	class AsyncLoadList extends
			AsyncTask<Object, Object, Object> {

		protected void onPreExecute() {
			try {
				super.onPreExecute();
				// Runs on the UI thread before doInBackground, so the dialog is visible while the
				// list is built.
				prog.show();

			} catch (Exception e) {
				UtilityManager.LogException(
						"AsyncLoadList - onPreExecute \n"
								+ e.getLocalizedMessage(), con, e,
						"MoreAppsActivity");
			}
		}

		protected Object doInBackground(
				Object... params) {
			try {
				// Runs on a worker thread and only writes data; the UI reads it in onPostExecute,
				// which AsyncTask runs after this returns.
				data = new MoreAppsBO[5];
				data[0] = new MoreAppsBO("Best Quotes & Sayings",
						"ico_ezeequotes", "best.quotes.sayings.free");
				data[1] = new MoreAppsBO("Ezee SMS Collection", "ico_ezeesms",
						"com.sms.punch.collection");
				data[2] = new MoreAppsBO("Snowfall Live Wallpaper Free",
						"ico_snowfall", "newyear.live.wallpaper");
				data[3] = new MoreAppsBO("Valentine Day Wallpaer Wishes",
						"ico_valentine", "is.valentines.wallpapers.wishes");
				data[4] = new MoreAppsBO("Valentine's Day Live Wallpaper Free",
						"ico_valenwallpaper", "is.valentinelivewallpaper.free");
			} catch (Exception e) {
				UtilityManager.LogException(
						"AsyncLoadList - DoInBackGround \n"
								+ e.getLocalizedMessage(), con, e,
						"MoreAppsActivity");
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			try {

				super.onPostExecute(result);
				// Created here and not in onCreate because its constructor hands data to
				// ArrayAdapter, and data must already be filled.
				adapter = new MoreAppsAdapter();
				setListAdapter(adapter);

				prog.dismiss();
			} catch (Exception e) {
				UtilityManager.LogException("AsyncLoadList - onPostExecute \n"
						+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
			}
		}
	}

	class MoreAppsAdapter extends ArrayAdapter<MoreAppsBO> {
		public MoreAppsAdapter() {
			super(con, R.layout.moreappsrow, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Reuses a recycled row when the list passes one, and inflates moreappsrow only
				// when convertView is null.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.moreappsrow, parent, false);
				}

				ImageView icon = (ImageView) convertView
						.findViewById(R.id.imgview_moresapps);
				// Resolves the drawable by name at run time: an appicon of "ico_x" looks up
				// "@drawable/ico_x" in this package. The lookup returns 0 if no such drawable
				// exists.
				int n = getResources().getIdentifier(
						"@drawable/" + data[position].appicon, null,
						getPackageName());

				icon.setImageResource(n);

				TextView appname = (TextView) convertView
						.findViewById(R.id.txt_moreapps);
				appname.setText(data[position].appname);

			} catch (Exception e) {
				UtilityManager.LogException("MoreAppsAdapter - getView \n"
						+ e.getLocalizedMessage(), con, e, "MoreAppsActivity");
			}
			return convertView;
		}
	}
}
