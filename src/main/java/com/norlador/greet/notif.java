/*
 * Shows a reminder notification for one stored event when an alarm fires, marks that event as
 * wished in the SQLite table "tbln", and then picks and schedules the next one. onReceive reads
 * the event id from the "imp" shared preferences under "sid", notifies, updates the table, and
 * calls position(). position() searches the table in stages from nearest to farthest date, saves
 * the chosen row's column 1 value under "sid", and calls scheduleReminder to set a single alarm
 * that fires this receiver again. The cursor, database and AlarmManager fields are reused by every
 * stage rather than passed between methods.
 */
package com.norlador.greet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import com.norlador.greetingspro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fired by the alarm that scheduleReminder sets. If reminders are on, it shows a notification for
 * the event whose id position() saved under "sid", marks that event as wished, and then schedules
 * the next one.
 */
public class notif extends BroadcastReceiver {
	/**
	 * Cursors and databases are fields, so each stage in position() reassigns them, and its
	 * finally block closes whatever was opened last.
	 */
	Cursor cur,curr;
	AlarmManager am;
	private SQLiteDatabase db,db1;
	/**
	 * Column names for tbln; in the cursors, column 2 holds the day and column 3 the one-based
	 * month, which is why those indices are read below.
	 */
	String MON="month";
	String DAY="day";
	String WISH="wish";
	String HOUR="HOUR";
	String MIN="MIN";
	String ID="_id";
	String WISH1="wshd";
	private  String PREF_NAME="imp";
	                
@Override
public void onReceive(Context context, Intent intent) 
{
	
	SharedPreferences settings=context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	// Falls back to id 1000 when position() has never saved an id.
	int id=settings.getInt("sid", 1000);
	// When reminders are off, nothing is shown and position() is not called, so no further alarm
	// is set until something else schedules one.
	Boolean reminderEnabled = settings.getBoolean("remin", true);
	if(reminderEnabled){
		
	try {
		db1 = context.openOrCreateDatabase("DBEV", Context.MODE_PRIVATE, null);
		// The id is quoted as text in the selection, so it relies on SQLite comparing the stored
		// _id with that text value.
		curr = db1.query("tbln", null,
				""+ID+"='"+id+"'",
				null, null, null, null);
		// If no row matches, the reads below throw; the catch still lets position() run and
		// schedule the next event.
		curr.moveToFirst();
		
	// Column 5 supplies both the ticker text and the notification body.
	String s=curr.getString(5);
	
	Calendar now = Calendar.getInstance();
	int d1 = now.get(Calendar.DAY_OF_MONTH);
    int m1 = now.get(Calendar.MONTH)+1;
    String t;
    // The title depends only on whether the event's day and month are today, so an alarm moved
    // earlier by a lead setting (for example, one day early) shows "Upcoming Event".
    if(curr.getInt(2)==d1 && curr.getInt(3)==m1){
    	t="Today's Event";
    }
    else{
    	t="Upcoming Event";
    }
	long when = System.currentTimeMillis();
	
	NotificationManager mNotificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);

	Notification notification = new Notification(R.drawable.icon, s,
			when);

	// Tapping the notification opens MainScreen through this PendingIntent; request code 0 and
	// flags 0 reuse the same PendingIntent on every call.
	Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	notificationIntent.setClass(context, MainScreen.class);

	PendingIntent contentIntent = PendingIntent
			.getActivity(context, 0, notificationIntent, 0);

	notification.setLatestEventInfo(context, t, s,
			contentIntent);

	// Auto-cancel removes the notification once it is tapped, and the default sound plays when it
	// is posted.
	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	notification.defaults |= Notification.DEFAULT_SOUND;
	notification.contentIntent = contentIntent;

	// The fixed id 1041 makes each new reminder replace one that is still showing, instead of
	// stacking.
	mNotificationManager.notify(1041, notification);
	
	// Setting wshd to 1 keeps this row out of position()'s queries, which all require wshd='0', so
	// the same event is not chosen again at once.
	db1.execSQL("UPDATE tbln SET wshd = '" + 1 + "' " + "WHERE _id = " + id
			+ ";");
	
               // Date is re-read so the reset below uses the current day even if the notification
               // steps crossed midnight.
               now = Calendar.getInstance();
	d1 = now.get(Calendar.DAY_OF_MONTH);
    m1 = now.get(Calendar.MONTH)+1;
    
		
		
		
		// Every row but those dated today is reset, so a wished event is due again next year.
		db1.execSQL("UPDATE tbln SET " + WISH1 + " = '0' WHERE " + DAY
				+ " != " + d1 + "  OR "
				+ MON + " != " + m1 + ";");

	 curr.close();
	 db1.close();
	
	
	} catch (Exception e) {
		// Closing here depends on both the database and the cursor having been opened before the
		// failure.
		e.printStackTrace();
		curr.close();
		db1.close();
	}
	
	// Runs after both success and failure, so the alarm chain continues even when this event could
	// not be shown.
	position(context);
	}
}

