/*
 * Responds to any broadcast by arming two alarms. The first is a one-shot alarm to the notif
 * receiver for the next row in table tbln of database DBEV whose wish column is '1' and whose wshd
 * column is '0'. The second is a repeating alarm to the popup receiver. position finds that row by
 * querying a fixed sequence of date windows and stops at the first row whose reminder time still
 * lies ahead. It stores that row's column 1 under "sid" in the "imp" preferences, and it reads the
 * reminder hour and the number of days early to fire from the same preferences. Both alarms are
 * set through the shared alarmManager field.
 */
package com.norlador.greet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BootReceiver extends BroadcastReceiver

{
	/**
	 * Preferences file name: evtime, evampm and evday are read from it and sid is written to it.
	 */
	private String PREF_NAME = "imp";
	
	private SQLiteDatabase database;
	Cursor cursor;
	AlarmManager alarmManager;
	/**
	 * Column names spliced into the SQL selections; MONTH and DAY in the sort order name the same
	 * columns because SQLite identifiers are case-insensitive.
	 */
	String MON="month";
	String DAY="day";
	String WISH="wish";
	String HOUR="HOUR";
	String MIN="MIN";
	String WISH1="wshd";

	SharedPreferences settings;
	
	String CUSTOM_INTENT1 ="com.norlador.popup";
	/**
	 * The action carried by arg1 is never checked: position arms the one-shot alarm first, then
	 * pschedule arms the repeating one.
	 */
	public void onReceive(Context context, Intent arg1) 
	{
		position(context);
		
	pschedule(context);	
	}
	
	/**
	 * Arms one RTC_WAKEUP alarm timeDiff ms from now. Request code 135 with an identical Intent
	 * yields the same PendingIntent on every call, so AlarmManager replaces the earlier alarm
	 * rather than adding a second one, and this method keeps at most one reminder pending.
	 */
	public void scheduleReminder(Context context,long timeDiff)
	{
		
		try 
		{
			Intent intent = new Intent(context, notif.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 135,intent, 0);
					 alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+timeDiff,sender );
				
		 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Tries five date windows in turn and then a fallback, scheduling the first row whose
	 * lead-adjusted time is still in the future. The windows are: today, later days this month,
	 * later months this year, months up to the current one next year, and earlier days of this
	 * month next year. Every path returns 0.
	 */
	public int position(Context context)
	{
		
		 Calendar c = Calendar.getInstance();
		 int date=c.get(Calendar.DATE);
		 int month=c.get(Calendar.MONTH);
		 // Calendar months are 0-based, while the month column is compared and read as 1-based.
		 month=month+1;
		 int y=c.get(Calendar.YEAR);
		 
		 long timeDiff;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		 // Converts the stored 12-hour setting to 24-hour form. evtime 12 becomes 0, and PM then
		 // adds 12, so 12 PM gives 12 and 7 PM gives 19. With no stored values the hour is 7 AM.
		 int h=prefs.getInt("evtime", 7)%12;
		 String ampm=prefs.getString("evampm", "AM");
		 // Lead time selector: 1, 2 or 3 select that many days, 4 selects seven days, and any
		 // other value means no lead.
		 int chday=prefs.getInt("evday",0);
		
		 if(ampm.equalsIgnoreCase("PM"))
		 {
			 h=h+12; 
		 }
		
		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Rows dated today with wish '1' and wshd '0', earliest first.
			cursor=database.query("tbln", null,MON+"='"+month+"'"+" AND "+DAY+"='"+date+"'" +" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null, "MONTH,DAY ASC");
			 while(cursor.moveToNext())
			    {
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 // Current time truncated to the minute, so seconds are left out of the
				 // difference.
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 // Target is the row's day (column 2) and month (column 3, shifted to 0-based) at
				 // hour h, in year y captured once at the top of the method.
				 Date futureDate3  = new GregorianCalendar(y, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 // Example: now is 10 March 14:30, the row is 15 March, h is 19 and evday is 2.
				 // The difference is 5 days 4.5 hours; subtracting 2 days leaves 3 days 4.5 hours,
				 // which is positive, so the row is scheduled.
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				 // A row whose adjusted time has already passed is skipped, and the next row in
				 // month and day order is tried.
				 if(timeDiff>0)
				 {
				
					 scheduleReminder(context,timeDiff);
					 // commit writes the chosen row's column 1 synchronously before the method
					 // returns.
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();
					 database.close();
					 cursor.close();
					 return 0;
				 } 
			    }
			 database.close();
			 cursor.close();
	 }
		catch (Exception e) 
		{
			  // A failing pass is only logged, and control falls through to the next window.
			  e.printStackTrace();
		}
		

		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Later days of the current month, in the current year.
			cursor=database.query("tbln", null,MON+"='"+month+"'"+" AND "+DAY+">'"+date+"'" +" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null, "MONTH,DAY ASC");
			 while(cursor.moveToNext())
			    {
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 Date futureDate3  = new GregorianCalendar(y, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				 if(timeDiff>0)
				 {
				
					 scheduleReminder(context,timeDiff);
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();
					 database.close();
					 cursor.close();
					 return 0;
				 } 
			    }
			 database.close();
			 cursor.close();
	 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		
		
		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Later months of this year.
			cursor=database.query("tbln", null,MON+">'"+month+"'"+" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null, "MONTH,DAY ASC");
			 while(cursor.moveToNext())
			    {
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 Date futureDate3  = new GregorianCalendar(y, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				 if(timeDiff>0)
				 {
				
					 scheduleReminder(context,timeDiff);
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();
					 database.close();
					 cursor.close();
					 return 0;
				 } 
			    }
			 database.close();
			 cursor.close();
	 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		
		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Months up to and including the current one, each targeted in the following year.
			cursor=database.query("tbln", null,MON+"<'"+(month+1)+"'"+" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null, "MONTH,DAY ASC");
			 while(cursor.moveToNext())
			    {
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 // Using y+1 makes a date earlier in the calendar still yield a positive
				 // difference.
				 Date futureDate3  = new GregorianCalendar(y+1, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				 if(timeDiff>0)
				 {
				
					 scheduleReminder(context,timeDiff);
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();
					 database.close();
					 cursor.close();
					 return 0;
				 } 
			    }
			 database.close();
			 cursor.close();
	 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		
		
		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Earlier days of the current month, targeted in the following year.
			cursor=database.query("tbln", null,MON+"='"+month+"'"+" AND "+DAY+"<'"+date+"'"+" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null, "MONTH,DAY ASC");
			 while(cursor.moveToNext())
			    {
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 Date futureDate3  = new GregorianCalendar(y+1, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				 if(timeDiff>0)
				 {
				
					 scheduleReminder(context,timeDiff);
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();	
					 database.close();
					 cursor.close();
					 return 0;
				 }
			    }
			 database.close();
			 cursor.close();
	 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		
		
		
		// no pending wish left: reset the wished flags and schedule the first wish for next year
		try 
		{
			database=context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// All wish rows regardless of wshd; only the first one by month and day is used.
			cursor=database.query("tbln", null,WISH+"='1'", null, null, null, "MONTH,DAY ASC");
			cursor.moveToFirst();
			// Clears wshd on every row, so the windows above match every wish row again on the
			// next run.
			database.execSQL("UPDATE tbln SET wshd = '0';");
			
				 Calendar cal = Calendar.getInstance();
				 int day1 	 =	cal.get(Calendar.DATE);
				 int month1	 =	cal.get(Calendar.MONTH);
				 int y1		 =	cal.get(Calendar.YEAR);
				 int H1		 =	cal.get(Calendar.HOUR_OF_DAY);
				 int M1		 =	cal.get(Calendar.MINUTE);
				 
				 Date currentDate3 = new GregorianCalendar(y1, month1, day1, H1, M1).getTime();
				 // If the query returned no rows, reading the cursor throws and the catch logs the
				 // error. No alarm is set, but wshd has already been reset.
				 Date futureDate3  = new GregorianCalendar(y+1, cursor.getInt(3)-1,  cursor.getInt(2), h, 0).getTime();
				 timeDiff = futureDate3.getTime() - currentDate3.getTime();
				 
				 switch (chday) {
				case 1:
					 timeDiff-=DateUtils.DAY_IN_MILLIS;
					break;
				case 2:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*2;
					break;
				case 3:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*3;
					break;
				case 4:
					 timeDiff-=DateUtils.DAY_IN_MILLIS*7;
					 break;
				default:
					break;
				}
				
					 scheduleReminder(context,timeDiff);
					 edit.putInt("sid", cursor.getInt(1));
					 edit.commit();
			    
			
			database.close();
			cursor.close();
	 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
		
		 return 0;
	}
	
	/**
	 * Arms a repeating alarm to the popup receiver with action com.norlador.popup. It first fires
	 * after 20 s and then every 1,200,000 ms (20 minutes). Request code 655 keeps it separate from
	 * the reminder alarm, and each call replaces the previous repeat.
	 */
	public void pschedule(Context context)
	{
		
		try 
		{
			Intent intent = new Intent(context,popup.class);
			intent.setAction(CUSTOM_INTENT1);
			PendingIntent sender = PendingIntent.getBroadcast(context, 655,intent, 0);
			
					 alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+20000,1200000,sender);
		
		 }
		catch (Exception e) 
		{
			  e.printStackTrace();
		}
	}

}
