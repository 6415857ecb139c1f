package com.vellavel.vpnroot;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * Whether the Pro unlock app, the one the Go Pro dialog's Donate button leads to, is installed.
	 */
	public static boolean isProInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.vellavel.vpnroot.pro", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
