/*
 * Plain holder that pairs a title and an icon with the Intent that launches an app.
 */
package com.norlador.greet;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption 
{
	public CharSequence 	title;
	public Drawable 		icon;
	public Intent 			appIntent;
	public CropOption() {}
}
