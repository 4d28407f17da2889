/*
 * Main menu activity that prepares app state and routes the user to other screens. On the first
 * run it seeds three pack strings in the "imp" preferences and shows a notice. On every third
 * launch it starts UpdateCheck, which records a coupon flag and compares a downloaded pack list
 * with the seeded "bgg" string. onCreate then copies the bundled DBEV database from assets if it
 * is absent, calls position to set a single alarm for the next event row, and calls pschedule to
 * set a repeating alarm. The fields settings, editor, database, cur and alarmManager are shared by
 * these steps.
 */
package com.norlador.greet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlador.greetingspro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class MainScreen extends Activity {

	Button startButton, readyButton, updateButton, exitButton, creditButton,
			helpButton, eventButton, manageButton;
	Dialog dialad;
	SharedPreferences settings;
	/**
	 * Name of the preferences file used by onCreate, UpdateCheck and position; the first-run block
	 * also opens it by the literal "imp".
	 */
	private String PREF_NAME = "imp";
	SharedPreferences.Editor editor;

	/**
	 * Seed values for the "bgg", "clip" and "ready" keys. Each entry runs from an id to '=' and
	 * ends with ';', and the list ends at '?'. UpdateCheck walks "bgg" by exactly these
	 * separators.
	 */
	String initial = "11=Dbas:bba1-bba3;12=Dbirthday:bbd1-bbd10;13=Di_love_you:bil1-bil10;?", initialc = "11=Dbas:cba1-cba21;12=Dbirthday:cbd1-cbd22;13=Di_love_you:cil1-cil25;?";

	String initialr = "12=Dbirthday:rbd1-rbd16;13=Di_love_you:ril1-ril15;?";

	/**
	 * Stays null on launches that skip the update check, so onPause wraps cancel in a catch-all.
	 */
	AsyncTask updateTask;

	public String CUSTOM_INTENT = "com.norlador.greetwish";
	/**
	 * Action set on the repeating broadcast intent that pschedule builds.
	 */
	String CUSTOM_INTENT1 = "com.norlador.popup";

	AlarmManager alarmManager;

	/**
	 * Column names used in the tbln queries in position. wish must be '1' and wshd must be '0' for
	 * a row to be picked.
	 */
	String MON = "month", DAY = "day", WISH = "wish", HOUR = "HOUR",
			MIN = "MIN", WISH1 = "wshd";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);

		gdt.viad = false;

		startButton = findViewById(R.id.start);
		readyButton = findViewById(R.id.exist);
		updateButton = findViewById(R.id.update);
		exitButton = findViewById(R.id.exit);
		creditButton = findViewById(R.id.credit);
		helpButton = findViewById(R.id.help);
		eventButton = findViewById(R.id.eventr);
		manageButton = findViewById(R.id.mgrt);

		settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install shows the notice once and seeds the pack strings
		// before anything reads them.
		Boolean once = settings.getBoolean("once", true);
		if (once) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
			builder.setMessage("In this Version\n\t*Send Greetings as PostCard\n\t*Lot of new designs added\n\t*All Packs are free to download")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
			AlertDialog dialog = builder.create();
			dialog.show();
			// commit writes synchronously, so "bgg" is stored before UpdateCheck reads it through
			// the settings field.
			settings = getSharedPreferences("imp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("bgg", initial);
			editor.putString("clip", initialc);
			editor.putString("ready", initialr);
			editor.putBoolean("once", false);
			editor.commit();
		}

		manageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {

				Toast.makeText(getApplicationContext(),
						"Gallery-->My Greetings folder", Toast.LENGTH_LONG).show();
				// The picker is started with startActivity, so any picked image is not returned to
				// this screen.
				Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
				intentBrowseFiles.setType("image/*");

				startActivity(intentBrowseFiles);
			}

		});

		// Launch counter. The check runs when the stored count is 0, 3, 6 and so on. For example,
		// the first launch (0) checks, the next two (1, 2) skip, and the fourth (3) checks again.
		// The count is incremented and saved on every launch.
		int upd = settings.getInt("update", 0);
		if (upd % 3 == 0)
			updateTask = new UpdateCheck().execute();
		upd++;
		editor = settings.edit();
		editor.putInt("update", upd);
		editor.commit();

		// The database must be copied from assets before position queries it. An IOException
		// becomes an Error, and createDataBase itself throws an Error if the copy fails.
		DataBaseHelper myDbHelper = new DataBaseHelper(MainScreen.this);
		try {
			myDbHelper.createDataBase();
			position(MainScreen.this);

		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		// Runs on every create. The same request code and intent match the earlier PendingIntent,
		// so setRepeating replaces the previous alarm instead of adding another one.
		pschedule(MainScreen.this);

		startButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				Intent i = new Intent(MainScreen.this, greet.class);
				startActivity(i);

			}
		});

		eventButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				Intent i = new Intent(MainScreen.this, even.class);
				startActivity(i);

			}

		});

		readyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				Intent i = new Intent(MainScreen.this, ready.class);
				startActivity(i);
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				Intent i = new Intent(MainScreen.this, update.class);
				startActivity(i);
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				// Same confirmation as onBackPressed: only "Yes" finishes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
				builder.setMessage("Are you sure you want to exit?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		creditButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				// Full-screen dialog without a title bar. Each of its two text rows opens a web
				// page through ACTION_VIEW.
				Dialog dialog = new Dialog(MainScreen.this, android.R.style.Theme_Light_NoTitleBar);
				dialog.setContentView(R.layout.credits);
				TextView v1 = dialog.findViewById(R.id.diddy), v2 = dialog
						.findViewById(R.id.resale);
				v1.setOnClickListener(new View.OnClickListener() {

					public void onClick(View vi) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.diddybag.com"));
						startActivity(intent);

					}

				});
				v2.setOnClickListener(new View.OnClickListener() {

					public void onClick(View vi) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.resaleclipart.com"));
						startActivity(intent);

					}

				});

				dialog.show();

			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View vi) {
				Dialog dialog = new Dialog(MainScreen.this);
				dialog.setContentView(R.layout.helpin);
				LinearLayout vt = dialog
						.findViewById(R.id.vt);

				// Tapping the layout row opens a video page in whatever app handles ACTION_VIEW.
				vt.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("http://www.youtube.com/watch?&v=WzpNIbuYyLc"));
						startActivity(intent);
					}
				});

				dialog.setTitle("Help");
				dialog.show();

			}

		});

	}

	/**
	 * super is not called, so Back only closes the screen when the user confirms with "Yes".
	 */
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.this);
		builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	/**
	 * Returns true for every item, including ids not handled below.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.nhlp: {

			// Any failure while starting the mail chooser is caught and shown as a toast.
			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@greetings.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Need Help - Greeting Card Maker Pro Ver 2.3");
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this,
						"No e-mail client in your device. Plz mail to support@greetings.example", Toast.LENGTH_SHORT)
						.show();
			}
		}
			break;
		// About dialog whose two buttons each open a web page through ACTION_VIEW.
		case R.id.abtus: {

			Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.abt);
			dialog.setTitle("About Us");

			Button i = dialog.findViewById(R.id.btnfb2);
			i.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("http://www.facebook.com/example.greetings"));
					startActivity(intent);
				}
			});
			Button r = dialog.findViewById(R.id.btnfb3);
			r.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("https://play.google.com/store/apps/details?id=com.norlador.greetingspro"));
					startActivity(intent);

				}
			});

			dialog.setCancelable(true);
			dialog.show();

		}
			break;
		}
		return true;
	}

	/**
	 * Runs two independent network steps on a background thread. Its fields are filled during
	 * doInBackground and read in onPostExecute on the UI thread. The Boolean result reports only
	 * whether the second step finished without an exception.
	 */
	private class UpdateCheck extends AsyncTask<Void, String, Boolean> {
		String poptext;
		Boolean updavail = false;
		int nou = 0;
		String popup = "", pop = "";

		protected void onPreExecute() {
		}

		/**
		 * Step one stores "iscop" as true when the coupon response's first character is 'S' and
		 * false otherwise. Any exception leaves "iscop" unchanged, including network failure and
		 * an empty body, where charAt(0) throws StringIndexOutOfBoundsException.
		 */
		protected Boolean doInBackground(Void... args) {

			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(
						"http://cards.example/api/save/coupon.php"));
				HttpResponse response = client.execute(request);

				InputStream in = response.getEntity().getContent();

				BufferedReader r = new BufferedReader(new InputStreamReader(in));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				r.close();

				Log.i("test", "total.toString()");
				if (total.toString().charAt(0) == 'S') {
					SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
					editor.putBoolean("iscop", true);
					editor.commit();
				} else {
					SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
					editor.putBoolean("iscop", false);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Step two downloads the update list byte by byte into a growable buffer, saves it as
			// the private file update.txt, and then reads back only its first line into s.
			try {
				URL url = new URL(
						"http://cards.example/api/down/update.txt");

				URLConnection ucon = url.openConnection();

				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				ByteArrayBuffer baf = new ByteArrayBuffer(1000);

				int current = 0;

				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				bis.close();

				FileOutputStream fos = MainScreen.this
						.openFileOutput("update.txt", Context.MODE_PRIVATE);
				fos.write(baf.toByteArray());
				fos.close();

				String s = "";
				File myDir = new File(getFilesDir().getAbsolutePath());
				try {
					// If the file is empty, readLine returns null. The charAt calls on s below
					// then throw, the outer catch returns false, and no popup is shown.
					BufferedReader br = new BufferedReader(new FileReader(myDir + "/update.txt"));
					s = br.readLine();
					br.close();

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// collect the installed pack ids and compare the count with the downloaded list
				String bgg = settings.getString("bgg", initial);
				// bid holds at most 100 ids. A longer "bgg" list throws
				// ArrayIndexOutOfBoundsException, which is caught, and the task returns false.
				int i = 0, b = 0, rcnt = 0, ucnt = 0;
				String bid[] = new String[100];
				String id;

				// Each pass copies the id up to '=', skips to ';', and steps past it. With the
				// seeded string this gives rcnt = 3 and bid = {"11", "12", "13"}.
				while (bgg.charAt(i) != '?') {
					rcnt++;
					for (id = ""; bgg.charAt(i) != '='; i++)
						id = id + bgg.charAt(i);
					bid[b++] = id;
					for (i++; bgg.charAt(i) != ';'; i++)
						;
					i++;
				}
				// Counts the ';'-terminated entries before '?'. The inner loop stops on ';' and
				// the outer i++ steps past it, so "a;b;?" gives ucnt = 2. Without a '?', charAt
				// runs past the end and throws.
				for (i = 0; s.charAt(i) != '?'; i++) {
					ucnt++;
					for (; s.charAt(i) != ';'; i++)
						;

				}
				// With only the three seeded entries, rcnt becomes 0. Any non-empty downloaded
				// list then sets updavail, and nou equals ucnt.
				rcnt = rcnt - 3;
				if (rcnt == ucnt) {
					updavail = false;
				} else {
					updavail = true;
					nou = ucnt - rcnt;
					Boolean cric = true;
					// Each downloaded entry is id '.' text ':' rest ';'. Ids are matched against
					// bid ignoring case. The text of an entry with no match is kept in pop, and a
					// later unmatched entry overwrites an earlier one. For example, "14.New
					// packP:x;?" gives id "14" and pop "New packP".
					for (i = 0; s.charAt(i) != '?'; i++) {

						id = "";
						poptext = "";
						for (; s.charAt(i) != '.'; i++) {
							id = id + s.charAt(i);
						}
						cric = false;
						for (int k = 0; k < b; k++) {
							if (id.equalsIgnoreCase(bid[k]))
								cric = true;
						}
						// Steps past the '.' so the text starts at the next character.
						i++;

						for (; s.charAt(i) != ':'; i++) {
							poptext += s.charAt(i);
						}
						// Stops on ';'. The outer loop's i++ then moves to the next entry.
						while (s.charAt(i) != ';')
							i++;
						if (cric)
							poptext = "";
						else
							pop = poptext;
					}

				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}

		/**
		 * Runs on the UI thread only if the task was not cancelled. The last character of pop is a
		 * flag and is not shown. With 'P' the user gets an Update/Later dialog; any other flag
		 * gives a toast. For example, pop "New packP" with nou 3 shows "New pack" plus a note
		 * about 2 other updates in the dialog.
		 */
		protected void onPostExecute(Boolean success) {

			try {

				poptext = pop;

				if (success && !poptext.equalsIgnoreCase("") && updavail) {
					char a = poptext.charAt(poptext.length() - 1);

					for (int k = 0; k < poptext.length() - 1; k++)
						popup += poptext.charAt(k);

					// The suffix is added only when more than one update was counted.
					if (nou - 1 != 0)
						popup += " and " + Integer.toString(nou - 1)
								+ " other updates availbale";

					if (a == 'P') {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainScreen.this);
						builder.setMessage(popup)
								.setCancelable(false)
								.setPositiveButton("Update",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												try {
													Intent i = new Intent(
															MainScreen.this,
															update.class);
													startActivity(i);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										})
								.setNegativeButton("Later",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}

					else {
						Toast.makeText(MainScreen.this, popup,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs whenever another screen opens from this menu as well. A cancelled AsyncTask skips
	 * onPostExecute, so its popup is not shown after the user leaves.
	 */
	protected void onPause() {
		super.onPause();
		try {
			updateTask.cancel(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Reused by every pass in position. Each pass opens and closes its own handle.
	 */
	private SQLiteDatabase database;
	Cursor cur;

	/**
	 * Sets a one-shot RTC_WAKEUP broadcast diff milliseconds from now. Request code 135 and an
	 * extra-free intent are used on every call, so each call replaces the previous alarm, and at
	 * most one reminder from here is pending.
	 */
	public void scheduleReminder(Context context, long diff) {

		try {
			Intent intent = new Intent(context, notif.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 135,
					intent, 0);

			// Schedule the alarm!
			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ diff, sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the prebuilt DBEV file from assets into the app's database folder. onCreate and
	 * onUpgrade are empty at version 1, so the whole schema and data come from the asset.
	 */
	public class DataBaseHelper extends SQLiteOpenHelper {
		// The Android's default system path of your application database.
		private final String DB_PATH;

		private static final String DB_NAME = "DBEV";

		private SQLiteDatabase myDataBase;

		private final Context myContext;

		/**
		 * Constructor Takes and keeps a reference of the passed context in order
		 * to access to the application assets and resources.
		 * 
		 * @param context
		 */
		public DataBaseHelper(Context context) {

			super(context, DB_NAME, null, 1);
			this.myContext = context;
			// The folder the platform uses for DBEV, with a trailing '/', so DB_PATH + DB_NAME is
			// the full file path.
			DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		}

		/**
		 * Creates a empty database on the system and rewrites it with your own
		 * database.
		 * */
		public void createDataBase() throws IOException {

			boolean dbExist = checkDataBase();

			if (!dbExist) {

				// By calling this method and empty database will be created
				// into the default system path
				// of your application so we are gonna be able to overwrite that
				// database with our database.
				this.getReadableDatabase();
				// Releases the helper's handle on the freshly created empty file before
				// copyDataBase overwrites it.
				this.close();

				try {

					copyDataBase();

				} catch (IOException e) {
					// An Error is not an IOException, so onCreate's catch does not stop it.
					throw new Error("Error copying database");
				}
			}

		}

		/**
		 * Check if the database already exist to avoid re-copying the file
		 * each time you open the application.
		 * 
		 * @return true if it exists, false if it doesn't
		 */
		private boolean checkDataBase() {

			// Any SQLiteException, including one from an unreadable file, counts as missing, and
			// the asset is copied over that file.
			SQLiteDatabase checkDB = null;

			try {
				String myPath = DB_PATH + DB_NAME;
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);

			} catch (SQLiteException e) {

				// database does't exist yet.

			}

			if (checkDB != null) {

				checkDB.close();

			}

			return checkDB != null;
		}

		/**
		 * Copies your database from your local assets-folder to the just
		 * created empty database in the system folder, from where it can be
		 * accessed and handled. This is done by transfering bytestream.
		 * */
		private void copyDataBase() throws IOException {

			// Open your local db as the input stream
			InputStream myInput = myContext.getAssets().open(DB_NAME);

			// Path to the just created empty db
			String outFileName = DB_PATH + DB_NAME;

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1 KB chunks until read returns -1 at the end of the asset.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

		}

		public void openDataBase() throws SQLException {

			// Open the database
			String myPath = DB_PATH + DB_NAME;
			myDataBase = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		}

		/**
		 * Closes the handle opened by openDataBase, if any, before closing the helper's own
		 * connection.
		 */
		public synchronized void close() {

			if (myDataBase != null)
				myDataBase.close();

			super.close();

		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Picks the next event row and sets one reminder alarm for it. The passes are tried in order:
	 * today, later days this month, later months this year, months up to the current one next
	 * year, and earlier days this month next year. Each pass walks rows in month and day order and
	 * schedules the first whose reminder time is still ahead. It stores that row's column 1 as
	 * "sid" and returns. If every pass fails, the fallback resets wshd and schedules the first
	 * wished row next year. Every path returns 0.
	 */
	public int position(Context context) {
		Calendar ab = Calendar.getInstance();

		int d1 = ab.get(Calendar.DAY_OF_MONTH), m1 = ab.get(Calendar.MONTH) + 1, y1 = ab
				.get(Calendar.YEAR);

		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		editor = settings.edit();

		// Converts to a 24-hour hour. For example, evtime 7 with "PM" gives 19. evtime 12 with
		// "AM" gives 0, and with "PM" it gives 12.
		int time = settings.getInt("evtime", 7) % 12, day;
		String ampm = settings.getString("evampm", "AM");
		// 0 on the day of the event, 1-3 that many days before, 4 a week before
		day = settings.getInt("evday", 0);

		if (ampm.equalsIgnoreCase("PM"))
			time = time + 12;

		try {

			// Opens DBEV by name directly, not through DataBaseHelper.
			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Values are written into the SQL text as quoted strings. For 14 May this reads
			// month='5' AND day='14' AND wish='1' AND wshd='0'.
			cur = database.query("tbln", null, (MON + "='" + m1 + "' AND "
					+ DAY + "='" + d1 + "' AND " + WISH + "='1'" + " AND "
					+ WISH1 + "='0'"), null, null, null,
					"MONTH,DAY ASC");

			Date d22;
			while (cur.moveToNext()) {

				long diff;

				// The current time is rebuilt to the minute, with seconds dropped, so diff is
				// measured from the start of the current minute.
				ab = Calendar.getInstance();
				int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
						.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
						.get(Calendar.HOUR_OF_DAY), w1 = ab
						.get(Calendar.MINUTE);

				Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

				// Column 3 holds a 1-based month, converted to Calendar's 0-based month, and
				// column 2 holds the day. For a row with day 20 and month 5, with time 19, this is
				// 20 May of this year at 19:00.
				d22 = new GregorianCalendar(y1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d22.getTime() - d11.getTime();

				// The lead time is taken off the delay. For example, evday 2 subtracts
				// 1000*60*60*24*2 = 172,800,000 ms. The largest case, 7 days, is 604,800,000 ms,
				// which still fits in an int. Any value other than 1 to 4 leaves the delay
				// unchanged.
				switch (day) {
				case 1:
					diff = diff - 1000 * 60 * 60 * 24;
					break;
				case 2:
					diff = diff - 1000 * 60 * 60 * 24 * 2;
					break;
				case 3:
					diff = diff - 1000 * 60 * 60 * 24 * 3;
					break;
				case 4:
					diff = diff - 1000 * 60 * 60 * 24 * 7;
					break;
				default:

				}

				// Past reminders are skipped. For example, an event today at 7:00 checked at 9:00
				// gives a negative diff, so the next row is tried.
				if (diff > 0) {

					scheduleReminder(context, diff);
					editor.putInt("sid", cur.getInt(1));
					editor.commit();

					// The finally block still runs after this return. Its second close calls sit
					// in their own catch.
					database.close();
					cur.close();
					return 0;
				}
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

			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Pass two: rows later in the current month, still in this year.
			cur = database.query("tbln", null,
					(MON + "='" + m1 + "' AND " + DAY + ">'" + d1
							+ "' AND " + WISH + "='1'" + " AND " + WISH1
							+ "='0'"), null, null, null,
					"MONTH,DAY ASC");

			Date d22;
			while (cur.moveToNext()) {

				long diff;

				ab = Calendar.getInstance();
				int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
						.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
						.get(Calendar.HOUR_OF_DAY), w1 = ab
						.get(Calendar.MINUTE);

				Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

				d22 = new GregorianCalendar(y1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d22.getTime() - d11.getTime();

				switch (day) {
				case 1:
					diff = diff - 1000 * 60 * 60 * 24;
					break;
				case 2:
					diff = diff - 1000 * 60 * 60 * 24 * 2;
					break;
				case 3:
					diff = diff - 1000 * 60 * 60 * 24 * 3;
					break;
				case 4:
					diff = diff - 1000 * 60 * 60 * 24 * 7;
					break;
				default:

				}

				if (diff > 0) {

					scheduleReminder(context, diff);
					editor.putInt("sid", cur.getInt(1));
					editor.commit();

					database.close();
					cur.close();
					return 0;
				}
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

			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Pass three: rows in later months of this year.
			cur = database.query("tbln", null,
					(MON + ">'" + m1 + "' AND " + WISH + "='1'" + " AND "
							+ WISH1 + "='0'"), null, null, null,
					"MONTH,DAY ASC");

			Date d22;
			while (cur.moveToNext()) {

				long diff;

				ab = Calendar.getInstance();
				int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
						.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
						.get(Calendar.HOUR_OF_DAY), w1 = ab
						.get(Calendar.MINUTE);

				Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

				d22 = new GregorianCalendar(y1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d22.getTime() - d11.getTime();

				switch (day) {
				case 1:
					diff = diff - 1000 * 60 * 60 * 24;
					break;
				case 2:
					diff = diff - 1000 * 60 * 60 * 24 * 2;
					break;
				case 3:
					diff = diff - 1000 * 60 * 60 * 24 * 3;
					break;
				case 4:
					diff = diff - 1000 * 60 * 60 * 24 * 7;
					break;
				default:

				}

				if (diff > 0) {

					scheduleReminder(context, diff);
					editor.putInt("sid", cur.getInt(1));
					editor.commit();

					database.close();
					cur.close();
					return 0;
				}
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

			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Pass four: rows in months up to and including the current one, dated next year at
			// the target line below.
			cur = database.query("tbln", null,
					(MON + "<'" + (m1 + 1) + "' AND " + WISH + "='1'"
							+ " AND " + WISH1 + "='0'"), null, null, null,
					"MONTH,DAY ASC");

			Date d22;
			while (cur.moveToNext()) {

				long diff;

				ab = Calendar.getInstance();
				int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
						.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
						.get(Calendar.HOUR_OF_DAY), w1 = ab
						.get(Calendar.MINUTE);

				Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

				d22 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d22.getTime() - d11.getTime();

				switch (day) {
				case 1:
					diff = diff - 1000 * 60 * 60 * 24;
					break;
				case 2:
					diff = diff - 1000 * 60 * 60 * 24 * 2;
					break;
				case 3:
					diff = diff - 1000 * 60 * 60 * 24 * 3;
					break;
				case 4:
					diff = diff - 1000 * 60 * 60 * 24 * 7;
					break;
				default:

				}

				if (diff > 0) {

					scheduleReminder(context, diff);
					editor.putInt("sid", cur.getInt(1));
					editor.commit();

					database.close();
					cur.close();
					return 0;
				}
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

			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Pass five: rows earlier in the current month, dated next year.
			cur = database.query("tbln", null,
					(MON + "='" + m1 + "' AND " + DAY + "<'" + d1 + "' AND "
							+ WISH + "='1'" + " AND " + WISH1 + "='0'"),
					null, null, null, "MONTH,DAY ASC");

			Date d22;
			while (cur.moveToNext()) {

				long diff;

				ab = Calendar.getInstance();
				int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
						.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
						.get(Calendar.HOUR_OF_DAY), w1 = ab
						.get(Calendar.MINUTE);

				Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

				d22 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1,
						cur.getInt(2), time, 0).getTime();
				diff = d22.getTime() - d11.getTime();

				switch (day) {
				case 1:
					diff = diff - 1000 * 60 * 60 * 24;
					break;
				case 2:
					diff = diff - 1000 * 60 * 60 * 24 * 2;
					break;
				case 3:
					diff = diff - 1000 * 60 * 60 * 24 * 3;
					break;
				case 4:
					diff = diff - 1000 * 60 * 60 * 24 * 7;
					break;
				default:

				}

				if (diff > 0) {

					scheduleReminder(context, diff);
					editor.putInt("sid", cur.getInt(1));
					editor.commit();

					database.close();
					cur.close();
					return 0;
				}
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

		// nothing pending: reset all wished flags and schedule the first event for next year
		try {

			database = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY,
					null);
			// Takes every wished row whatever its wshd value. If there are none, getInt throws,
			// the exception is caught, and no alarm is set.
			cur = database.query("tbln", null, (WISH + "='1'"), null, null,
					null, "MONTH,DAY ASC");

			cur.moveToFirst();
			// Clears wshd on every row, so all rows qualify for the passes on the next call.
			database.execSQL("UPDATE " + "tbln SET " + WISH1 + " = '0';");

			ab = Calendar.getInstance();
			int v = ab.get(Calendar.DAY_OF_MONTH), v1 = ab
					.get(Calendar.MONTH), v2 = ab.get(Calendar.YEAR), w = ab
					.get(Calendar.HOUR_OF_DAY), w1 = ab.get(Calendar.MINUTE);

			Date d11 = new GregorianCalendar(v2, v1, v, w, w1).getTime();

			Date d22;
			long diff;
			d22 = new GregorianCalendar(y1 + 1, cur.getInt(3) - 1,
					cur.getInt(2), time, 0).getTime();
			diff = d22.getTime() - d11.getTime();

			switch (day) {
			case 1:
				diff = diff - 1000 * 60 * 60 * 24;
				break;
			case 2:
				diff = diff - 1000 * 60 * 60 * 24 * 2;
				break;
			case 3:
				diff = diff - 1000 * 60 * 60 * 24 * 3;
				break;
			case 4:
				diff = diff - 1000 * 60 * 60 * 24 * 7;
				break;
			default:

			}

			// Unlike the passes, this schedules without checking that diff is positive.
			scheduleReminder(context, diff);
			editor.putInt("sid", cur.getInt(1));
			editor.commit();

			database.close();
			cur.close();
			return 0;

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

		// Reached only when the fallback threw before its own return.
		return 0;
	}

	/**
	 * Sets a repeating RTC_WAKEUP broadcast with request code 655. It fires first 20 seconds from
	 * now (20,000 ms) and then every 20 minutes (20 × 60 × 1000 = 1,200,000 ms).
	 */
	public void pschedule(Context context) {

		try {
			// Schedule the alarm!
			Intent intent = new Intent(context, popup.class);

			intent.setAction(CUSTOM_INTENT1);
			PendingIntent sender = PendingIntent
					.getBroadcast(context, 655, intent, 0);

			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 20 * 1000, 20 * 60 * 1000,
					sender);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
