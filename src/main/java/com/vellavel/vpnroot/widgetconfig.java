/*
 * Configuration activity shown when a widget is added: a spinner lists the saved VPN servers, and
 * selecting one shows its host and user. On the button press, the chosen server number and widget
 * name are stored under keys ending in the widget id, the widget is refreshed through
 * widget.updateAppWidget, and RESULT_OK is returned. The result stays CANCELED on every other
 * exit, so the host discards the widget. Saving needs a non-empty host or user and pro status;
 * loadwidgetvpn and loadwidgetname read the stored values back.
 */
package com.vellavel.vpnroot;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class widgetconfig extends Activity {

	/**
	 * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so a missing extras bundle
	 * also ends the activity in onCreate.
	 */
	int mAppWidgetId = 0;

	EditText _host, _user;
	Spinner spinner;
	TextView widgetname;

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Kept so the dialog button handlers can dismiss the dialog they belong to.
		private AlertDialog alert;

		@Override
		public void onClick(View v) {

			Context context = widgetconfig.this;
			SharedPreferences sharedPreferences = getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
			final SharedPreferences prefs = new ObscuredSharedPreferences(context, sharedPreferences);

			// The server counts as unconfigured only when both fields are empty; missing
			// preferences fill the fields with "none", which is not empty.
			if (_host.getText().toString().isEmpty() && _user.getText().toString().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(widgetconfig.this);
				builder.setMessage(getString(R.string.vpn_server_not_configured))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								alert.dismiss();
								// Finishing here leaves the result CANCELED, so no widget is
								// added.
								finish();
							}
						});
				alert = builder.create();
				alert.show();
			} else {
				Boolean isPro = false;

				// Pro status comes from the stored "isPro" flag or, failing that, from
				// Utils.isProInstalled.
				if (prefs.getString("isPro", "false").toString().equals("true")) {
					isPro = true;
				} else {
					if (Utils.isProInstalled(getApplicationContext())) {
						isPro = true;
					}
				}

				if (isPro == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(widgetconfig.this);
					builder.setMessage(getString(R.string.widget_only_for_pro))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									alert.dismiss();
									finish();
								}
							});
					alert = builder.create();
					alert.show();

				} else {
					// Spinner positions start at 0 while server preferences are numbered from 1:
					// position 0 selects server 1, whose keys are hostname1 and username1.
					final int vpnserver = spinner.getSelectedItemPosition() + 1;
					// Both keys are written before updateAppWidget runs because it reads them
					// back.
					prefs.edit().putString("widget" + String.valueOf(mAppWidgetId), String.valueOf(vpnserver)).commit();
					prefs.edit().putString("widget_name" + String.valueOf(mAppWidgetId), widgetname.getText().toString()).commit();

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					widget.updateAppWidget(context, appWidgetManager, mAppWidgetId, widgetname.getText().toString());
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

					// Set the results from the configuration Activity.
					setResult(RESULT_OK, resultValue);

					// Finish the Widget Configuration Activity.
					finish();
				}
			}

		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set first so that a back press or an early finish reports the setup as canceled.
		setResult(RESULT_CANCELED);

		SharedPreferences sharedPreferences = getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		final SharedPreferences prefs = new ObscuredSharedPreferences(this, sharedPreferences);

		setContentView(R.layout.widget_config);
		spinner = (Spinner) findViewById(R.id.spinner2);

		// Spinner Drop down elements
		List<String> list = new ArrayList<String>();
		// The list length comes from "nr_vpn_servers" (default 5); each entry is that server's
		// stored name or "Server N".
		for (int s = 1; s <= Integer.valueOf(prefs.getString("nr_vpn_servers", "5")); s++) {
			list.add(prefs.getString("servername" + String.valueOf(s), "Server " + String.valueOf(s)));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		findViewById(R.id.button1).setOnClickListener(mOnClickListener);

		_host = (EditText) findViewById(R.id.whost_);
		_user = (EditText) findViewById(R.id.wusername_);
		// The fields show server 1 until the selection listener fires.
		_host.setText(prefs.getString("hostname1", "none"));
		_user.setText(prefs.getString("username1", "none"));

		widgetname = (TextView) findViewById(R.id.widget_name);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				final int vpnserver = spinner.getSelectedItemPosition() + 1;

				_host.setText(prefs.getString("hostname" + String.valueOf(vpnserver), "none"));
				_user.setText(prefs.getString("username" + String.valueOf(vpnserver), "none"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

	}

	/**
	 * Returns the stored server number as a string, or "none" when the widget was never
	 * configured.
	 */
	static String loadwidgetvpn(Context context, int appWidgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		final SharedPreferences prefs = new ObscuredSharedPreferences(context, sharedPreferences);
		return prefs.getString("widget" + String.valueOf(appWidgetId), "none");
	}

	/**
	 * Returns the stored widget label, or "none"; widget uses this for the displayed text.
	 */
	static String loadwidgetname(Context context, int appWidgetId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE);
		final SharedPreferences prefs = new ObscuredSharedPreferences(context, sharedPreferences);
		return prefs.getString("widget_name" + String.valueOf(appWidgetId), "none");
	}
}
