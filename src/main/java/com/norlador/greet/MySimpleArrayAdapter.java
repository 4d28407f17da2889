/*
 * Shows each event row of table tbln in database DBEV as a list item with its name, day and month
 * abbreviation, and a checkbox icon for its wish flag. Tapping a row flips that flag and calls
 * position() again. Long-pressing a row opens a menu to remove or edit the event, or to set the
 * flag on every row; these write to the table and then call sync(). position() picks the next
 * flagged event whose wshd is '0' and sets one alarm through scheduleReminder(). The database
 * handles and the cursor are fields shared by getView() and position(), and each call reopens
 * them.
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
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlador.greetingspro.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MySimpleArrayAdapter extends ArrayAdapter<String> {


	/**
	 * Hosting activity, used to inflate rows, open DBEV, build dialogs and start activities.
	 */
	private final Activity context;
	/**
	 * _id values of tbln, parallel to the labels given to the adapter, so rowIds[position] selects
	 * the row shown at that position.
	 */
	private final String[] rowIds;
	/**
	 * Each caller opens its own handle on DBEV and reassigns it on every open.
	 */
	private SQLiteDatabase eventDb;
	private SQLiteDatabase clickDb;
	private SQLiteDatabase longClickDb;
	private SQLiteDatabase writeDb;
	/**
	 * Shared by getView() and position(), and replaced by each query they run.
	 */
	Cursor cur;
	AlarmManager alarmManager;
	/**
	 * eventName is set by a long press and read later by that row's dialog callbacks.
	 */
	String ID="_id",eventName;
	/**
	 * Month (1 to 12) and day of the long-pressed event, used to prefill the edit dialog's
	 * DatePicker.
	 */
	int eventMonth,day;
	/**
	 * Same preferences file that adv reads.
	 */
	private String PREF_NAME="imp";
	/**
	 * Column names used in where clauses; position() only accepts rows whose WISH1 column is '0'.
	 */
	String MON="month",DAY="day",WISH="wish",HOUR="HOUR",MIN="MIN",WISH1="wshd";


	String[] pendingIds = new String[3];  
	int activeId=0;


	/**
	 * values become the row labels; rowids must be at least as long as values, because getView()
	 * indexes it by position.
	 */
	public MySimpleArrayAdapter(Activity context,String[] values,String[] rowids) {
		super(context, R.layout.rowlayout, values);
		this.context = context;
		this.rowIds=rowids;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = context.getLayoutInflater();
		// A new view is inflated on every call and convertView is not reused, so each view gets
		// fresh listeners bound to its own row.
		View rowView = inflater.inflate(R.layout.rowlayout, null, true);
		TextView textView = rowView.findViewById(R.id.label);
		TextView textView1 = rowView.findViewById(R.id.rowdat);
		ImageView imageView = rowView.findViewById(R.id.icon);
		RelativeLayout bgc=rowView.findViewById(R.id.bgc);	


		try{	
			
			eventDb =context.openOrCreateDatabase("DBEV", SQLiteDatabase.CREATE_IF_NECESSARY, null);
			// Selects the one row whose _id equals rowIds[position]; moveToFirst() moves onto it,
			// and its columns are then read by index.
			cur=eventDb.query("tbln", null, ID+"="+rowIds[position], null, null, null, null);
			cur.moveToFirst();
	

			
			// Column 1 is passed on as uid, and both listeners later query tbln for _id equal to
			// it.
			bgc.setOnClickListener(new RowClickListener(position,cur.getInt(1)));
			bgc.setOnLongClickListener(new RowLongClickListener(position,cur.getInt(1)));


			// Column 5 holds the event name.
			String s = cur.getString(5);
			textView.setText(s);
			// Column 3 holds the month as 1 to 12; any other value leaves smon empty.
			int m=cur.getInt(3);
			String smon="";

			// Maps the month number to a three-letter name, e.g. m=4 gives "Apr".
			if(m==1)
			{
				smon="Jan";
			}

			if(m==2)
			{
				smon="Feb";
			}

			if(m==3)
			{
				smon="Mar";
			}

			if(m==4)
			{
				smon="Apr";
			}

			if(m==5)
			{
				smon="May";
			}

			if(m==6)
			{
				smon="Jun";
			}

			if(m==7)
			{
				smon="Jul";
			}

			if(m==8)
			{
				smon="Aug";
			}

			if(m==9)
			{
				smon="Sep";
			}

			if(m==10)
			{
				smon="Oct";
			}

			if(m==11)
			{
				smon="Nov";
			}

			if(m==12)
			{
				smon="Dec";
			}
			// Column 2 is the day, so day 5 in month 4 shows "5 Apr".
			textView1.setText(Integer.toString(cur.getInt(2))+" "+smon);
			// Column 4 is the wish flag: 0 shows an empty checkbox, and any other value shows it
			// checked.
			if(cur.getInt(4)==0)
				imageView.setImageResource(R.drawable.checkbox);
			else
				imageView.setImageResource(R.drawable.checkboxchecked);

			cur.close();
			eventDb.close();
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		cur.close();
		eventDb.close();
		return rowView;
	}

	/**
	 * Carries the row's uid so that a tap updates that event alone.
	 */
	class RowClickListener implements View.OnClickListener {
		int position;
		int uid;

		public RowClickListener(int pos,int id) {

			position=pos;
			uid=id;
		}

		@Override
		public void onClick(View v) {
			// v is the row's bgc layout, so the icon found here belongs to the same row.
			ImageView imageView = v.findViewById(R.id.icon);

			clickDb=context.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY, null);
			Cursor c1=clickDb.query("tbln", null, ID+"="+uid, null, null, null, null);
			c1.moveToFirst();

			// Toggle the reminder flag of this event
			if(c1.getInt(4)==1)
			{	
				// The update matches _id against column 1 of the fetched row, the same column that
				// supplied uid.
				clickDb.execSQL("UPDATE "+"tbln"+" SET "+WISH+" = 0"+" WHERE _id = "+c1.getInt(1)+";");
				imageView.setImageResource(R.drawable.checkbox);
			}

			else
			{
				clickDb.execSQL("UPDATE "+"tbln"+" SET "+WISH+" = 1"+" WHERE _id = "+c1.getInt(1)+";");
				imageView.setImageResource(R.drawable.checkboxchecked);
			}

			// Reruns the alarm choice so that it reflects the changed flag.
			position(context);
		}

	}


	/**
	 * Opens the per-row menu; the selected event's fields are cached in the adapter's fields for
	 * the dialog callbacks.
	 */
	class RowLongClickListener implements View.OnLongClickListener{

		int position;
		int uid;

		public RowLongClickListener( int pos,int id1) {
			position = pos;
			uid = id1;
		}

		@Override
		public boolean onLongClick(View v) {
			
			final RelativeLayout i1=(RelativeLayout)v;
			// Highlights the pressed row; after 1000 ms the runnable sets a colour with alpha
			// 0x00, which makes the background transparent again.
			i1.setBackgroundColor(0x80ffb92b);
			// A no-argument Handler binds to the current thread's looper; onLongClick runs on the
			// UI thread, so the colour reset runs there as well.
			Handler handler = new Handler(); 
		    Runnable r = new Runnable() {
		        public void run() {
		        	
		        	i1.setBackgroundColor(0x0000ffff);
		        }
		    }; 
		    handler.postDelayed(r, 1000);
		    
			try{

				// The menu index passed to onClick picks a branch: 0 remove, 1 edit, 2 enable all,
				// 3 disable all.
				final CharSequence[] items = {"Remove","Edit","Enable All","Disable All" };


				longClickDb=context.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY, null);
				Cursor c1=longClickDb.query("tbln", null, ID+"="+uid, null, null, null, null);		

				c1.moveToFirst();
				// Read into fields before the cursor and database close, because the dialog
				// callbacks run only after this method has returned.
				eventName=c1.getString(5);
				day=c1.getInt(2);
				eventMonth= c1.getInt(3);
				c1.close();
				longClickDb.close();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(eventName);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {

						if(item==0){

							AlertDialog.Builder alertbox=new AlertDialog.Builder(context);

							alertbox.setMessage("Are you sure you want to remove "+eventName+"?");
							alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									try{
										writeDb=context.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY, null);

										// Deletes by uid, then calls position() so that the alarm
										// is chosen again among the remaining rows.
										writeDb.execSQL("Delete from tbln where _id = "+uid);
										writeDb.close();
										position(context);
										// Starts invi, which finishes as soon as it is created.
										sync();
									}
									catch(Exception e)
									{
										e.printStackTrace();
										writeDb.close();
									}
								}
							});

							alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});

							alertbox.show();	
						}
						else if(item==1){
							// Reuses the add layout as the edit form, prefilled with the cached
							// name and date.
							final Dialog dialog1 = new Dialog(context);
							dialog1.setContentView(R.layout.add);
							dialog1.setTitle("Add Event");
							final EditText text= dialog1.findViewById(R.id.aevtex);
							final Button ok = dialog1.findViewById(R.id.aevok);
							final Button can = dialog1.findViewById(R.id.aevcan);
							final DatePicker d=dialog1.findViewById(R.id.dtp);
							text.setText(eventName);
							// The year is fixed, and only the day and month are read back.
							// DatePicker months start at 0, so a stored 4 (April) becomes index 3.
							d.init(2012, eventMonth-1, day, null);
							ok.setOnClickListener(new View.OnClickListener(){
								public void onClick(View vi)
								{
									try{
										writeDb=context.openOrCreateDatabase("DBEV",Context.MODE_PRIVATE, null);
										// Stores the picked month plus 1, so index 11 is saved as
										// 12. It sets wish to 1 and wshd to 0, and sqlEscapeString
										// quotes the name.
										writeDb.execSQL("UPDATE "+"tbln"+" SET wshd = '0', day = '"+d.getDayOfMonth()+"', month = '"+(d.getMonth()+1)+"', wish = '1', event = "+DatabaseUtils.sqlEscapeString(text.getText().toString())+"  WHERE _id = "+uid+";");
										writeDb.close();
									}
									catch(Exception e)
									{
										e.printStackTrace();
										writeDb.close();
									}
								
									sync();
									dialog1.dismiss();
								}
							}
									);

							can.setOnClickListener(new View.OnClickListener(){
								public void onClick(View vi){

									dialog1.dismiss();
								}		
							}
									);

							dialog1.show();
						}

						else if(item==2)
						{
							AlertDialog.Builder alertbox=new AlertDialog.Builder(context);

							alertbox.setMessage("Enable Reminder for all Events?");
							alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									try{
										writeDb=context.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY, null);

										// Sets the wish flag on every row at once.
										writeDb.execSQL("UPDATE tbln SET "+WISH+" = '1';");
										writeDb.close();
										sync();
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							});

							alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});

							alertbox.show();

						}

						else if(item==3)
						{
							AlertDialog.Builder alertbox=new AlertDialog.Builder(context);

							alertbox.setMessage("Disable Reminder for all Events?");
							alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									try{
										writeDb=context.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY, null);
										// Clears the wish flag on every row.
										writeDb.execSQL("UPDATE tbln SET "+WISH+" = '0';");
										writeDb.close();
										sync();
									}

									catch(Exception e){
										e.printStackTrace();
									}

								}
							});

							alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});

							alertbox.show();

						}
					}

				});

				AlertDialog alert = builder.create();
				alert.show();
			}

			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Returning true consumes the long press, so the tap listener does not also fire.
			return true;
		}
	}

	/**
	 * Starts invi, which finishes at once.
	 */
	public void sync(){

		Intent i=new Intent(context,invi.class);
		context.startActivity(i);
	}


	public void scheduleReminder(Context con,long diff)
	{
		try{	

			Intent intent = new Intent(con,notif.class);
			// Request code 135 with flag 0 yields the same PendingIntent each time, so
			// AlarmManager.set() replaces any earlier alarm rather than adding another.
			PendingIntent sender = PendingIntent.getBroadcast(con, 135, intent, 0);


			alarmManager = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);

			// diff is milliseconds from now, and RTC_WAKEUP wakes the device when the alarm is
			// due.
			alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+ diff, sender);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	// Schedules the alarm for the next enabled event that has not been wished yet
	public int position(Context con)
	{
		// Searches in five passes, each in its own try: today, later days this month, later months
		// this year, then months up to this one and earlier days this month, both next year. The
		// first row with a positive delay is scheduled and the method returns. Every path returns
		// 0.
		Calendar ab = Calendar.getInstance();

		int d1 = ab.get(Calendar.DAY_OF_MONTH);
		// Month is made 1-based to match the stored month column.
		int m1 = ab.get(Calendar.MONTH)+1;
		int y1= ab.get(Calendar.YEAR);
		int time,day;

		SharedPreferences settings= con.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The hour becomes 0 to 11 and PM adds 12: evtime 7 AM gives 7, 12 PM gives 12, and 12 AM
		// gives 0.
		time=settings.getInt("evtime", 7)%12;
		// evday sets how far ahead to remind: 1, 2 or 3 days, or 7 days for 4; 0 or any other
		// value gives no shift.
		day=settings.getInt("evday",0);


		String am=settings.getString("evampm","AM");

		if(am.equalsIgnoreCase("PM")){
			time=time+12;
		}

		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Pass 1 takes events dated today, flagged, with wshd '0', in month then day order.
			cur=eventDb.query("tbln", null, MON+"='"+m1+"' AND "+DAY+"='"+d1+"' AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null,"MONTH,DAY ASC");

			while(cur.moveToNext())
			{

				ab = Calendar.getInstance();

				int nowDay = ab.get(Calendar.DAY_OF_MONTH);
				int nowMonth = ab.get(Calendar.MONTH);
				int nowYear = ab.get(Calendar.YEAR);
				int nowHour = ab.get(Calendar.HOUR_OF_DAY);
				int nowMin = ab.get(Calendar.MINUTE);


				// Now, truncated to the minute, against the event date this year at the chosen
				// hour. At 06:30 on 10 Apr, an event on 10 Apr at hour 7 gives diff 1,800,000 ms.
				Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
				Date d2 = new GregorianCalendar(y1, cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

				long diff=(d2.getTime() - d.getTime());

				
				// Subtracts the lead time. With evday 1, an event on 12 Apr at 07:00 seen at 06:30
				// on 10 Apr gives 2 days 30 min minus 1 day, which is 88,200,000 ms.
				switch(day){

				case 1:diff=diff-(24*60*60*1000);
				break;

				case 2:diff=diff-(48*60*60*1000);
				break;

				case 3:diff=diff-(72*60*60*1000);
				break;

				case 4:diff=diff-(168*60*60*1000);
				break;
				
				}

				// Only a reminder time still in the future is accepted; otherwise the loop tries
				// the next row.
				if(diff>0)
				{	
					scheduleReminder(con,diff);
					// Saves column 1 of the scheduled row under "sid".
					editor.putInt("sid", (cur.getInt(1)));
					editor.commit();
					eventDb.close();
					cur.close();
					return 0;
				}
			}
			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Pass 2 takes events later this month.
			cur=eventDb.query("tbln", null, MON+"='"+m1+"' AND "+DAY+">'"+d1+"' AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null,"MONTH,DAY ASC");
			while(cur.moveToNext())
			{
				ab = Calendar.getInstance();

				int nowDay = ab.get(Calendar.DAY_OF_MONTH);
				int nowMonth = ab.get(Calendar.MONTH);
				int nowYear = ab.get(Calendar.YEAR);
				int nowHour = ab.get(Calendar.HOUR_OF_DAY);
				int nowMin = ab.get(Calendar.MINUTE);


				Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
				Date d2 = new GregorianCalendar(y1, cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

				long diff=(d2.getTime() - d.getTime());

				switch(day){

				case 1:diff=diff-(24*60*60*1000);
				break;

				case 2:diff=diff-(48*60*60*1000);
				break;

				case 3:diff=diff-(72*60*60*1000);
				break;

				case 4:diff=diff-(168*60*60*1000);
				break;
				
				}

				if(diff>0)
				{
					scheduleReminder(con,diff);
					editor.putInt("sid", (cur.getInt(1)));
					editor.commit();
					eventDb.close();
					cur.close();
					return 0;
				}
			}
			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Pass 3 takes events in later months this year.
			cur=eventDb.query("tbln", null, MON+">'"+m1+"'"+" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null,"MONTH,DAY ASC");
			while(cur.moveToNext())
			{
				ab = Calendar.getInstance();

				int nowDay = ab.get(Calendar.DAY_OF_MONTH);
				int nowMonth = ab.get(Calendar.MONTH);
				int nowYear = ab.get(Calendar.YEAR);
				int nowHour = ab.get(Calendar.HOUR_OF_DAY);
				int nowMin = ab.get(Calendar.MINUTE);


				Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
				Date d2 = new GregorianCalendar(y1, cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

				long diff=(d2.getTime() - d.getTime());


				switch(day){

				case 1:diff=diff-(24*60*60*1000);
				break;

				case 2:diff=diff-(48*60*60*1000);
				break;

				case 3:diff=diff-(72*60*60*1000);
				break;

				case 4:diff=diff-(168*60*60*1000);
				break;
				
				}

				if(diff>0)
				{
					scheduleReminder(con,diff);
					editor.putInt("sid", (cur.getInt(1)));
					editor.commit();
					eventDb.close();
					cur.close();
					return 0;
				}
			}
			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Pass 4 takes months before m1+1, i.e. up to and including this month, and dates them
			// in y1+1.
			cur=eventDb.query("tbln", null, MON+"<'"+(m1+1)+"'"+" AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null,"MONTH,DAY ASC");
			while(cur.moveToNext())
			{
				ab = Calendar.getInstance();

				int nowDay = ab.get(Calendar.DAY_OF_MONTH);
				int nowMonth = ab.get(Calendar.MONTH);
				int nowYear = ab.get(Calendar.YEAR);
				int nowHour = ab.get(Calendar.HOUR_OF_DAY);
				int nowMin = ab.get(Calendar.MINUTE);


				Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
				Date d2 = new GregorianCalendar((y1+1), cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

				long diff=(d2.getTime() - d.getTime());

				switch(day){

				case 1:diff=diff-(24*60*60*1000);
				break;

				case 2:diff=diff-(48*60*60*1000);
				break;

				case 3:diff=diff-(72*60*60*1000);
				break;

				case 4:diff=diff-(168*60*60*1000);
				break;
				
				}

				if(diff>0)
				{	
					scheduleReminder(con,diff);
					editor.putInt("sid", (cur.getInt(1)));
					editor.commit();
					eventDb.close();
					cur.close();
					return 0;
				}
			}
			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Pass 5 takes days earlier this month, dated next year.
			cur=eventDb.query("tbln", null, MON+"='"+m1+"' AND "+DAY+"<'"+d1+"' AND "+WISH+"='1'"+" AND "+WISH1+"='0'", null, null, null,"MONTH,DAY ASC");
			while(cur.moveToNext())
			{
				ab = Calendar.getInstance();

				int nowDay = ab.get(Calendar.DAY_OF_MONTH);
				int nowMonth = ab.get(Calendar.MONTH);
				int nowYear = ab.get(Calendar.YEAR);
				int nowHour = ab.get(Calendar.HOUR_OF_DAY);
				int nowMin = ab.get(Calendar.MINUTE);


				Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
				Date d2 = new GregorianCalendar((y1+1), cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

				long diff=(d2.getTime() - d.getTime());


				switch(day){

				case 1:diff=diff-(24*60*60*1000);
				break;

				case 2:diff=diff-(48*60*60*1000);
				break;

				case 3:diff=diff-(72*60*60*1000);
				break;

				case 4:diff=diff-(168*60*60*1000);
				break;
				
				}

				if(diff>0)
				{
					scheduleReminder(con,diff);
					editor.putInt("sid", (cur.getInt(1)));
					editor.commit();
					eventDb.close();
					cur.close();
					return 0;
				}
			}
			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
		}


		// Nothing left this cycle: reset the wished flags and start over next year
		try
		{
			eventDb=con.openOrCreateDatabase("DBEV",SQLiteDatabase.CREATE_IF_NECESSARY,null);
			// Only the first flagged row in month and day order is used. It is read after
			// moveToFirst() and before wshd is cleared.
			cur=eventDb.query("tbln", null, WISH+"='1'", null, null, null,"MONTH,DAY ASC");
			cur.moveToFirst();
			// Resets wshd on every row, so the next call's passes can match these rows again.
			eventDb.execSQL("UPDATE tbln SET wshd = '0';");	

			ab = Calendar.getInstance();

			int nowDay = ab.get(Calendar.DAY_OF_MONTH);
			int nowMonth = ab.get(Calendar.MONTH);
			int nowYear = ab.get(Calendar.YEAR);
			int nowHour = ab.get(Calendar.HOUR_OF_DAY);
			int nowMin = ab.get(Calendar.MINUTE);


			Date d=new GregorianCalendar(nowYear, nowMonth, nowDay, nowHour, nowMin).getTime();
			// Always dated next year; unlike the passes above, diff is not checked for being
			// positive.
			Date d2 = new GregorianCalendar((y1+1), cur.getInt(3)-1, cur.getInt(2), time, 00).getTime();

			long diff=(d2.getTime() - d.getTime());

			switch(day){

			case 1:diff=diff-(24*60*60*1000);
			break;

			case 2:diff=diff-(48*60*60*1000);
			break;

			case 3:diff=diff-(72*60*60*1000);
			break;

			case 4:diff=diff-(168*60*60*1000);
			break;
			
			}

			// Schedules with diff whatever its sign.
			scheduleReminder(con,diff);
			editor.putInt("sid", (cur.getInt(1)));
			editor.commit();

			eventDb.close();
			cur.close();

		}

		catch(Exception e)
		{
			e.printStackTrace();
			eventDb.close();
			cur.close();
		}

		return 0;
	}
	
}
