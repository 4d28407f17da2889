/*
 * Handles a broadcast by downloading an update text from a fixed server address on a background
 * thread, saving it to the app-private file grupdt.txt and reading it back into a string. On the
 * main thread the text is parsed by scanning characters between delimiters. A notification is
 * posted only when the parsed id differs from the one last stored under "uind" in the "imp"
 * preferences. The receiver keeps its context in a field so the task can reach files, preferences
 * and the notification service.
 */
package com.norlador.greet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norlador.greetingspro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class popup extends BroadcastReceiver {
/**
 * Name of the preferences file shared by the id check and by the values stored for the screen the
 * notification opens.
 */
private String PREF_NAME="imp";
Context appContext;
public void onReceive(Context context, Intent intent) {
	
  
    	// The task uses this context after onReceive returns, for file access, preferences and the
    	// notification service.
    	appContext=context;
    	new UpdateTask().execute();
    	
    	
    }
    
    

private  class UpdateTask extends AsyncTask<Void, String, Boolean>{
/**
 * Filled by doInBackground (data) and by the parse in onPostExecute; each broadcast builds a new
 * task, so these start empty.
 */
String data="",uid="",typ="",texh="",texc="",url="",poptex="",id="";
/**
 * Set only when a new id is seen, and it gates posting the notification.
 */
boolean notify=false;



    	protected void onPreExecute()
    	{
    		
    	}
    	

@Override
protected Boolean doInBackground(Void... a) {
    // Any IOException from connecting, downloading or writing lands in the outer catch and reports
    // false, so nothing is parsed.
    try {
        // Create a URL for the desired page
        URL url = new URL("https://cards.example/updates/grupdtpro25.txt");

        // Read all the text returned by the server
        URLConnection ucon=url.openConnection();
        InputStream is;
        is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        ByteArrayBuffer baf = new ByteArrayBuffer(1000);
        int current = 0;
        // Reads one byte at a time; the buffer grows past its initial 1000 bytes as needed.
        while ((current = bis.read()) != -1) {
                baf.append((byte) current);
        }
        bis.close();

        // MODE_PRIVATE replaces any previous contents, so the file holds only the latest download.
        FileOutputStream fos = appContext.openFileOutput("grupdt.txt",Context.MODE_PRIVATE);
		fos.write(baf.toByteArray());
		fos.close();
		
		File myDir = new File(appContext.getFilesDir().getAbsolutePath());
		
		StringBuilder text = new StringBuilder();
		try {
		    // Same file openFileOutput just wrote, addressed by its full path under the app files
		    // directory.
		    BufferedReader br = new BufferedReader(new FileReader(myDir +"/grupdt.txt"));
		    
		    String line;
		    while ((line = br.readLine()) != null) {
		        text.append(line);
		        // readLine drops line ends, so one newline is restored per line; data is non-empty
		        // whenever the file has at least one line.
		        text.append('\n');
		    }
		    br.close();
		}
		catch (IOException e) {
		    // read errors keep whatever text was read so far
		}
		
		data=text.toString();
		
		// An empty download yields false, which skips parsing and notifying.
		if(!data.equalsIgnoreCase(""))
			return (true);
		else
			return (false);
    } catch (IOException e) {
        e.printStackTrace();
        return (false);
    }
    
}

protected void onPostExecute(Boolean isDownLoaded) {

    if(isDownLoaded)
    {
    	// Any exception while scanning, such as running off the end of data when a delimiter is
    	// missing, is caught here; characters gathered so far stay in the fields, and since notify
    	// is set before the later fields are parsed, a notification can still follow.
    	try
    	{int k=1;
    	
    		
    		// Scanning starts at index 1, so the first character is skipped and the id runs up to
    		// the first comma. Example: "(7,A)Hi,Body,u1;" gives uid "7", typ "A", texh "Hi", texc
    		// "Body", url "u1".
    		while(data.charAt(k)!=',')
    	    {
    	    	uid=uid+data.charAt(k);
    	    	k++;
    	    	
    	    	
    	    }
    		SharedPreferences settings = appContext.getSharedPreferences(PREF_NAME,
    			      Context.MODE_PRIVATE);
    		
    		id = settings.getString("uind", "");
    		// The stored id is replaced before the rest is parsed, so the same update notifies
    		// only once even if parsing fails afterward.
    		if(!uid.equalsIgnoreCase(id)){
    			notify=true;
    			SharedPreferences.Editor editor = settings.edit();
        		editor.putString("uind", uid);
        		editor.commit();
        		// Steps past the comma; the type then runs up to ')'.
        		k++;
    	    	
    	    	while(data.charAt(k)!=')')
    	    	{
    	    		typ=typ+data.charAt(k);
    	    		k++;
    	    		
    	    	}
    	    	k++;
    	    	// Type A carries three fields (header, content, link); any other type carries a
    	    	// fourth, the popup text, before the link.
    	    	if(typ.equalsIgnoreCase("A"))
    	    	{	while(data.charAt(k)!=',')
		    	{
		    		texh=texh+data.charAt(k);
		    		k++;
		    		
		    	}k++;
		    	while(data.charAt(k)!=',')
		    	{
		    		texc=texc+data.charAt(k);
		    		k++;
		    		
		    	}k++;
		    	while(data.charAt(k)!=';')
		    	{
		    		url=url+data.charAt(k);
		    		k++;
		    		
		    	}
    	    	}
    	    	else
    	    	{	while(data.charAt(k)!=',')
		    	{
		    		texh=texh+data.charAt(k);
		    		k++;
		    		
		    	}k++;
		    	while(data.charAt(k)!=',')
		    	{
		    		texc=texc+data.charAt(k);
		    		k++;
		    		
		    	}k++;
		    	while(data.charAt(k)!=',')
		    	{
		    		poptex=poptex+data.charAt(k);
		    		k++;
		    		
		    	}k++;
		    	while(data.charAt(k)!=';')
		    	{
		    		url=url+data.charAt(k);
		    		k++;
		    		
		    	}
    	    		
    	    	}
    			
    			
    		}
    	 
    	 
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	if(notify)
    	{
    		notify=false;
    		// Type A opens adv; any other type opens MainScreen and also stores the popup text and
    		// flag.
    		if(typ.equalsIgnoreCase("A")){
    		   
    		    
    		    long when = System.currentTimeMillis();
    		    // Helps get & use the notification manager.
    		    Notification notification;
    		    String ns = Context.NOTIFICATION_SERVICE;
    		    NotificationManager mNotificationManager;
    		    mNotificationManager = (NotificationManager) appContext.getSystemService(ns);

    		    // texc shows as the ticker text; texh and texc then become the title and body.
    		    notification = new Notification(R.drawable.icon, texc, when);

    		    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
    		    notificationIntent.setClass(appContext, adv.class);
    		    PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
    		    notification.setLatestEventInfo(appContext, texh, texc, contentIntent);
    		    SharedPreferences settings = appContext.getSharedPreferences(PREF_NAME,
      				      Context.MODE_PRIVATE);
    		    SharedPreferences.Editor editor = settings.edit();
    		    // The link is stored for the opened screen to read.
    		    editor.putString("link", url);
	    		editor.commit();
    		    
    		    // Both branches use the same id, so a newer notification replaces an earlier one
    		    // still showing; auto-cancel dismisses it when tapped.
    		    final int NOTIFY_ID = 2104;
    		    
    		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		    notification.contentIntent=contentIntent;
    		    // pass it off to Notification Service
    		    mNotificationManager.notify(NOTIFY_ID, notification);
    		    
    		}
    		else{
    		    
    		    
    		    long when = System.currentTimeMillis();
    		    // Helps get & use the notification manager.
    		    Notification notification;
    		    String ns = Context.NOTIFICATION_SERVICE;
    		    NotificationManager mNotificationManager;
    		    mNotificationManager = (NotificationManager) appContext.getSystemService(ns);

    		    notification = new Notification(R.drawable.icon, texc, when);

    		    Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
    		    notificationIntent.setClass(appContext, MainScreen.class);
    		    PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
    		    notification.setLatestEventInfo(appContext, texh, texc, contentIntent);
    		    SharedPreferences settings = appContext.getSharedPreferences(PREF_NAME,
     				      Context.MODE_PRIVATE);
    		    SharedPreferences.Editor editor = settings.edit();
    		    editor.putString("link", url);
	    		editor.commit();
	    		editor = settings.edit();
	    		editor.putString("poptext", poptex);
	    		editor.commit();
	    		// pop is true for any popup text except the word null in any letter case,
	    		// including an empty popup field.
	    		if(!poptex.equalsIgnoreCase("null")){
	    			editor = settings.edit();
		    		editor.putBoolean("pop", true);
		    		editor.commit();	
	    		}
	    		else{
	    			editor = settings.edit();
		    		editor.putBoolean("pop", false);
		    		editor.commit();	
	    			
	    		}
    		    
    		    final int NOTIFY_ID = 2104;
    		    
    		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		    notification.contentIntent=contentIntent;
    		    // pass it off to Notification Service
    		    mNotificationManager.notify(NOTIFY_ID, notification);
    		    
    		
    		}
    		
    	}

    }
    
}


}



}
