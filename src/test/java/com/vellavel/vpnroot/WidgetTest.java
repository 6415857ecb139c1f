/*
 * Drives the app's home-screen widget and its configuration activity under Robolectric, with two
 * server hostnames put in shared preferences before each test. The first test makes a widget,
 * sends it an update broadcast and reads its label from the shadow view. It then taps the widget
 * and checks the started intent, the icon and progRefresh, both before and after host.checkRun is
 * destroyed. The other tests open the configuration activity through configure and check its
 * dialogs, the preferences it writes and the result it sets.
 */
package com.vellavel.vpnroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J18 home-screen widget, J19 widget configuration. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public final Host host = new Host();
	private AppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		widgets = AppWidgetManager.getInstance(host.app);
		// Two servers are seeded so that widget value "2", which spinner index 1 stands for, has a
		// hostname; the last test blanks hostname1 to make server 1 unconfigured.
		host.prefs.edit().putString("hostname1", "one.example.org").putString("hostname2", "two.example.org").commit();
	}

	@Test
	public void theWidgetShowsItsLabelStartsItsServerAndFollowsTheLink() throws Exception {
		int id = shadowOf(widgets).createWidget(widget.class, R.layout.widget4);
		// Both keys end in the widget id; "2" picks the second server, which the tap must then
		// carry as vpn_server 2.
		host.prefs.edit().putString("widget" + id, "2").putString("widget_name" + id, "Home").commit();

		// setClass sends the broadcast straight to the widget provider, and the ids extra names
		// the one widget to redraw.
		host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(host.app, widget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// The view is read only after host.idle, so the broadcast's work has had a chance to run.
		host.idle();
		View view = shadowOf(widgets).getViewFor(id);
		assertEquals("Home", ((TextView) view.findViewById(R.id.wdg_name)).getText().toString());

		// Dropping the services started so far means the intent checked next comes from the tap
		// alone.
		shadowOf(host.app).clearStartedServices();
		view.performClick();
		host.idle();
		Intent tap = host.deliverStart();
		assertEquals(2, tap.getIntExtra("vpn_server", -1));
		assertEquals("on", tap.getStringExtra("vpn_connect"));
		// Right after the tap the icon is a2 and progRefresh is shown; both are checked again once
		// checkRun is gone.
		assertEquals(R.drawable.a2, icon(view));
		assertEquals(View.VISIBLE, view.findViewById(R.id.progRefresh).getVisibility());

		// With checkRun destroyed, the widget must fall back to the launcher icon and hide
		// progRefresh.
		host.checkRun.destroy();
		host.checkRun = null;
		assertEquals(R.drawable.ic_launcher, icon(view));
		assertEquals(View.GONE, view.findViewById(R.id.progRefresh).getVisibility());
	}

	@Test
	public void configuringNeedsProAndStoresServerAndLabel() {
		int id = shadowOf(widgets).createWidget(widget.class, R.layout.widget4);
		// the configuration screen starts in a process where no widget update has run yet
		ReflectionHelpers.setStaticField(widget.class, "remoteViews", null);

		widgetconfig config = configure(id);
		// Without the pro package installed, saving only shows a dialog and leaves the result as
		// canceled.
		config.findViewById(R.id.button1).performClick();
		assertEquals("The widget is only for Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());

		// A package with this name counts as Pro; configure is then called again so that a new
		// activity sees it.
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.vellavel.vpnroot.pro";
		shadowOf(host.app.getPackageManager()).installPackage(pro);
		config = configure(id);
		((Spinner) config.findViewById(R.id.spinner2)).setSelection(1);
		// Idling lets the spinner's selection callback run, which fills whost_ from hostname2.
		host.idle();
		assertEquals("two.example.org", ((EditText) config.findViewById(R.id.whost_)).getText().toString());
		((EditText) config.findViewById(R.id.widget_name)).setText("Home");
		config.findViewById(R.id.button1).performClick();

		// The server is stored as its number counted from 1, so index 1 becomes "2".
		assertEquals("2", host.prefs.getString("widget" + id, null));
		assertEquals("Home", host.prefs.getString("widget_name" + id, null));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The result intent carries the widget id back, as AppWidgetManager expects of a
		// configuration activity.
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
		// The label reaches the widget view without any update broadcast being sent in this test.
		assertEquals("Home", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.wdg_name)).getText().toString());
	}

	@Test
	public void aServerWithoutHostAndUserIsNotConfigured() {
		// Blanking hostname1 and username1 leaves server 1, the spinner's first entry, with
		// neither a host nor a user.
		host.prefs.edit().putString("hostname1", "").putString("username1", "").commit();
		widgetconfig config = configure(shadowOf(widgets).createWidget(widget.class, R.layout.widget4));
		config.findViewById(R.id.button1).performClick();
		assertEquals("VPN server not configured", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private widgetconfig configure(int id) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup takes the activity through create, start and resume until it is visible.
		return host.track(Robolectric.buildActivity(widgetconfig.class, intent)).setup().get();
	}

	private static int icon(View view) {
		// Reads the resource id the drawable was made from, so icons compare as R.drawable ints.
		return shadowOf(((ImageView) view.findViewById(R.id.imgWidget)).getDrawable()).getCreatedFromResId();
	}
}
