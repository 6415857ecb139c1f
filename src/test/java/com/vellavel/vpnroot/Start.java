/*
 * Boots the app the way a launcher would and turns the main screen into console text and a PNG
 * image. The screen is drawn onto a bitmap the size of the decor view, which needs native graphics
 * mode to hold real pixels, while print walks the same view tree to list each visible widget's
 * text.
 */
package com.vellavel.vpnroot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: boots it under Robolectric from the manifest's launcher intent, prints what the
 * main screen shows and writes it to target/screen.png. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		// The manifest's launcher entry decides which activity opens.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage("com.vellavel.vpnroot");
		Activity activity = host.launch(launch);

		View root = activity.getWindow().getDecorView();
		print(root);
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// Hidden and gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup; its choices
		// come from the adapter, with [x] marking the selected one.
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++) {
				System.out.println((i == spinner.getSelectedItemPosition() ? "[x] " : "[ ] ") + spinner.getItemAtPosition(i));
			}
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
