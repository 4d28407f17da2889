/*
 * Boots the app as a launcher would. It serves stubs/site with FileServer, resolves the
 * MAIN/LAUNCHER activity of the app's own package and builds it with that intent. After three
 * seconds it prints the visible text of its views, each showing alert dialog with its visible
 * buttons, and the latest toast. The server is stopped in finally, so ports 80 and 443 are freed
 * even when a step throws.
 */
package com.norlador.greet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FileServer;

/**
 * The start, not a test: does the host's part for the app, as a phone would. It serves stubs/site
 * as the maker's server, launches the manifest's launcher activity and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		FileServer server = new FileServer(new File("stubs/site"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
			// asSubclass throws ClassCastException if the resolved class is not an Activity.
			Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(type, main).setup().get();
			long end = System.currentTimeMillis() + 3000;
			// The condition turns true only three seconds after start, giving the app's background
			// work that long to show its dialogs and toasts.
			Host.waitFor(() -> System.currentTimeMillis() > end);
			System.out.println("Activity: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView(), "  ");
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing() && dialog instanceof AlertDialog) {
					System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
					// -3, -2 and -1 are BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE.
					for (int button = -3; button < 0; button++)
						if (((AlertDialog) dialog).getButton(button).getVisibility() == View.VISIBLE)
							System.out.println("  [" + ((AlertDialog) dialog).getButton(button).getText() + "]");
				}
			if (ShadowToast.shownToastCount() > 0)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped with all its children. The indent is passed down
		// unchanged, so the output is flat, and TextView subclasses such as Button and EditText
		// print too.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
