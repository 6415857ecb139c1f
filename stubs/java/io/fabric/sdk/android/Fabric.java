// Stand-in for Fabric, which no registry here serves: it starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	/**
	 * Returns void here, while the library's with returns the Fabric instance.
	 */
	public static void with(Context context, Object... kits) {
	}
}
