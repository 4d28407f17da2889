/*
 * Robolectric tests of MainScreen's launch, its buttons and its menu. The first launch shows
 * release notes, seeds the "bgg", "clip" and "ready" pack lists in "imp", copies the DBEV event
 * database and arms a repeating popup alarm. Later launches keep the stored values and arm the
 * reminder for stored events. The remaining tests check each button or menu item by the dialog,
 * toast or recorded intent it leads to.
 */
package com.norlador.greet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.norlador.greetingspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idles after setup so the work posted at startup has finished.
	 */
	MainScreen launch() {
		MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void firstLaunchShowsNotesAndSeedsListsOnce() {
		launch();
		AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(notes).getMessage().toString().startsWith("In this Version"));
		SharedPreferences imp = app.getSharedPreferences("imp", 0);
		assertTrue(imp.getString("bgg", "").startsWith("11=Dbas:bba1-bba3;"));
		assertTrue(imp.getString("clip", "").startsWith("11=Dbas:cba1-cba21;"));
		assertTrue(imp.getString("ready", "").startsWith("12=Dbirthday:rbd1-rbd16;"));
		notes.dismiss();
		// Changing bgg and clearing the recorded dialogs lets the second launch prove it neither
		// shows the notes again nor seeds over stored values.
		imp.edit().putString("bgg", "changed").commit();
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("changed", imp.getString("bgg", ""));
	}

	@Test
	public void launchCopiesEventDatabaseAndSetsAlarms() {
		launch();
		assertTrue(app.getDatabasePath("DBEV").exists());
		SQLiteDatabase db = app.openOrCreateDatabase("DBEV", Context.MODE_PRIVATE, null);
		// A count of 1 after inserting one row shows that the copied table starts empty.
		db.execSQL("INSERT INTO tbln VALUES('0', null, '1', '1', '1', 'New Year')");
		Cursor cur = db.query("tbln", null, null, null, null, null, null);
		assertEquals(1, cur.getCount());
		cur.close();
		db.close();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm popup = alarms.getNextScheduledAlarm();
		// 20 × 60 × 1000 = 1,200,000 ms, a 20-minute repeat.
		assertEquals(20 * 60 * 1000, popup.getIntervalMs());
		assertEquals(popup.class.getName(), shadowOf(popup.operation).getSavedIntent().getComponent().getClassName());

		// the next launch keeps the copy and schedules the reminder of the stored event
		launch();
		boolean reminder = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			reminder |= notif.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(reminder);
	}

	@Test
	public void manageOpensImagePickerWithToast() {
		MainScreen screen = launch();
		screen.findViewById(R.id.mgrt).performClick();
		assertEquals("Gallery-->My Greetings folder", ShadowToast.getTextOfLatestToast());
		Intent picker = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
	}

	@Test
	public void exitAndBackAskBeforeFinishing() {
		MainScreen screen = launch();
		screen.findViewById(R.id.exit).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
		// The negative button only closes the question and leaves the screen open.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(screen.isFinishing());
		// The back key asks the same question before finishing.
		screen.onBackPressed();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void creditsAndHelpOpenTheirLinks() {
		MainScreen screen = launch();
		screen.findViewById(R.id.credit).performClick();
		Dialog credits = ShadowDialog.getLatestDialog();
		credits.findViewById(R.id.diddy).performClick();
		assertEquals("http://www.diddybag.com", shadowOf(screen).getNextStartedActivity().getDataString());
		credits.findViewById(R.id.resale).performClick();
		assertEquals("http://www.resaleclipart.com", shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		help.findViewById(R.id.vt).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains("youtube.com/watch"));
	}

	@Test
	public void menuNeedHelpAndAboutUs() {
		ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
		MainScreen screen = controller.get();
		// clickMenuItem returns true when the activity handled the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.nhlp));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@greetings.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// With activity checking on, Robolectric refuses intents that no installed activity
		// handles, which leads to the no-client toast.
		shadowOf(app).checkActivities(true); // no e-mail client
		shadowOf(screen).clickMenuItem(R.id.nhlp);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No e-mail client in your device."));
		// Checking is switched off again so the About Us links below start normally.
		shadowOf(app).checkActivities(false);

		shadowOf(screen).clickMenuItem(R.id.abtus);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("About Us", shadowOf(about).getTitle().toString());
		about.findViewById(R.id.btnfb2).performClick();
		assertEquals("http://www.facebook.com/example.greetings", shadowOf(screen).getNextStartedActivity().getDataString());
		about.findViewById(R.id.btnfb3).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("id=com.norlador.greetingspro"));
	}
}
