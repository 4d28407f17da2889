/*
 * Lists greeting packs parsed from a saved preference string and lets the user browse, share or
 * edit the images of a chosen pack. onCreate reads the string, falling back to initialr, and fills
 * packs with prefixed names mapped to comma-joined values. It shows those names with their
 * one-letter prefix removed. Clicking a name opens a dialog whose arrows and horizontal swipes
 * move ctr through 1..limit, showing each image and recording it in finpath. The send and edit
 * actions read finpath, so they act on the image currently displayed.
 */
package com.norlador.greet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norlador.greetingspro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ready extends Activity{
	RelativeLayout ad;
	Button adskip,send,edit;
	ListView listView1;
	ImageView bg,left,right;
	/**
	 * Keyed by the prefixed name, such as Dbirthday; each value is that name, the three-letter
	 * image tag, and the first and last image numbers, joined by commas.
	 */
	Hashtable<String, String> packs;
	Enumeration<String> names;
	SharedPreferences settings;
	String initial="11=Dbas:bba1-bba3;12=Dbirthday:bbd1-bbd10;13=Di_love_you:bil1-bil10;?";
	String initialc="11=Dbas:cba1-cba21;12=Dbirthday:cbd1-cbd22;13=Di_love_you:cil1-cil25;?";
	String initialr="12=Dbirthday:rbd1-rbd16;13=Di_love_you:ril1-ril15;?";
	private String PREF_NAME ="imp";
	/**
	 * Raw pack string read from preferences and parsed in onCreate.
	 */
	String clip="";
	/**
	 * Scratch fields for the entry being parsed; each is reset at the start of every entry.
	 */
	String id="",icnnam="",img1="",imgl="";
	/**
	 * Read cursor into clip; it starts at 0 and the parser in onCreate advances it past every
	 * entry.
	 */
	int i=0;
	/**
	 * Current image: 'D' plus a drawable name, or 'S' plus an absolute file path. It is set
	 * whenever an image is shown and read by share, launchComponent and the greet intents.
	 */
	String finpath="";
	/**
	 * ctr is the number of the image shown and limit is the pack's last number; navigation wraps
	 * between 1 and limit.
	 */
	int labcnt=0,ctr=0,limit=0;
	/**
	 * Parsed fields of the open pack: loc is 'D' or 'S', nam the prefixed name, tag the image name
	 * stem, and st and en the first and last numbers as text.
	 */
	String loc="",nam="",tag="",st="",en="";
	List<String> firstColumn = new ArrayList<String>();
	/**
	 * Raw x of the last touch event, used to tell the direction of a swipe.
	 */
	int currentX=0;
	/**
	 * True while a swipe may still change the image; it is cleared after one step and reset when
	 * the finger lifts, so each gesture moves at most one image.
	 */
	Boolean drag=true;
	View.OnTouchListener cltouch=new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction())
	        {    
	        case MotionEvent.ACTION_DOWN:
	        	// The measurement starts from where the finger went down.
	        	currentX=(int) event.getRawX();
	            break;
	        case MotionEvent.ACTION_UP:
	        	// Lifting the finger re-arms the swipe for the next gesture.
	        	drag=true;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	
	            if(drag)
	            {
	            	int touchX = (int) event.getRawX();
                  // A move to the left advances, a move to the right steps back, none does nothing.
                  // Example: down at x=300 and move to x=250 gives the next image.
                  if((currentX-touchX)>0)
                  {
                	 
      				  // Wraps from limit back to 1.
      				  if(ctr>=limit)
      					  ctr=1;
      				  else
      					  ctr++;
      				  // D packs are bundled drawables named tag plus number, such as rbd3. S packs
      				  // are JPEG files under QsGreetings in external storage, in a folder named
      				  // after the pack without its prefix.
      				  if(loc.equalsIgnoreCase("D"))
      				  {
      					  String mDrawableName =tag+ Integer.toString(ctr);
      					  int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
      					  bg.setImageResource(resID);
      					  finpath="D"+mDrawableName;
      				  }
      				  else
      				  {
      					 String path = Environment.getExternalStorageDirectory()+"/QsGreetings/"+nam.substring(1)+"/"+tag+ctr+".jpg";
      					 // Keeps the file path for launchComponent, which passes it on for S
      					 // images.
      					 locd=path;
      	        	     loca=true;
      					 Bitmap bmp = BitmapFactory.decodeFile(path);
      					 Drawable d = new BitmapDrawable(getResources(), bmp);
      					 bg.setImageDrawable(d);
      					 finpath="S"+path;
      				  }
      				  drag=false;
                  }
                  else if((currentX-touchX)<0)
                  {
                	  // Wraps from 1 round to limit.
                	  if(ctr<=1)
       					  ctr=limit;
       				  else
       					  ctr--;
       				  if(loc.equalsIgnoreCase("D"))
       				  {
       					  String mDrawableName =tag+ Integer.toString(ctr);
       					  int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
       					  bg.setImageResource(resID);
       					  finpath="D"+mDrawableName;
       				  }
       				  else
       				  {
       					 String path = Environment.getExternalStorageDirectory()+"/QsGreetings/"+nam.substring(1)+"/"+tag+ctr+".jpg";
       					locd=path;
       	        	     loca=true;
        				 Bitmap bmp = BitmapFactory.decodeFile(path);
        				 Drawable d = new BitmapDrawable(getResources(), bmp);
        				 bg.setImageDrawable(d);
       					 finpath="S"+path;
       				  }
       				  drag=false;
                  }
                  // A move with no horizontal change leaves drag set, so a later move in the same
                  // gesture can still step.
                  currentX=touchX;
	            }
	        	break;
	        default:
	        	break;
	        }
	        // Consuming every event, including ACTION_DOWN, keeps the move and up events of the
	        // gesture coming to this listener.
	        return true;

		}
	};
	/**
	 * Path of the last S image shown, read by launchComponent.
	 */
	String locd="";
	Boolean loca=false;
	/**
	 * Set to 4 after a share; onResume resets it to 1 whenever it is divisible by 4.
	 */
	int adfreq=1;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readylist); 
		packs = new Hashtable<String, String>();
		listView1 = findViewById(R.id.listView1);
		settings  = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// Falls back to initialr when no pack string has been saved.
		clip=settings.getString("ready", initialr);
		// A malformed entry throws inside this block, which skips the rest of the parse and the
		// list setup below, so the list stays empty.
		try
		{
			// entries look like "id=<D|S>name:tagFirst-tagLast;" and the list ends with '?'
			while(clip.charAt(i)!='?')
			{
				id="";
				icnnam="";
				img1="";
				imgl="";
				while(clip.charAt(i)!='=')
				{
					id+=clip.charAt(i);
					i++;
				}
				i++;
				while(clip.charAt(i)!=':')
				{
					icnnam+=clip.charAt(i);
					i++;
				}
				i++;
				while(clip.charAt(i)!='-')
				{
					img1+=clip.charAt(i);
					i++;
				}
				i++;
				while(clip.charAt(i)!=';')
				{
					imgl+=clip.charAt(i);
					i++;
				}
				// With initialr's first entry, id 12, icnnam Dbirthday, img1 rbd1 and imgl rbd16
				// give na rbd, st 1 and en 16, stored as Dbirthday,rbd,1,16. The first three
				// characters of img1 and imgl are always taken as the tag, so tags must be exactly
				// three characters long.
				String st="",en="",na="";
				for(int k=0;k<3;k++)
				{
					na+=img1.charAt(k);
				}
				for(int k=3;k<img1.length();k++)
				{
					st+=img1.charAt(k);
				}
				for(int k=3;k<imgl.length();k++)
				{
					en+=imgl.charAt(k);
				}
				// parseInt throws NumberFormatException when a number is not all digits, which
				// ends the parse through the outer catch.
				int stval = Integer.parseInt(st);
				int enval = Integer.parseInt(en);
				// A repeated name replaces the earlier entry.
				packs.put(icnnam, icnnam+","+na+","+st+","+en);
				// Steps past ';' so the outer loop sees the next id or the closing '?'.
				i++;
			}
			// Hashtable key order is not defined, so the list order need not match the order in
			// the string.
			names = packs.keys();
			while(names.hasMoreElements())
			{
				String key=names.nextElement();
				// The D or S prefix is dropped for display and restored on click.
				firstColumn.add(key.substring(1));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, firstColumn);
			listView1.setAdapter(adapter);
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) 
				{
					String selectedFromList =(String)(listView1.getItemAtPosition(myItemInt));
					Dialog dialog = new Dialog(ready.this);
					dialog.setContentView(R.layout.readygr);
					dialog.setTitle(selectedFromList);
					dialog.setCancelable(true);
					// The dialog's views are stored in fields, so the shared touch listener and
					// the navigation code act on the dialog opened last.
					bg=dialog.findViewById(R.id.rdbg);
					left=dialog.findViewById(R.id.rdleft);
					right=dialog.findViewById(R.id.rdright);
					send=dialog.findViewById(R.id.rdsnd);
					edit=dialog.findViewById(R.id.rdedit);
					bg.setOnTouchListener(cltouch);
					String entry="";
					try
					{
						// The S entry is tried first; if it is absent, get returns null and
						// toString throws, so the D entry is used instead. When both exist, the S
						// entry wins.
						entry=packs.get('S'+selectedFromList).toString();
					}
					catch(Exception e)
					{
						entry=packs.get('D'+selectedFromList).toString();
						e.printStackTrace();
					}
					loc="";
					// The first character of the stored value is the D or S prefix of its name.
					loc=loc+entry.charAt(0);
					nam="";
			 		tag="";
					st="";
					en="";
					// A local counter, so the parse cursor field i is left untouched.
					int i;
					// Splits the value at commas into nam, tag, st and en, with each loop stopping
					// after it skips its comma. For Dbirthday,rbd,1,16 this gives Dbirthday, rbd,
					// 1 and 16.
					for(i=0;i<entry.length();i++)
					{
						if(entry.charAt(i)==',')
						{
							i++;
							break;
						}
						nam=nam+entry.charAt(i);
					}
					for(;i<entry.length();i++)
					{
						if(entry.charAt(i)==',')
						{
							i++;
							break;
						}
						tag=tag+entry.charAt(i);
					}
					for(;i<entry.length();i++)
					{
						if(entry.charAt(i)==',')
						{
							i++;
							break;
						}
						st=st+entry.charAt(i);
					}
					for(;i<entry.length();i++)
					{
						if(entry.charAt(i)==',')
						{
							i++;
							break;
						}
						en=en+entry.charAt(i);
					}
					// Opening starts at the first number of the range, but later wrapping goes to
					// 1, not to st.
					ctr=Integer.parseInt(st);
					limit=Integer.parseInt(en);
					// Shows the first image and sets finpath, so send and edit work even before
					// any navigation.
					if(loc.equalsIgnoreCase("D"))
					{
						String mDrawableName =tag+ Integer.toString(ctr);
						int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
						bg.setImageResource(resID);
						finpath="D"+mDrawableName;
					}
					else
					{
						String path = Environment.getExternalStorageDirectory()+"/QsGreetings/"+nam.substring(1)+"/"+tag+ctr+".jpg";
						locd=path;
	        	        loca=true;
						Bitmap bmp = BitmapFactory.decodeFile(path);
						Drawable d = new BitmapDrawable(getResources(), bmp);
						bg.setImageDrawable(d);
						finpath="S"+path;
					}
					right.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Same wrap as a left swipe: after image 16 of 16 comes image 1.
							if(ctr>=limit)
								ctr=1;
							else
								ctr++;
							if(loc.equalsIgnoreCase("D"))
							{
								String mDrawableName =tag+ Integer.toString(ctr);
								int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
								bg.setImageResource(resID);
								finpath="D"+mDrawableName;
							}
							else
							{
								String path = Environment.getExternalStorageDirectory()+"/QsGreetings/"+nam.substring(1)+"/"+tag+ctr+".jpg";
								locd=path;
								loca=true;
								Bitmap bmp = BitmapFactory.decodeFile(path);
								Drawable d = new BitmapDrawable(getResources(), bmp);
								bg.setImageDrawable(d);
								finpath="S"+path;
							}
						}
					});
					left.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// Same wrap as a right swipe: before image 1 comes limit.
							if(ctr<=1)
								ctr=limit;
							else
								ctr--;
							if(loc.equalsIgnoreCase("D"))
							{
								String mDrawableName =tag+ Integer.toString(ctr);
								int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
								bg.setImageResource(resID);
								finpath="D"+mDrawableName;
							}
							else
							{
								String path = Environment.getExternalStorageDirectory()+"/QsGreetings/"+nam.substring(1)+"/"+tag+ctr+".jpg";
								locd=path;
								loca=true;
								Bitmap bmp = BitmapFactory.decodeFile(path);
								Drawable d = new BitmapDrawable(getResources(), bmp);
								bg.setImageDrawable(d);
								finpath="S"+path;
							}
						}
					});
					send.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// The handler below dispatches on these indexes: 2 shares, 1 opens
							// greet marked ready, and 0 launches another app.
							final CharSequence[] items = {"Post on FaceBook Friends Wall", "Send as PostCard", "Send Greeting"};
							AlertDialog.Builder builder = new AlertDialog.Builder(ready.this);
							builder.setTitle("Options");
							builder.setItems(items, new DialogInterface.OnClickListener()
							{
							    @Override
								public void onClick(DialogInterface dialog, int item) 
							    {
							    	if(item==2)
										share("", "");
							    	else if(item==1)
							    	{
								    	Intent intent = new Intent(ready.this, greet.class);
										// greet receives the current image reference, and the
										// ready extra tells it whether the image is being sent
										// (true) or edited (false).
										intent.putExtra("readygreet",finpath);
										intent.putExtra("ready","true");
										startActivity(intent);
							    	}
							    	else
							    		startApplication("com.norlador.birthdays");
							    }
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
					edit.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
					    	Intent intent = new Intent(ready.this, greet.class);
							intent.putExtra("readygreet",finpath);
							intent.putExtra("ready","false");
							startActivity(intent);
						}
					});
					dialog.show();
				}
		   });
}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	  private void launchComponent(String packageName, String name)
	      {
	          // Builds a launcher intent in a new task aimed at a fixed class name inside
	          // packageName, passing the image location in the loc extra.
	          Intent launch_intent = new Intent(Intent.ACTION_MAIN);
	          launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
	          launch_intent.setComponent(new ComponentName(packageName, "com.norlador.bwr.Greetwsh"));
	          launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	          // A shown S image's path is passed as is. Otherwise the drawable is decoded and
	          // written to a fixed file that each launch overwrites.
	          if(finpath.charAt(0)=='S')
				  launch_intent.putExtra("loc",locd);
			  else
			  {
				  try
					{
						// Creates the My Greetings folder if needed; any rgreet.jpg already there
						// is overwritten on each launch.
						File exportDir = new File(Environment.getExternalStorageDirectory(), "QsGreetings/My Greetings");
						if (!exportDir.exists())
						    exportDir.mkdirs();
						String title=exportDir+"/rgreet.jpg";
						String mDrawableName=finpath.substring(1);
						int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
						InputStream is = getResources().openRawResource(resID);
					    Bitmap bitmap = BitmapFactory.decodeStream(is );
					    is.close();
					    FileOutputStream fos = new FileOutputStream(title);
						// Writes the bitmap PNG-encoded; the quality value has no effect for PNG.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
						// If any step above fails, the exception is printed and the activity still
						// starts, without a loc extra.
						launch_intent.putExtra("loc", title);	
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
			  }
	          startActivity(launch_intent);
	      }
		 public void startApplication(String application_name)
	      {
	          try 
	          {
	    	       // Stays true unless a launcher activity whose package name matches, compared
	    	       // case-insensitively, is found.
	    	       Boolean missing=true;
	               Intent intent = new Intent(Intent.ACTION_MAIN);
	               intent.addCategory(Intent.CATEGORY_LAUNCHER);
	               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	               List <ResolveInfo> resolveinfo_list = getPackageManager().queryIntentActivities(intent, 0);         
	               for (ResolveInfo info:resolveinfo_list)
	              {
	            	   if (info.activityInfo.packageName.equalsIgnoreCase(application_name))
	                   {
	                       missing=false;
	                       // Only the first match is launched.
	                       launchComponent(info.activityInfo.packageName,info.activityInfo.name);
	                       break;
	                   }
	               }
	               // With no match, asks the user to install the app. The positive button opens
	               // its store page with ACTION_VIEW, and the negative one just closes the prompt.
	               if(missing)
	               {
	              	 AlertDialog.Builder builder = new AlertDialog.Builder(ready.this);
	               	builder.setMessage("Needs Application Birthday Wish free to post on Facebook friend's wall")
   	              .setCancelable(false)
   	              .setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
   	                  @Override
   	                  public void onClick(DialogInterface dialog, int id) 
   	                  {
   	                    	Intent intent = new Intent(Intent.ACTION_VIEW);
			            	  intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norlador.birthdays"));
			            		startActivity(intent);
   	                  }
   	              })
   	              .setNegativeButton("Later", new DialogInterface.OnClickListener() {
   	                  @Override
   	                  public void onClick(DialogInterface dialog, int id) 
   	                  {
   	                       dialog.cancel();
   	                  }
   	                  });
	               	AlertDialog alert = builder.create();
	               	alert.show();
	               }
	           }
	           catch (ActivityNotFoundException e)
	           {
	        	   // Raised when startActivity in launchComponent finds no matching activity;
	        	   // shows the same install prompt.
	        	   AlertDialog.Builder builder = new AlertDialog.Builder(ready.this);
	          	builder.setMessage("Needs Application Birthday Wish free to post on Facebook friend's wall")
	               .setCancelable(false)
	              .setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int id) 
	                  {
	                    	Intent intent = new Intent(Intent.ACTION_VIEW);
			            	  intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norlador.birthdays"));
			            		startActivity(intent);
	                  }
	              })
	              .setNegativeButton("Later", new DialogInterface.OnClickListener() {
	                  @Override
	               	public void onClick(DialogInterface dialog, int id) {
	                         dialog.cancel();
	                    }
	                    });
	               	AlertDialog alert = builder.create();
	               	alert.show();
	            }
	      }
	public void share(String subject, String text) {
	    Bitmap bmp;
	    try {
		
	    // Decodes the current image: an S reference is a file path, and a D reference is a
	    // drawable name.
	    if(finpath.charAt(0)=='S')
	    {
	    	String path=finpath.substring(1);
	    	bmp = BitmapFactory.decodeFile(path);
	    }
	    else
	    {
	    	String mDrawableName =finpath.substring(1);
			int resID =getResources().getIdentifier(mDrawableName , "drawable",getPackageName());
	    	bmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), resID);
	    }
		// Copies the bitmap into the shared image store so other apps can read it through the
		// returned URI string.
		String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "title", null);
		Uri screenshotUri = Uri.parse(path);
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
	    // Sends the image as image/png and lets the user pick the target from a chooser.
	    intent.setType("image/png");
	    startActivity(Intent.createChooser(intent, "Send Greeting"));
		// Marks that a share started; onResume then resets the counter.
		adfreq=4;
	} 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    	// Any failure, including a failed decode or insert, ends here with a short toast.
	    	Toast.makeText(this,"No sharable media found. Plz share manually", Toast.LENGTH_SHORT).show();
	    }
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		// Resets adfreq to 1 after a share has set it to 4; otherwise it is left unchanged.
		if(adfreq%4==0)
    	{
		    adfreq=1;
    	}
    }
	
}
