/*
 * Lets the user save yearly special events in a local SQLite table, lists them starting from today
 * and wrapping round the calendar, and keeps one wake-up alarm set for the next event still due a
 * reminder. A shared preferences file holds the on/off switch, the reminder hour with its AM/PM
 * half, and how many days before the event to fire. The label code, the time dialog and position
 * all read these same keys. Adding an event or confirming the time dialog first writes to the
 * database or preferences, then calls sync and/or position, so the list and the alarm are rebuilt
 * from stored data. Both onCreate and onResume end with sync followed by position.
 */
package com.norlador.greet;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.norlador.greetingspro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class even extends ListActivity {

	/**
	 * Assigned by scheduleReminder each time it runs and used only there.
	 */
	AlarmManager alarmManager;

	/**
	 * Reassigned for every query in sync and position, which open the database, read it and close
	 * it again, so no connection is kept between calls.
	 */
	private SQLiteDatabase database;
	/**
	 * Cursor of the query being read at the moment; it is closed after each query.
	 */
	Cursor cur;
	/**
	 * Row ids, as strings, in display order. sync replaces this array with a 1000-slot one and
	 * fills the first idCount entries.
	 */
	String[] id = new String[3];
	SharedPreferences settings;

	Button addEventButton;
	Button addReminderButton;
	Button wishButton;
	Button reminderToggleButton;
	SharedPreferences.Editor editor;

	/**
	 * Count of filled entries in id; sync resets it to 0 before refilling.
	 */
	int idCount = 0;
	/**
	 * Column names of table tbln, joined into the WHERE clauses built by sync and position.
	 */
	String ID = "_id";
	String MON = "month";
	String DAY = "day";
	String WISH = "wish";

	String HOUR = "HOUR";
	String MIN = "MIN";
	/**
	 * Names the wshd column. position only picks rows where it is 0, and its last step sets it to
	 * 0 on every row.
	 */
	String WISH1 = "wshd";

	/**
	 * Preferences file holding "remin", "evtime", "evampm", "evday" and "sid".
	 */
	private String PREF_NAME = "imp";

	/**
	 * Both rows are hidden while reminders are switched off and shown again when they are switched
	 * on.
	 */
	LinearLayout reminderLayout1;
	LinearLayout reminderLayout2;

	/**
	 * Spinner positions written by DaySelectedListener and TimeSelectedListener while the time
	 * dialog is open, and read by its OK button. The value 1000 means nothing is selected; it
	 * matches no branch there, so the stored setting stays as it was.
	 */
	int selectedDayIndex = 0;
	int selectedTimeIndex = 0;

	/**
	 * Used only by the add-event dialog, which opens it, writes to it and closes it within one
	 * click.
	 */
	private SQLiteDatabase eventDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);

		addEventButton = findViewById(R.id.addeve);
		addReminderButton = findViewById(R.id.addremin);

		wishButton = findViewById(R.id.bwish);
		reminderToggleButton = findViewById(R.id.onoff);

		reminderLayout1 = findViewById(R.id.l1);
		reminderLayout2 = findViewById(R.id.l2);

		// Opens an external listing through an ACTION_VIEW intent and does not touch the event
		// data.
		wishButton.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://market.android.com/details?id=com.norlador.birthdays"));
				startActivity(intent);
			}
		});
		settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();

		Boolean remin;

		// "remin" defaults to true, so on first launch reminders count as on and only the Off
		// state needs setting up here; onResume repeats this check.
		remin = settings.getBoolean("remin", true);
		if (!remin) {
			reminderLayout1.setVisibility(View.GONE);
			reminderLayout2.setVisibility(View.GONE);
			reminderToggleButton.setBackgroundResource(R.drawable.whitecut);
			reminderToggleButton.setText("Remind for Special Events : Off");
		}

		// Flips the stored "remin" flag from its saved value, not from the button text, and
		// commits at once so later clicks and onResume see it. The button look and the two
		// reminder rows follow the new value.
		reminderToggleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {
				Boolean remin;

				remin = settings.getBoolean("remin", true);
				if (remin) {
					reminderToggleButton
							.setBackgroundResource(R.drawable.whitecut);
					reminderToggleButton
							.setText("Remind for Special Events : Off");
					editor = settings.edit();
					editor.putBoolean("remin", false);
					editor.commit();
					reminderLayout1.setVisibility(View.GONE);
					reminderLayout2.setVisibility(View.GONE);
				} else {
					reminderToggleButton
							.setBackgroundResource(R.drawable.greencut);
					reminderToggleButton
							.setText("Remind for Special Events : On");
					editor = settings.edit();
					editor.putBoolean("remin", true);
					editor.commit();
					reminderLayout1.setVisibility(View.VISIBLE);
					reminderLayout2.setVisibility(View.VISIBLE);
				}

			}
		});

		int time;
		String am;
		int day;
		// With nothing saved yet the defaults give 7 AM on the day itself. The label maps evday 0
		// to 4 to the day itself, 1, 2 or 3 days before, or a week before; any other value leaves
		// the text as the layout set it.
		time = settings.getInt("evtime", 7);
		am = settings.getString("evampm", "AM");
		day = settings.getInt("evday", 0);
		switch (day) {

			case 0 : {

				addReminderButton.setText("That day at "
						+ Integer.toString(time) + " " + am);
			}
				break;
			case 1 : {

				addReminderButton.setText("1 Day before at "
						+ Integer.toString(time) + " " + am);
			}
				break;
			case 2 : {

				addReminderButton.setText("2 Days before  at "
						+ Integer.toString(time) + " " + am);
			}
				break;
			case 3 : {
				addReminderButton.setText("3 Days before  at "
						+ Integer.toString(time) + " " + am);
			}
				break;
			case 4 : {
				addReminderButton.setText("1 week before at "
						+ Integer.toString(time) + " " + am);
			}
				break;
		}

		addEventButton.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {

				final Dialog dialog = new Dialog(even.this);
				dialog.setContentView(R.layout.add);
				dialog.setTitle("Add Event");
				final EditText text = dialog
						.findViewById(R.id.aevtex);
				final Button ok = dialog.findViewById(R.id.aevok);
				final Button can = dialog.findViewById(R.id.aevcan);
				final DatePicker d = dialog.findViewById(R.id.dtp);
				ok.setOnClickListener(new OnClickListener() {
					public void onClick(View vi) {
						try {

							String crea;
							// The table is created on the first insert, so before any event is
							// added queries on tbln fail and are caught.
							crea = "CREATE TABLE IF NOT EXISTS tbln (wshd INTEGER, _id INTEGER PRIMARY KEY, day INTEGER, month INTEGER, wish INTEGER, event TEXT);";
							String inse;
							// Values in schema order: wshd 0, a null _id so SQLite assigns the
							// next rowid, the picked day, and the month moved from the
							// DatePicker's 0-based index to 1 to 12 (index 2 is stored as 3). Then
							// come wish 1 and the event text, quoted and escaped by
							// sqlEscapeString. The picked year is not stored, so every event
							// recurs yearly.
							inse = "INSERT INTO tbln VALUES('0', null, '"
									+ d.getDayOfMonth()
									+ "', '"
									+ (d.getMonth() + 1)
									+ "', '1', "
									+ DatabaseUtils.sqlEscapeString(text
											.getText().toString()) + ");";
							eventDatabase = openOrCreateDatabase("DBEV",
									Context.MODE_PRIVATE, null);
							eventDatabase.execSQL(crea);

							eventDatabase.execSQL(inse);

							eventDatabase.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Rebuild the list, then recompute the alarm, so a new event falling
						// sooner than the current one takes over the single alarm.
						sync();
						position(even.this);
						dialog.dismiss();
					}
				});
				can.setOnClickListener(new OnClickListener() {
					public void onClick(View vi) {

						dialog.dismiss();
					}
				});

				dialog.show();

			}
		});

		addReminderButton.setOnClickListener(new OnClickListener() {
			public void onClick(View vi) {

				final Dialog dialog = new Dialog(even.this);
				dialog.setContentView(R.layout.time);
				dialog.setTitle("Time");

				int day;
				int sel1 = 0;
				int sel2 = 0;
				// sel1 is the spinner row for the stored lead time. Stored values 0 to 4 give the
				// same row; anything else falls back to row 0.
				day = settings.getInt("evday", 0);
				switch (day) {

					case 0 : {

						sel1 = 0;
					}
						break;
					case 1 : {

						sel1 = 1;
					}
						break;
					case 2 : {

						sel1 = 2;
					}
						break;
					case 3 : {
						sel1 = 3;
					}
						break;
					case 4 : {
						sel1 = 4;
					}
						break;
				}

				int time;
				String am;
				time = settings.getInt("evtime", 7);
				am = settings.getString("evampm", "AM");

				// Turns the stored 12-hour value into a row of time_array in 24-hour order. Row 0
				// is 12 AM, rows 1 to 11 are 1 to 11 AM, row 12 is 12 PM and rows 13 to 23 are 1
				// to 11 PM, so 7 PM gives 19. The AM/PM test ignores case, and an unmatched pair
				// leaves row 0.
				if (time == 12 && am.equalsIgnoreCase("am")) {
					sel2 = 0;
				} else if (time == 1 && am.equalsIgnoreCase("am")) {
					sel2 = 1;
				} else if (time == 2 && am.equalsIgnoreCase("am")) {
					sel2 = 2;
				} else if (time == 3 && am.equalsIgnoreCase("am")) {
					sel2 = 3;
				} else if (time == 4 && am.equalsIgnoreCase("am")) {
					sel2 = 4;
				} else if (time == 5 && am.equalsIgnoreCase("am")) {
					sel2 = 5;
				} else if (time == 6 && am.equalsIgnoreCase("am")) {
					sel2 = 6;
				} else if (time == 7 && am.equalsIgnoreCase("am")) {
					sel2 = 7;
				} else if (time == 8 && am.equalsIgnoreCase("am")) {
					sel2 = 8;
				} else if (time == 9 && am.equalsIgnoreCase("am")) {
					sel2 = 9;
				} else if (time == 10 && am.equalsIgnoreCase("am")) {
					sel2 = 10;
				} else if (time == 11 && am.equalsIgnoreCase("am")) {
					sel2 = 11;
				} else if (time == 12 && am.equalsIgnoreCase("pm")) {
					sel2 = 12;
				} else if (time == 1 && am.equalsIgnoreCase("pm")) {
					sel2 = 13;
				} else if (time == 2 && am.equalsIgnoreCase("pm")) {
					sel2 = 14;
				} else if (time == 3 && am.equalsIgnoreCase("pm")) {
					sel2 = 15;
				} else if (time == 4 && am.equalsIgnoreCase("pm")) {
					sel2 = 16;
				} else if (time == 5 && am.equalsIgnoreCase("pm")) {
					sel2 = 17;
				} else if (time == 6 && am.equalsIgnoreCase("pm")) {
					sel2 = 18;
				} else if (time == 7 && am.equalsIgnoreCase("pm")) {
					sel2 = 19;
				} else if (time == 8 && am.equalsIgnoreCase("pm")) {
					sel2 = 20;
				} else if (time == 9 && am.equalsIgnoreCase("pm")) {
					sel2 = 21;
				} else if (time == 10 && am.equalsIgnoreCase("pm")) {
					sel2 = 22;
				} else if (time == 11 && am.equalsIgnoreCase("pm")) {
					sel2 = 23;
				}

				Spinner daySpinner = dialog.findViewById(R.id.reminsp);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(even.this, R.array.remin_array,
								android.R.layout.simple_spinner_item);
				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				daySpinner.setAdapter(adapter);
				daySpinner.setSelection(sel1);
				daySpinner.setOnItemSelectedListener(new DaySelectedListener());

				Spinner timeSpinner = dialog.findViewById(R.id.timesp);
				ArrayAdapter<CharSequence> adapter1 = ArrayAdapter
						.createFromResource(even.this, R.array.time_array,
								android.R.layout.simple_spinner_item);
				adapter1
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				timeSpinner.setAdapter(adapter1);
				timeSpinner.setSelection(sel2);
				timeSpinner
						.setOnItemSelectedListener(new TimeSelectedListener());

				Button ok = dialog.findViewById(R.id.timeok);
				ok.setOnClickListener(new OnClickListener() {
					public void onClick(View vi) {

						// Stores the chosen lead time. Positions above 4, including the 1000 set
						// by onNothingSelected, match no branch and keep the old value.
						if (selectedDayIndex == 0) {
							editor = settings.edit();
							editor.putInt("evday", 0);
							editor.commit();
						} else if (selectedDayIndex == 1) {
							editor = settings.edit();
							editor.putInt("evday", 1);
							editor.commit();
						} else if (selectedDayIndex == 2) {
							editor = settings.edit();
							editor.putInt("evday", 2);
							editor.commit();
						} else if (selectedDayIndex == 3) {
							editor = settings.edit();
							editor.putInt("evday", 3);
							editor.commit();
						} else if (selectedDayIndex == 4) {
							editor = settings.edit();
							editor.putInt("evday", 4);
							editor.commit();
						}

						// This chain and the next split time_array into its AM rows 0 to 11 and
						// its PM rows 12 to 23, reversing the sel2 mapping above. Row 0 saves 12
						// AM, row 12 saves 12 PM and row 15 saves 3 PM.
						if (selectedTimeIndex == 0) {
							editor = settings.edit();
							editor.putInt("evtime", 12);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 1) {
							editor = settings.edit();
							editor.putInt("evtime", 1);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 2) {
							editor = settings.edit();
							editor.putInt("evtime", 2);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 3) {
							editor = settings.edit();
							editor.putInt("evtime", 3);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 4) {
							editor = settings.edit();
							editor.putInt("evtime", 4);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 5) {
							editor = settings.edit();
							editor.putInt("evtime", 5);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 6) {
							editor = settings.edit();
							editor.putInt("evtime", 6);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 7) {
							editor = settings.edit();
							editor.putInt("evtime", 7);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 8) {
							editor = settings.edit();
							editor.putInt("evtime", 8);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 9) {
							editor = settings.edit();
							editor.putInt("evtime", 9);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 10) {
							editor = settings.edit();
							editor.putInt("evtime", 10);
							editor.putString("evampm", "AM");
							editor.commit();
						} else if (selectedTimeIndex == 11) {
							editor = settings.edit();
							editor.putInt("evtime", 11);
							editor.putString("evampm", "AM");
							editor.commit();
						}
						// A separate if rather than else-if. The two index ranges don't overlap,
						// so at most one chain writes.
						if (selectedTimeIndex == 12) {
							editor = settings.edit();
							editor.putInt("evtime", 12);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 13) {
							editor = settings.edit();
							editor.putInt("evtime", 1);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 14) {
							editor = settings.edit();
							editor.putInt("evtime", 2);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 15) {
							editor = settings.edit();
							editor.putInt("evtime", 3);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 16) {
							editor = settings.edit();
							editor.putInt("evtime", 4);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 17) {
							editor = settings.edit();
							editor.putInt("evtime", 5);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 18) {
							editor = settings.edit();
							editor.putInt("evtime", 6);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 19) {
							editor = settings.edit();
							editor.putInt("evtime", 7);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 20) {
							editor = settings.edit();
							editor.putInt("evtime", 8);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 21) {
							editor = settings.edit();
							editor.putInt("evtime", 9);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 22) {
							editor = settings.edit();
							editor.putInt("evtime", 10);
							editor.putString("evampm", "PM");
							editor.commit();
						} else if (selectedTimeIndex == 23) {
							editor = settings.edit();
							editor.putInt("evtime", 11);
							editor.putString("evampm", "PM");
							editor.commit();
						}

						int time;
						String am;
						int day;
						// Reads back the committed values so the label shows what was stored,
						// including any setting kept because no branch matched.
						time = settings.getInt("evtime", 7);
						am = settings.getString("evampm", "AM");
						day = settings.getInt("evday", 0);
						switch (day) {

							case 0 : {

								addReminderButton.setText("That day at "
										+ Integer.toString(time) + " " + am);
							}
								break;
							case 1 : {

								addReminderButton.setText("1 Day before at "
										+ Integer.toString(time) + " " + am);
							}
								break;
							case 2 : {

								addReminderButton.setText("2 Days before  at "
										+ Integer.toString(time) + " " + am);
							}
								break;
							case 3 : {
								addReminderButton.setText("3 Days before  at "
										+ Integer.toString(time) + " " + am);
							}
								break;
							case 4 : {
								addReminderButton.setText("1 week before at "
										+ Integer.toString(time) + " " + am);
							}
								break;
						}

						// Reschedules the alarm with the new hour and lead time. The list order
						// does not depend on these settings, so sync is not called here.
						position(even.this);

						dialog.dismiss();

					}

				});

				dialog.show();

			}
		});

		sync();

		position(this);

	}

	/**
	 * Copies the day spinner's adapter position into selectedDayIndex for the OK button to read.
	 */
	class DaySelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			selectedDayIndex = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			selectedDayIndex = 1000;
		}
	}
	/**
	 * Copies the time spinner's adapter position into selectedTimeIndex, in the 0 to 23 order the
	 * OK button expects.
	 */
	class TimeSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			selectedTimeIndex = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			selectedTimeIndex = 1000;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the flag, since the toggle may have changed it. Only the Off state is applied
		// here.
		settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Boolean remin;

		remin = settings.getBoolean("remin", true);
		if (!remin) {
			reminderLayout1.setVisibility(View.GONE);
			reminderLayout2.setVisibility(View.GONE);
			reminderToggleButton.setBackgroundResource(R.drawable.whitecut);
			reminderToggleButton.setText("Remind for Special Events : Off");
		}

		// Rebuilds the list and the alarm each time the activity comes to the foreground.
		sync();

		position(this);

	}

	// Lists event ids starting from today, then later dates, then earlier ones.
	public void sync() {

		id = new String[1000];
		idCount = 0;

		Calendar ab = Calendar.getInstance();

		// Today as day of month and 1-based month, matching how the day and month columns are
		// stored.
		int d1 = ab.get(ab.DAY_OF_MONTH);
		int m1 = ab.get(ab.MONTH) + 1;

		try {
			database = openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// First query: events on today's date. The literals are quoted, but SQLite applies the
			// integer affinity of the day and month columns to them, so the comparisons are
			// numeric (10 > 9, not text order).
			cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
					+ " AND " + DAY + "=" + "'" + d1 + "'", null, null, null,
					"MONTH" + "," + "DAY" + " ASC");

			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

				// Column 1 is _id in the table's declared column order.
				id[idCount++] = cur.getString(1);
			}
			database.close();
			cur.close();

		} catch (Exception e) {
			// On a failure, such as tbln not existing yet, the trace is printed and the next query
			// still runs.
			e.printStackTrace();

		}

		try {
			database = openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Second query: later days of the current month.
			cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
					+ " AND " + DAY + ">" + "'" + d1 + "'", null, null, null,
					"MONTH" + "," + "DAY" + " ASC");

			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				id[idCount++] = cur.getString(1);
			}
			database.close();
			cur.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

		try {
			database = openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Third query: later months. The next two queries are nested inside this try, so an
			// error here skips them as well.
			cur = database.query("tbln", null, MON + ">" + "'" + m1 + "'",
					null, null, null, "MONTH" + "," + "DAY" + " ASC");
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				id[idCount++] = cur.getString(1);
			}
			database.close();
			cur.close();

			try {
				database = openOrCreateDatabase("DBEV",
						SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// Fourth query: earlier months, which come round again next year.
				cur = database.query("tbln", null, MON + "<" + "'" + m1 + "'",
						null, null, null, "MONTH" + "," + "DAY" + " ASC");
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					id[idCount++] = cur.getString(1);
				}
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

			try {
				database = openOrCreateDatabase("DBEV",
						SQLiteDatabase.CREATE_IF_NECESSARY, null);
				// Fifth query: earlier days of this month, placed last because they are nearly a
				// year away. On 10 March this gives 10 March, 15 March, 2 April, 5 February, 3
				// March.
				cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
						+ " AND " + DAY + "<" + "'" + d1 + "'", null, null,
						null, "MONTH" + "," + "DAY" + " ASC");
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					id[idCount++] = cur.getString(1);
				}
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		try {

			// g has idCount slots, all null, and is passed together with id, whose first idCount
			// entries hold the ordered ids.
			String[] g = new String[idCount];

			MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, g, id);
			setListAdapter(adapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets a wake-up alarm diff milliseconds from now that broadcasts to notif. Every call builds
	 * the same intent with request code 135, so the system matches the PendingIntent and the new
	 * alarm replaces the earlier one; one reminder is pending at a time. Errors are printed and
	 * swallowed.
	 */
	public void scheduleReminder(Context context, long diff) {
		try {
			Intent intent = new Intent(context, notif.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 135,
					intent, 0);
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System
					.currentTimeMillis()
					+ diff, sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Schedules the alarm for the next upcoming wish-enabled event and stores its id.
	public int position(Context context) {

		Calendar ab = Calendar.getInstance();
		int d1 = ab.get(ab.DAY_OF_MONTH);
		int m1 = ab.get(ab.MONTH) + 1;
		// y1 is the year for this-year candidates; y1 + 1 is used for events that only come round
		// next year.
		int y1 = ab.get(ab.YEAR);

		SharedPreferences.Editor editor;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		editor = settings.edit();

		int time;
		String am;
		int day;
		// Converts the stored 12-hour value to 24-hour: 12 AM gives 0, 7 AM gives 7, 12 PM gives
		// 12 and 7 PM gives 19.
		time = settings.getInt("evtime", 7) % 12;
		am = settings.getString("evampm", "AM");
		day = settings.getInt("evday", 0);
		if (am.equalsIgnoreCase("PM")) {
			time = time + 12;
		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Step one: today's events with wish = 1 and wshd = 0. Later steps widen the date
			// range with the same flags, and the first row whose reminder time is still ahead
			// wins.
			cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
					+ " AND " + DAY + "=" + "'" + d1 + "'" + " AND " + WISH
					+ "=" + "'1'" + " AND " + WISH1 + "=" + "'0'", null, null,
					null, "MONTH" + "," + "DAY" + " ASC");

			while (cur.moveToNext()) {

				long diff;
				Date d11;
				Date d2;

				ab = Calendar.getInstance();
				int v = ab.get(ab.DAY_OF_MONTH);
				int v1 = ab.get(ab.MONTH);
				int v2 = ab.get(ab.YEAR);
				int w = ab.get(ab.HOUR_OF_DAY);
				int w1 = ab.get(ab.MINUTE);

				// Now, truncated to the minute, so seconds are not counted in diff.
				d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
				// The event this year at the chosen hour. The month column goes back to 0-based
				// for GregorianCalendar.
				d2 = new GregorianCalendar(y1, cur.getInt(3) - 1, cur.getInt(2),
						time, 0).getTime();
				// Example: at 10 March 14:30 with 9 AM and evday 1, an event on 12 March gives
				// 42.5 hours. Less one day this is 18.5 hours, so the alarm fires on 11 March at
				// 09:00.
				diff = d2.getTime() - d11.getTime();

				switch (day) {

					case 0 : {

					}
						break;
					case 1 : {

						// One, two and three days, then a week, matching "evday" 1 to 4.
						diff = diff - DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 2 : {

						diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 3 : {

						diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 4 : {

						diff = diff - DateUtils.WEEK_IN_MILLIS;
					}
						break;
				}
				// A reminder time already past is skipped. This covers an event today whose hour
				// has gone, and one that falls within the lead time; both fall through to the next
				// row or a later step.
				if (diff <= 0) {
					continue;
				}
				scheduleReminder(context, diff);
				// "sid" records the _id of the event the alarm belongs to. The finally block below
				// still runs after this return.
				editor.putInt("sid", cur.getInt(1));
				editor.commit();
				database.close();
				cur.close();
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			// Runs after the return above and after a caught error alike. Any exception while
			// closing is printed and ignored.
			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Step two: later days of this month, dated this year.
			cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
					+ " AND " + DAY + ">" + "'" + d1 + "'" + " AND " + WISH
					+ "=" + "'1'" + " AND " + WISH1 + "=" + "'0'", null, null,
					null, "MONTH" + "," + "DAY" + " ASC");

			while (cur.moveToNext()) {

				long diff;
				Date d11;
				Date d2;

				ab = Calendar.getInstance();
				int v = ab.get(ab.DAY_OF_MONTH);
				int v1 = ab.get(ab.MONTH);
				int v2 = ab.get(ab.YEAR);
				int w = ab.get(ab.HOUR_OF_DAY);
				int w1 = ab.get(ab.MINUTE);

				d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
				d2 = new GregorianCalendar(y1, cur.getInt(3) - 1, cur.getInt(2),
						time, 0).getTime();
				diff = d2.getTime() - d11.getTime();

				switch (day) {

					case 0 : {

					}
						break;
					case 1 : {

						diff = diff - DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 2 : {

						diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 3 : {

						diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 4 : {

						diff = diff - DateUtils.WEEK_IN_MILLIS;
					}
						break;
				}
				if (diff <= 0) {
					continue;
				}
				scheduleReminder(context, diff);
				editor.putInt("sid", cur.getInt(1));
				editor.commit();
				database.close();
				cur.close();
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Step three: later months, dated this year.
			cur = database.query("tbln", null, MON + ">" + "'" + m1 + "'"
					+ " AND " + WISH + "=" + "'1'" + " AND " + WISH1 + "="
					+ "'0'", null, null, null, "MONTH" + "," + "DAY" + " ASC");

			while (cur.moveToNext()) {

				long diff;
				Date d11;
				Date d2;

				ab = Calendar.getInstance();
				int v = ab.get(ab.DAY_OF_MONTH);
				int v1 = ab.get(ab.MONTH);
				int v2 = ab.get(ab.YEAR);
				int w = ab.get(ab.HOUR_OF_DAY);
				int w1 = ab.get(ab.MINUTE);

				d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
				d2 = new GregorianCalendar(y1, cur.getInt(3) - 1, cur.getInt(2),
						time, 0).getTime();
				diff = d2.getTime() - d11.getTime();

				switch (day) {

					case 0 : {

					}
						break;
					case 1 : {

						diff = diff - DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 2 : {

						diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 3 : {

						diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 4 : {

						diff = diff - DateUtils.WEEK_IN_MILLIS;
					}
						break;
				}
				if (diff <= 0) {
					continue;
				}
				scheduleReminder(context, diff);
				editor.putInt("sid", cur.getInt(1));
				editor.commit();
				database.close();
				cur.close();
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Step four: months up to and including this one (month < m1 + 1), dated next year. It
			// catches earlier months and also this month's events skipped above. For example, 12
			// March with a one-week lead, checked on 10 March, moves to 12 March next year.
			cur = database.query("tbln", null, MON + "<" + "'" + (m1 + 1) + "'"
					+ " AND " + WISH + "=" + "'1'" + " AND " + WISH1 + "="
					+ "'0'", null, null, null, "MONTH" + "," + "DAY" + " ASC");

			while (cur.moveToNext()) {

				long diff;
				Date d11;
				Date d2;

				ab = Calendar.getInstance();
				int v = ab.get(ab.DAY_OF_MONTH);
				int v1 = ab.get(ab.MONTH);
				int v2 = ab.get(ab.YEAR);
				int w = ab.get(ab.HOUR_OF_DAY);
				int w1 = ab.get(ab.MINUTE);

				d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
				// y1 + 1 keeps these dates in the future, so diff stays positive unless the lead
				// time exceeds the gap.
				d2 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d2.getTime() - d11.getTime();

				switch (day) {

					case 0 : {

					}
						break;
					case 1 : {

						diff = diff - DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 2 : {

						diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 3 : {

						diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 4 : {

						diff = diff - DateUtils.WEEK_IN_MILLIS;
					}
						break;
				}
				if (diff <= 0) {
					continue;
				}
				scheduleReminder(context, diff);
				editor.putInt("sid", cur.getInt(1));
				editor.commit();
				database.close();
				cur.close();
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Step five: earlier days of this month, dated next year. These rows already match
			// step four's month filter.
			cur = database.query("tbln", null, MON + "=" + "'" + m1 + "'"
					+ " AND " + DAY + "<" + "'" + d1 + "'" + " AND " + WISH + "="
					+ "'1'" + " AND " + WISH1 + "=" + "'0'", null, null, null,
					"MONTH" + "," + "DAY" + " ASC");

			while (cur.moveToNext()) {

				long diff;
				Date d11;
				Date d2;

				ab = Calendar.getInstance();
				int v = ab.get(ab.DAY_OF_MONTH);
				int v1 = ab.get(ab.MONTH);
				int v2 = ab.get(ab.YEAR);
				int w = ab.get(ab.HOUR_OF_DAY);
				int w1 = ab.get(ab.MINUTE);

				d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
				d2 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d2.getTime() - d11.getTime();

				switch (day) {

					case 0 : {

					}
						break;
					case 1 : {

						diff = diff - DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 2 : {

						diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 3 : {

						diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
					}
						break;
					case 4 : {

						diff = diff - DateUtils.WEEK_IN_MILLIS;
					}
						break;
				}
				if (diff <= 0) {
					continue;
				}
				scheduleReminder(context, diff);
				editor.putInt("sid", cur.getInt(1));
				editor.commit();
				database.close();
				cur.close();
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		try {

			database = context.openOrCreateDatabase("DBEV",
					SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Last resort: the earliest wish-enabled event by month and day, whatever its wshd
			// value, dated next year and scheduled without the diff check. If no row matches,
			// cur.getInt fails on the empty cursor, the trace is printed and no alarm is set.
			cur = database.query("tbln", null, WISH + "=" + "'1'", null, null,
					null, "MONTH" + "," + "DAY" + " ASC");
			cur.moveToFirst();
			// Resets wshd on every row, so on the next call the flag filter in the earlier steps
			// matches every wish-enabled event.
			database.execSQL("UPDATE tbln SET wshd = '0';");

			long diff;
			Date d11;
			Date d2;

			ab = Calendar.getInstance();
			int v = ab.get(ab.DAY_OF_MONTH);
			int v1 = ab.get(ab.MONTH);
			int v2 = ab.get(ab.YEAR);
			int w = ab.get(ab.HOUR_OF_DAY);
			int w1 = ab.get(ab.MINUTE);

			d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();
			d2 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1, cur.getInt(2),
					time, 0).getTime();
			diff = d2.getTime() - d11.getTime();

			switch (day) {

				case 0 : {

				}
					break;
				case 1 : {

					diff = diff - DateUtils.DAY_IN_MILLIS;
				}
					break;
				case 2 : {

					diff = diff - 2 * DateUtils.DAY_IN_MILLIS;
				}
					break;
				case 3 : {

					diff = diff - 3 * DateUtils.DAY_IN_MILLIS;
				}
					break;
				case 4 : {

					diff = diff - DateUtils.WEEK_IN_MILLIS;
				}
					break;
			}

			scheduleReminder(context, diff);
			editor.putInt("sid", cur.getInt(1));
			editor.commit();
			database.close();
			cur.close();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			try {
				database.close();
				cur.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		// Every path returns 0, and the calls in this class ignore the value.
		return 0;

	}

}