/**
 * Treats l as a delay in milliseconds from now and sets a wall-clock alarm that wakes the device.
 * Because the broadcast PendingIntent always uses request code 135 with the same intent, each call
 * replaces the previously set alarm instead of adding another.
 */
public void scheduleReminder(Context context,long l){
	try {
		Intent intent = new Intent(context, notif.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 135,
				intent, 0);
		// The alarm goes off 4 seconds after the given delay.
		am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		am.set(AlarmManager.RTC_WAKEUP, System
				.currentTimeMillis()
				+ l + 4000, sender);
	} catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * Finds the next event with wish='1' and wshd='0' whose alarm time is still in the future, and
 * schedules it. The stages run in order (today, later this month, later months, next year up to
 * this month, earlier days of this month next year, then a fallback), and each scans rows by month
 * and day and stops at the first positive delay. The result is always 0; the useful outputs are
 * the alarm and the saved "sid".
 */
public int position(Context context) {

	Log.i("schedule","started");
	Calendar now = Calendar.getInstance();
	int d2, m2, h2,min2;
	int day, month, year;
	long overall_diff_in_milll = 0;
	
	int d1 = now.get(Calendar.DAY_OF_MONTH);
	int m1 = now.get(Calendar.MONTH)+1;
	int y1 = now.get(Calendar.YEAR);
	
	
	
	SharedPreferences settings=context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	
	
	// The hour is stored on a 12-hour clock: %12 turns 12 into 0, and PM adds 12 below. Example: 7
	// PM gives 7 + 12 = 19, 12 AM gives 0 and 12 PM gives 12.
	int time=settings.getInt("evtime", 7)%12;
	String mode=settings.getString("evampm", "AM");
	boolean pm=mode.equalsIgnoreCase("PM");
	// "evday" holds the lead code used by the switches below; it defaults to 0, which means no
	// lead.
	int lead=settings.getInt("evday", 0);
	
	// Events later today
	try {
		if(pm){time+=12;}
		
		db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		cur = db.query("tbln", null,
				""+MON+"='" + m1 + "' AND " + DAY + "='" + d1 + "' AND " +WISH+"='1'"+" AND "+WISH1+"='0'",
				null, null, null, "MONTH,DAY ASC");

		
			while (cur.moveToNext()) {



				now = Calendar.getInstance();
				day = now.get(Calendar.DAY_OF_MONTH);
	            month = now.get(Calendar.MONTH);
	            year = now.get(Calendar.YEAR);
	            h2=now.get(Calendar.HOUR_OF_DAY);
				min2=now.get(Calendar.MINUTE);
				
				// Seconds and milliseconds are dropped from "now", so the delay is measured from
				// the start of the current minute.
				Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


				d2 = cur.getInt(2);
				m2 = cur.getInt(3)-1;

				// Alarm time is the event's day this year at the chosen hour. Example: now is 14
				// March 10:30, event is 20 March, hour 19, lead 1: 6 days 8 h 30 min minus 1 day
				// gives 5 days 8 h 30 min.
				Date date2 = new GregorianCalendar(y1, m2, d2,time,0).getTime();
				
				long diff_in_milll=date2.getTime() - date1.getTime();
				
						// Lead codes 1, 2 and 3 move the alarm 1, 2 and 3 days earlier. Code 4 moves
						// it 7 days earlier. Any other value leaves the time unchanged.
						switch (lead) {
				    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
				    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
				    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
				    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
						}
				                 
				Log.i("schedule", Long.toString(diff_in_milll));                     
				// A non-positive delay means the alarm time has passed, for example an event today
				// at 7 checked at 10, so the loop moves on to the next row.
				if(diff_in_milll>0){
					
					overall_diff_in_milll=diff_in_milll;
					Log.i("schedule",cur.getString(5));
					Log.i("schedule", Integer.toString(gdt.cnt));
					
					scheduleReminder(context,diff_in_milll);
					
					// The row's column 1 value is saved as the id that onReceive will look up in
					// _id when this alarm fires.
					editor.putInt("sid", cur.getInt(1));
					editor.commit();
							// Closing before return still lets the finally block run; its own
							// catch absorbs any error from closing a second time.
							db.close();
					cur.close();		
					return 0;
				}

			}
		}
		
		 catch (Exception e) {
			 
			
			e.printStackTrace();
			
		} finally {
			// Every stage ends here whether or not it found a row, so a failing query in one stage
			// does not stop the later stages.
			try {
				db.close();
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
				
		// Events later this month
		try {
		db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		cur = db.query("tbln", null,
				""+MON+"='" + m1 + "' AND " + DAY + ">'" + d1 + "' AND " +WISH+"='1'"+" AND "+WISH1+"='0'",
				null, null, null, "MONTH,DAY ASC");


			while (cur.moveToNext()) {



				now = Calendar.getInstance();
				day = now.get(Calendar.DAY_OF_MONTH);
	            month = now.get(Calendar.MONTH);
	            year = now.get(Calendar.YEAR);
	            h2=now.get(Calendar.HOUR_OF_DAY);
				min2=now.get(Calendar.MINUTE);
				
				Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


				d2 = cur.getInt(2);
				m2 = cur.getInt(3)-1;

				Date date2 = new GregorianCalendar(y1, m2, d2,time,0).getTime();
				
				long diff_in_milll=date2.getTime() - date1.getTime();
				
						switch (lead) {
				    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
				    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
				    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
				    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
						}
						                 
				          
				if(diff_in_milll>0){
					
					overall_diff_in_milll=diff_in_milll;
					Log.i("schedule",cur.getString(5));
					Log.i("schedule", Integer.toString(gdt.cnt));
					
					scheduleReminder(context,diff_in_milll);
					
					editor.putInt("sid", cur.getInt(1));
					editor.commit();
							db.close();
					cur.close();		
					return 0;
				}

			}
		}
			
		 catch (Exception e) {
			 
			
			e.printStackTrace();
			
		} finally {
			try {
				db.close();
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// Events in later months of this year
		try {
		db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		cur = db.query("tbln", null,
				""+MON+">'" + m1 + "' AND " + WISH+"='1'"+" AND "+WISH1+"='0'",
				null, null, null, "MONTH,DAY ASC");


			while (cur.moveToNext()) {



				now = Calendar.getInstance();
				day = now.get(Calendar.DAY_OF_MONTH);
	            month = now.get(Calendar.MONTH);
	            year = now.get(Calendar.YEAR);
	            h2=now.get(Calendar.HOUR_OF_DAY);
				min2=now.get(Calendar.MINUTE);
				
				Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


				d2 = cur.getInt(2);
				m2 = cur.getInt(3)-1;

				Date date2 = new GregorianCalendar(y1, m2, d2,time,0).getTime();
				
				long diff_in_milll=date2.getTime() - date1.getTime();
				
						switch (lead) {
				    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
				    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
				    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
				    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
						}
						                 
				          
				if(diff_in_milll>0){
					
					overall_diff_in_milll=diff_in_milll;
					Log.i("schedule",cur.getString(5));
					Log.i("schedule", Integer.toString(gdt.cnt));
					
					scheduleReminder(context,diff_in_milll);
					
					editor.putInt("sid", cur.getInt(1));
					editor.commit();
							db.close();
					cur.close();		
					return 0;
				}

			}
		}
			
		 catch (Exception e) {
			 
			
			e.printStackTrace();
			
		} finally {
			try {
				db.close();
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// Events up to this month, next year
		try {
			db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			cur = db.query("tbln", null,
					""+MON+"<'" + (m1+1) + "' AND " + WISH+"='1'"+" AND "+WISH1+"='0'",
					null, null, null, "MONTH,DAY ASC");


				while (cur.moveToNext()) {



					now = Calendar.getInstance();
					day = now.get(Calendar.DAY_OF_MONTH);
		            month = now.get(Calendar.MONTH);
		            year = now.get(Calendar.YEAR);
		            h2=now.get(Calendar.HOUR_OF_DAY);
					min2=now.get(Calendar.MINUTE);
					
					Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


					d2 = cur.getInt(2);
					m2 = cur.getInt(3)-1;

					// Adding one year makes these dates future ones. Example: on 10 November, an
					// event on 5 February is placed in February of next year.
					Date date2 = new GregorianCalendar(y1+1, m2, d2,time,0).getTime();
					
					long diff_in_milll=date2.getTime() - date1.getTime();
					
							switch (lead) {
					    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
					    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
					    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
					    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
							}
							                 
					          
					if(diff_in_milll>0){
						
						overall_diff_in_milll=diff_in_milll;
						Log.i("schedule",cur.getString(5));
						scheduleReminder(context,overall_diff_in_milll);
						
						editor.putInt("sid", cur.getInt(1));
						editor.commit();
								db.close();
						cur.close();		
						return 0;
					}

				}
				
			}
			 catch (Exception e) {							 
				
				e.printStackTrace();
				
			} finally {
				try {
					db.close();
					cur.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// Earlier days of this month, next year
			try {
				db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
				cur = db.query("tbln", null,
						""+MON+"='" + m1 + "' AND " + DAY + "<'" + d1 + "' AND " +WISH+"='1'"+" AND "+WISH1+"='0'",
						null, null, null, "MONTH,DAY ASC");


					while (cur.moveToNext()) {



						now = Calendar.getInstance();
						day = now.get(Calendar.DAY_OF_MONTH);
			            month = now.get(Calendar.MONTH);
			            year = now.get(Calendar.YEAR);
			            h2=now.get(Calendar.HOUR_OF_DAY);
						min2=now.get(Calendar.MINUTE);
						
						Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


						d2 = cur.getInt(2);
						m2 = cur.getInt(3)-1;

						Date date2 = new GregorianCalendar(y1+1, m2, d2,time,0).getTime();
						
						long diff_in_milll=date2.getTime() - date1.getTime();
						
								switch (lead) {
						    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
						    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
						    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
						    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
								}
								                 
						          
						if(diff_in_milll>0){
							
							overall_diff_in_milll=diff_in_milll;
							Log.i("schedule",cur.getString(5));
							scheduleReminder(context,overall_diff_in_milll);
							
							editor.putInt("sid", cur.getInt(1));
							editor.commit();
									db.close();
							cur.close();		
							return 0;
						}

					}
					
				}							
				
				 catch (Exception e) {								 
					
					e.printStackTrace();
					
				} finally {
					try {
						db.close();
						cur.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
				
				// Nothing pending: reset the wished flags and schedule the first event next year
				try {
					db = context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
					// Only wish='1' matters here, and ordering by month and day makes the first
					// row the earliest date in the year.
					cur = db.query("tbln", null,
							""+WISH+"='1'" ,
							null, null, null, "MONTH,DAY ASC");
					
					cur.moveToFirst();
					// Clearing wshd on all rows before scheduling lets next year's run consider
					// every event again; it still happens when the cursor is empty.
					db.execSQL("UPDATE tbln SET " + WISH1 + " = '0';");
					             now = Calendar.getInstance();
			day = now.get(Calendar.DAY_OF_MONTH);
            month = now.get(Calendar.MONTH);
            year = now.get(Calendar.YEAR);
            h2=now.get(Calendar.HOUR_OF_DAY);
			min2=now.get(Calendar.MINUTE);
			
			Date date1 = new GregorianCalendar(year, month, day,h2,min2).getTime();


			// On an empty cursor this read throws, the catch logs it, and no alarm is set.
			d2 = cur.getInt(2);
			m2 = cur.getInt(3)-1;

			Date date2 = new GregorianCalendar(y1+1, m2, d2,time,0).getTime();
			
			long diff_in_milll=date2.getTime() - date1.getTime();
			
					switch (lead) {
			    	case 1:diff_in_milll-=DateUtils.DAY_IN_MILLIS;break;
			    	case 2:diff_in_milll-=2*DateUtils.DAY_IN_MILLIS;break;
			    	case 3:diff_in_milll-=3*DateUtils.DAY_IN_MILLIS;break;
			    	case 4:diff_in_milll-=DateUtils.WEEK_IN_MILLIS;break;
					}
					                 
					
						// Unlike the stages above, this stage schedules the delay without checking
						// that it is positive.
						overall_diff_in_milll=diff_in_milll;
						Log.i("schedule",cur.getString(5));
						scheduleReminder(context,overall_diff_in_milll);
						
						editor.putInt("sid", cur.getInt(1));
						editor.commit();
								db.close();
						cur.close();		
						return 0;
						
				}
				
				 catch (Exception e) {								 
					
					e.printStackTrace();
					
				} finally {
					try {
						db.close();
						cur.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}

	// Reached only when the fallback stage failed, for example when no row has wish='1'.
	return 0;
}
}
