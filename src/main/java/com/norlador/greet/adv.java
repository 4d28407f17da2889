/*
 * Opens the address stored under "link" in the "imp" preferences in an app that can view it, then
 * finishes. Any failure is only logged.
 */
package com.norlador.greet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class adv extends Activity {

	private String PREF_NAME = "imp";


	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);

			SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			String link = settings.getString("link", "");

			i.setData(Uri.parse(link));

			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();
	}

}
