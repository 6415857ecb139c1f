package com.vellavel.vpnroot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import downloads.DownloadServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does under Robolectric what Android does for the app: runs CheckRun and hands its binder to the
 * activity that binds it, delivers the intents the app starts it with, and reads the log of the
 * device stand-in (stubs/device). The download server's stand-in (stubs/download) serves DOWNLOADS
 * through the https proxy, as the phone's network would. As a test rule it ends what was started, so
 * no polling task outlives a test.
 */
class Host extends ExternalResource {
	static final File DEVICE = new File(System.getenv("VPNROOT_DEVICE_DIR"));
	static final File DOWNLOADS = new File(DEVICE.getParentFile(), "downloads");

	Application app;
	SharedPreferences prefs;
	ServiceController<CheckRun> checkRun;
	private DownloadServer downloads;
	private final List<ActivityController<?>> activities = new ArrayList<>();

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = new ObscuredSharedPreferences(app, app.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
		killMtpd();
		for (String name : new String[] {"log", "props", "logcat", "system/bin/pppd", "system.mount"}) new File(DEVICE, name).delete();
		DEVICE.mkdirs();
		DOWNLOADS.mkdirs();
		Environment.getExternalStorageDirectory().mkdirs();
		downloads = new DownloadServer(DOWNLOADS, new File(System.getProperty("javax.net.ssl.trustStore")),
				System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(downloads.port()));
	}

	/** Creates CheckRun and makes it the service that bindService reaches. */
	CheckRun runCheckRun() {
		checkRun = Robolectric.buildService(CheckRun.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckRun.class),
				checkRun.get().onBind(new Intent(app, CheckRun.class)));
		return checkRun.get();
	}

	/** Hands CheckRun the next intent that the app started it with. */
	Intent deliverStart() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (checkRun == null) checkRun = Robolectric.buildService(CheckRun.class).create();
		checkRun.withIntent(intent).startCommand(0, 1);
		idle();
		return intent;
	}

	/** The main screen as the launcher starts it, with CheckRun running and bound. */
	VpnRootActivity launch() {
		return launch(new Intent(app, VpnRootActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	VpnRootActivity launch(Intent intent) {
		if (checkRun == null) runCheckRun();
		VpnRootActivity activity = track(Robolectric.buildActivity(VpnRootActivity.class, intent)).setup().get();
		deliverStart();
		return activity;
	}

	<T extends android.app.Activity> ActivityController<T> track(ActivityController<T> controller) {
		activities.add(controller);
		return controller;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background threads and polling tasks run while the main looper turns. */
	void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	String deviceLog() throws Exception {
		File log = new File(DEVICE, "log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/** Waits until the device log holds text, and returns the log. */
	String awaitDevice(String text) throws Exception {
		for (int i = 0; i < 200 && !deviceLog().contains(text); i++) run(50);
		return deviceLog();
	}

	void logcat(String lines) throws Exception {
		Files.write(new File(DEVICE, "logcat").toPath(), lines.getBytes());
	}

	boolean mtpdRunning() throws Exception {
		return new ProcessBuilder("pgrep", "-f", "stubs/device/mtpd").start().waitFor() == 0;
	}

	static void killMtpd() throws Exception {
		new ProcessBuilder("pkill", "-f", "stubs/device/mtpd").start().waitFor();
	}

	@Override
	protected void after() {
		try {
			close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void close() throws Exception {
		for (ActivityController<?> controller : activities) {
			if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
		}
		if (checkRun != null) checkRun.destroy();
		idle();
		killMtpd();
		downloads.close();
	}
}
