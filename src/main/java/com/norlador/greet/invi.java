/*
 * Finishes as soon as it is created; sync() starts it, so it shows nothing.
 */
package com.norlador.greet;

import android.app.Activity;
import android.os.Bundle;

public class invi extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
