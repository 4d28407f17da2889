/*
 * Robolectric tests of the even screen, which lists events from the DBEV database and arms a
 * reminder alarm for them. Each test first runs MainScreen so the database exists, then drives
 * even through its buttons, dialogs and list rows. Results are read in three ways: from the
 * adapter's rows, from the tbln table through wishes and id, and from the alarm that reminder
 * finds. Changes made through the adapter need refresh afterwards. Trigger times are compared with
 * a 90 second tolerance because the expected value is worked out apart from the scheduling.
 */
package com.norlador.greet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlador.greetingspro.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EvenTest {
	/**
	 * Three-letter month names in Calendar.MONTH order, used to build the expected date label.
	 */
	static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file that even uses for the "remin" toggle, the reminder time ("evday",
	 * "evtime", "evampm") and "sid".
	 */
	SharedPreferences imp = app.getSharedPreferences("imp", 0);
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	ActivityController<even> controller;
	even screen;

	@Before
	public void open() {
		Robolectric.buildActivity(MainScreen.class).setup(); // copies the bundled DBEV
		controller = Robolectric.buildActivity(even.class).setup();
		screen = controller.get();
	}

	/**
	 * Returns the current time shifted by amount in the given Calendar field; the time of day
	 * stays the current one.
	 */
	static Calendar day(int field, int amount) {
		Calendar date = Calendar.getInstance();
		date.add(field, amount);
		return date;
	}

	/**
	 * Takes the latest dialog as the add dialog, so this relies on addeve opening exactly one
	 * dialog.
	 */
	void add(String name, Calendar date) {
		screen.findViewById(R.id.addeve).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.aevtex)).setText(name);
		((DatePicker) dialog.findViewById(R.id.dtp)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.aevok).performClick();
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading a list child, so no layout is
	 * needed and clicks still reach the adapter's listeners.
	 */
	View row(int position) {
		return screen.getListAdapter().getView(position, null, screen.getListView());
	}

	String label(int position) {
		return ((TextView) row(position).findViewById(R.id.label)).getText().toString();
	}

	/**
	 * Returns the resource id the icon's drawable was created from, so the checkbox state can be
	 * compared with R.drawable values.
	 */
	int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Counts the tbln rows that match a raw SQL where clause. The database is opened and closed on
	 * each call so the activity's own writes are seen.
	 */
	int wishes(String where) {
		SQLiteDatabase db = app.openOrCreateDatabase("DBEV", Context.MODE_PRIVATE, null);
		Cursor cur = db.query("tbln", null, where, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		db.close();
		return count;
	}

	/** Runs the host's part after a change made through the adapter: invi started, even paused and resumed. */
	void refresh() {
		// Runs the posted work first so the start of invi has been recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent invisible = shadowOf(screen).getNextStartedActivity();
		assertEquals(invi.class.getName(), invisible.getComponent().getClassName());
		// Robolectric only records started activities, so invi is built here by hand, and it must
		// finish itself at once.
		assertTrue(Robolectric.buildActivity(invi.class, invisible).create().get().isFinishing());
		// Pausing and resuming even stands for the return to the list after invi.
		controller.pause().resume();
	}

	/**
	 * Returns the scheduled alarm whose saved intent targets notif, or null when none is armed.
	 * Other alarms, such as the 20-minute popup, are skipped.
	 */
	ShadowAlarmManager.ScheduledAlarm reminder() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (notif.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		return null;
	}

	@Test
	public void addedEventsListFromTodayOnWithDateAndCheckbox() {
		// The events are added out of order to show the list sorts from today on, with past dates
		// last.
		add("Yesterday", day(Calendar.DAY_OF_MONTH, -1));
		add("Tomorrow", day(Calendar.DAY_OF_MONTH, 1));
		add("Today", day(Calendar.DAY_OF_MONTH, 0));
		assertEquals(3, screen.getListAdapter().getCount());
		assertEquals("Today", label(0));
		assertEquals("Tomorrow", label(1));
		assertEquals("Yesterday", label(2));
		Calendar today = Calendar.getInstance();
		View row = row(0);
		// The label is the day of the month, a space, and the short month name.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[today.get(Calendar.MONTH)],
				((TextView) row.findViewById(R.id.rowdat)).getText().toString());
		// A new event starts with its reminder on and an alarm already armed.
		assertEquals(R.drawable.checkboxchecked, icon(row));
		assertNotNull(reminder());
	}

	@Test
	public void rowClickFlipsTheReminderFlag() {
		add("Party", day(Calendar.DAY_OF_MONTH, 3));
		View row = row(0);
		// Each click on bgc flips the wish column between 1 and 0 and swaps the icon to match.
		row.findViewById(R.id.bgc).performClick();
		assertEquals(R.drawable.checkbox, icon(row));
		assertEquals(1, wishes("wish = 0"));
		row.findViewById(R.id.bgc).performClick();
		assertEquals(R.drawable.checkboxchecked, icon(row));
		assertEquals(1, wishes("wish = 1"));
	}

	Dialog longClick(int position, int item) {
		ListView list = screen.getListView();
		// Measuring and laying out at 480 by 800 makes the ListView create its child rows; before
		// layout, getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(position).findViewById(R.id.bgc).performLongClick();
		// The menu items as these tests use them: 0 removes, 1 edits, 2 enables all and 3 disables
		// all.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void longClickRemoveEditEnableAndDisableAll() {
		add("Anniversary", day(Calendar.DAY_OF_MONTH, 5));
		add("Graduation", day(Calendar.DAY_OF_MONTH, 9));

		// Disabling from one row sets wish to 0 in every row; this is checked on both events and
		// on the icon of the second row.
		AlertDialog disable = (AlertDialog) longClick(0, 3);
		assertEquals("Disable Reminder for all Events?", shadowOf(disable).getMessage().toString());
		disable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		refresh();
		assertEquals(2, wishes("wish = 0"));
		assertEquals(R.drawable.checkbox, icon(row(1)));

		((AlertDialog) longClick(0, 2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		refresh();
		// Enable all, run just above, sets wish back to 1 in both rows.
		assertEquals(2, wishes("wish = 1"));

		// The edit dialog opens filled with the current name and saves the new one in place.
		Dialog edit = longClick(0, 1);
		EditText text = edit.findViewById(R.id.aevtex);
		assertEquals("Anniversary", text.getText().toString());
		text.setText("Wedding Anniversary");
		edit.findViewById(R.id.aevok).performClick();
		refresh();
		assertEquals("Wedding Anniversary", label(0));

		// The remove question uses the edited name, which shows the edit reached the stored data.
		AlertDialog remove = (AlertDialog) longClick(0, 0);
		assertEquals("Are you sure you want to remove Wedding Anniversary?", shadowOf(remove).getMessage().toString());
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		refresh();
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals("Graduation", label(0));
	}

	@Test
	public void toggleHidesReminderRowsAndSurvivesRestart() {
		View toggle = screen.findViewById(R.id.onoff);
		// The toggle hides both reminder rows and stores the choice, so a new even instance opens
		// in the same state.
		toggle.performClick();
		assertEquals("Remind for Special Events : Off", ((TextView) toggle).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.l1).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.l2).getVisibility());
		assertEquals(R.drawable.whitecut, shadowOf(toggle.getBackground()).getCreatedFromResId());

		even again = Robolectric.buildActivity(even.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.l1).getVisibility());
		assertEquals("Remind for Special Events : Off", ((TextView) again.findViewById(R.id.onoff)).getText().toString());
		again.findViewById(R.id.onoff).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.l2).getVisibility());
		// Turning the toggle back on stores remin as true.
		assertTrue(imp.getBoolean("remin", false));
	}

	/** The reminder time dialog, with the lead and hour spinners set to these positions. */
	void chooseTime(int leadPosition, int hourPosition) {
		// The positions go straight to the spinners' listeners, as a user's selection would.
		screen.findViewById(R.id.addremin).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		Spinner lead = time.findViewById(R.id.reminsp), hour = time.findViewById(R.id.timesp);
		lead.getOnItemSelectedListener().onItemSelected(lead, null, leadPosition, leadPosition);
		hour.getOnItemSelectedListener().onItemSelected(hour, null, hourPosition, hourPosition);
		time.findViewById(R.id.timeok).performClick();
	}

	@Test
	public void timeDialogStoresRelabelsAndReschedules() {
		add("Holiday", day(Calendar.DAY_OF_MONTH, 20));
		long before = reminder().getTriggerAtMs();
		// Lead position 1 and hour position 19 store evday 1, evtime 7 and evampm PM, that is 19
		// read as 7 on a 12-hour clock.
		chooseTime(1, 19);
		assertEquals(1, imp.getInt("evday", -1));
		assertEquals(7, imp.getInt("evtime", -1));
		assertEquals("PM", imp.getString("evampm", ""));
		assertEquals("1 Day before at 7 PM", ((TextView) screen.findViewById(R.id.addremin)).getText().toString());
		// a day earlier, twelve hours later
		assertEquals(before - 12 * 3600 * 1000, reminder().getTriggerAtMs(), 90 * 1000);
	}

	@Test
	public void noonAndMidnightRemindersFallOnTheirHourInEveryReschedule() throws Exception {
		// Position 12 must mean 12 PM, which is noon, and position 0 must mean midnight, twelve
		// hours before noon on the same day.
		Calendar event = day(Calendar.DAY_OF_MONTH, 20);
		add("Holiday", event);
		event.set(Calendar.HOUR_OF_DAY, 12);
		event.set(Calendar.MINUTE, 0);
		chooseTime(0, 12);
		assertEquals("That day at 12 PM", ((TextView) screen.findViewById(R.id.addremin)).getText().toString());
		assertEquals(event.getTimeInMillis(), reminder().getTriggerAtMs(), 90 * 1000);

		chooseTime(0, 0);
		long midnight = event.getTimeInMillis() - 12 * 3600 * 1000;
		assertEquals(midnight, reminder().getTriggerAtMs(), 90 * 1000);
		// Each alarm is cancelled before the next path rearms it, so every check sees only the new
		// one. The paths are the boot broadcast, a MainScreen launch, a row toggled off and on,
		// and the alarm firing.
		alarms.cancel(reminder().operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(midnight, reminder().getTriggerAtMs(), 90 * 1000);
		alarms.cancel(reminder().operation);
		Robolectric.buildActivity(MainScreen.class).setup();
		assertEquals(midnight, reminder().getTriggerAtMs(), 90 * 1000);
		alarms.cancel(reminder().operation);
		// Two clicks turn the reminder off and on again, and that too must reschedule it at
		// midnight.
		row(0).findViewById(R.id.bgc).performClick();
		row(0).findViewById(R.id.bgc).performClick();
		assertEquals(midnight, reminder().getTriggerAtMs(), 90 * 1000);
		// the alarm itself arms the next one (notif)
		reminder().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(midnight, reminder().getTriggerAtMs(), 90 * 1000);
	}

	@Test
	public void leadDaysComeOffTheDelay() {
		add("Holiday", day(Calendar.DAY_OF_MONTH, 20));
		// evday values map to lead days 0, 1, 2, 3 and 7. For example, evday 4 must trigger 7 ×
		// 86,400,000 = 604,800,000 ms before the same-day time.
		imp.edit().putInt("evday", 0).commit();
		// position reschedules from the stored preferences without going through the dialog.
		screen.position(app);
		long sameDay = reminder().getTriggerAtMs();
		int[] days = {0, 1, 2, 3, 7};
		for (int evday = 1; evday <= 4; evday++) {
			imp.edit().putInt("evday", evday).commit();
			screen.position(app);
			assertEquals(sameDay - days[evday] * 86400000L, reminder().getTriggerAtMs(), 90 * 1000);
		}
	}

	@Test
	public void reminderFallsOnTheEventDayInAMonthOfAnotherLength() {
		// Moves to the 15th of the first later month whose length differs from the current
		// month's; every month has a 15th.
		Calendar event = day(Calendar.DAY_OF_MONTH, 0);
		int length = event.getActualMaximum(Calendar.DAY_OF_MONTH);
		event.set(Calendar.DAY_OF_MONTH, 15);
		do
			event.add(Calendar.MONTH, 1);
		while (event.getActualMaximum(Calendar.DAY_OF_MONTH) == length);
		// Stored before add, so the alarm armed by add already uses 9 AM on the day before.
		imp.edit().putInt("evday", 1).putInt("evtime", 9).putString("evampm", "AM").commit();
		add("Dad's birthday", event);
		event.set(Calendar.HOUR_OF_DAY, 9);
		event.set(Calendar.MINUTE, 0);
		// The expected time is 9:00 on the event day minus one day.
		long dayBefore = event.getTimeInMillis() - 86400000L;
		assertEquals(dayBefore, reminder().getTriggerAtMs(), 90 * 1000);
		alarms.cancel(reminder().operation);
		// The boot broadcast must rearm the reminder at that same time.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dayBefore, reminder().getTriggerAtMs(), 90 * 1000);
	}

	@Test
	public void wishButtonOpensBirthdaysStorePage() {
		screen.findViewById(R.id.bwish).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("id=com.norlador.birthdays"));
	}

	/**
	 * Returns column 1 of the first tbln row with this event name; the test below stores that
	 * value as "sid".
	 */
	int id(String event) {
		SQLiteDatabase db = app.openOrCreateDatabase("DBEV", Context.MODE_PRIVATE, null);
		Cursor cur = db.query("tbln", null, "event = '" + event + "'", null, null, null, null);
		cur.moveToFirst();
		int id = cur.getInt(1);
		cur.close();
		db.close();
		return id;
	}

	@Test
	public void reminderAlarmNotifiesMarksWishedAndArmsTheNext() throws Exception {
		Calendar today = Calendar.getInstance(), earlier = Calendar.getInstance(), next = Calendar.getInstance();
		// Day 1 of this month, or day 2 when today is the 1st, so Earlier never shares today's
		// date.
		earlier.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		next.add(Calendar.MONTH, 1);
		add("Next", next);
		add("Earlier", earlier);
		add("Today", today);
		// Earlier was wished at its alarm; now the alarm of today's event is due
		SQLiteDatabase db = app.openOrCreateDatabase("DBEV", Context.MODE_PRIVATE, null);
		// Earlier is marked as wished so the test can show that the alarm resets it.
		db.execSQL("UPDATE tbln SET wshd = 1 WHERE event = 'Earlier'");
		db.close();
		// sid points at today's event, so the fired alarm handles that event.
		imp.edit().putInt("sid", id("Today")).commit();
		reminder().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1041);
		assertEquals("Today's Event", shadowOf(notice).getContentTitle().toString());
		assertEquals("Today", shadowOf(notice).getContentText().toString());
		// Firing the alarm wishes Today, puts Earlier back to 0, leaves Next at 0, moves sid away
		// from Today and arms another reminder.
		assertEquals(1, wishes("wshd = 1 AND event = 'Today'"));
		assertEquals(2, wishes("wshd = 0 AND event IN ('Earlier', 'Next')"));
		assertNotEquals(id("Today"), imp.getInt("sid", 0));
		assertNotNull(reminder());
	}

	@Test
	public void bootArmsReminderAndPopupAlarms() {
		add("Festival", day(Calendar.DAY_OF_MONTH, 4));
		// All alarms are cleared so the boot broadcast is the only thing that can arm them again.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation);
		assertNull(reminder());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(reminder());
		boolean popupArmed = false;
		// 20 × 60 × 1000 = 1,200,000 ms is the repeat interval that marks the popup alarm.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			popupArmed |= alarm.getIntervalMs() == 20 * 60 * 1000;
		assertTrue(popupArmed);
	}
}
