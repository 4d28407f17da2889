/*
 * Builds a greeting card on screen and sends it as an image. The background and clipart buttons
 * read a pack list from the "imp" preferences, or a built-in default, and packs parses it into a
 * list dialog. The chosen pack's images are shown by images, and image turns each "D" or "S" path
 * into a drawable. place adds cliparts and texts to the card with the one shared drag listener
 * cltouch. share renders whatever the card holds at that moment, so it can only work once the card
 * has been laid out, which is why a ready card from the intent is sent through card.post.
 */
package com.norlador.greet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlador.greetingspro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a card: a background and cliparts from the packs of "bgg" and "clip", and texts, placed
 * on the card and dragged into place. Send saves the card in QsGreetings/My Greetings and shares it.
 */
public class greet extends Activity{
	RelativeLayout card;
	ImageView bg;
	Button background,clipart,text,send;
	SharedPreferences settings;
	/**
	 * Used when "bgg" has no stored value: three bundled packs, for example Dbirthday with images
	 * bbd1 to bbd10. The trailing "?" is what stops the scan in packs; initialc below has the same
	 * layout for cliparts.
	 */
	String initial="11=Dbas:bba1-bba3;12=Dbirthday:bbd1-bbd10;13=Di_love_you:bil1-bil10;?";
	String initialc="11=Dbas:cba1-cba21;12=Dbirthday:cbd1-cbd22;13=Di_love_you:cil1-cil25;?";
	private String PREF_NAME ="imp";
	/**
	 * Both lists are filled by packs and kept at the same indexes: firstColumn holds the names
	 * shown and entries the parsed packs. This is why a list position can index entries directly.
	 */
	List<String> firstColumn = new ArrayList<String>();
	List<String[]> entries = new ArrayList<String[]>();
	/**
	 * Last raw touch position, shared by every piece on the card; only one drag is followed at a
	 * time.
	 */
	int currentX=0,currentY=0;
	/**
	 * Drag listener for every placed view. It adds the raw-coordinate movement to the view's left
	 * and top margins, so the view must sit in the RelativeLayout card. Example: a press at
	 * (100,100) and a move to (150,130) add 50 and 30.
	 */
	View.OnTouchListener cltouch=new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction())
	        {
	        // Only records the start point; a plain tap moves nothing.
	        case MotionEvent.ACTION_DOWN:
	        	currentX=(int) event.getRawX();
	        	currentY=(int) event.getRawY();
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// The piece follows the finger by the distance moved since the last event.
	        	RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)v.getLayoutParams();
	        	lp.leftMargin+=(int) event.getRawX()-currentX;
	        	lp.topMargin+=(int) event.getRawY()-currentY;
	        	v.setLayoutParams(lp);
	        	// Resetting the reference point makes each move add only the distance since the
	        	// previous event, not the total since the press.
	        	currentX=(int) event.getRawX();
	        	currentY=(int) event.getRawY();
	        	break;
	        default:
	        	break;
	        }
	        // The listener consumes every event, ACTION_DOWN included, and this is what lets the
	        // view receive the ACTION_MOVE events that follow.
	        return true;
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greet);
		card=findViewById(R.id.card);
		bg=findViewById(R.id.cardbg);
		background=findViewById(R.id.background);
		clipart=findViewById(R.id.clipart);
		text=findViewById(R.id.text);
		send=findViewById(R.id.send);
		// The same "imp" file that MainScreen seeds with "bgg", "clip" and "ready" on its first
		// launch.
		settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		background.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A stored "bgg" string replaces the built-in list entirely; true sends a picked
				// image to the background instead of placing it.
				packs(settings.getString("bgg", initial),true);
			}
		});
		clipart.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				packs(settings.getString("clip", initialc),false);
			}
		});
		text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Made per click so the OK listener reads only this dialog's field.
				final EditText tex=new EditText(greet.this);
				AlertDialog.Builder builder = new AlertDialog.Builder(greet.this);
				builder.setTitle("Text");
				builder.setView(tex);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// An empty field places nothing.
						if(tex.getText().length()==0)
							return;
						TextView t=new TextView(greet.this);
						t.setText(tex.getText().toString());
						// The size is in scaled pixels and the colour is opaque black in ARGB.
						t.setTextSize(28);
						t.setTextColor(0xff000000);
						place(t);
					}
				});
				builder.create().show();
			}
		});
		send.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				share();
			}
		});
		// ready hands on its card as "D<drawable>" or "S<path>"; "true" sends it at once.
		String readygreet=getIntent().getStringExtra("readygreet");
		if(readygreet!=null)
		{
			// The ready card only replaces the background image; cliparts and texts can still be
			// added over it.
			bg.setImageDrawable(image(readygreet));
			// Before the card is attached and laid out its width and height are 0, and
			// Bitmap.createBitmap throws on that. Posting the call delays share until layout is
			// done.
			if("true".equals(getIntent().getStringExtra("ready")))
				card.post(new Runnable()
				{
					public void run()
					{
						share();
					}
				});
		}
	}
	/**
	 * Lists the packs of a "bgg" or "clip" value, "id=<D|S>name:tagFirst-tagLast;...?", by name.
	 */
	public void packs(String clip,final Boolean back)
	{
		// Both lists are cleared so their indexes match only the string parsed now.
		firstColumn.clear();
		entries.clear();
		int i=0;
		try
		{
			// Worked example: "11=Dbas:bba1-bba3;" yields the entry {"Dbas","bba","1","3"} and the
			// list name "bas". If the closing "?" is missing, charAt runs past the end and the
			// catch below ends the loop. The packs parsed up to that point stay in the lists.
			while(clip.charAt(i)!='?')
			{
				String icnnam="",img1="",imgl="";
				// The id digits before "=" are skipped and never kept.
				while(clip.charAt(i)!='=')
					i++;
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
				i++;
				// As in ready, the first three characters are the tag and the rest the number.
				entries.add(new String[]{icnnam,img1.substring(0,3),img1.substring(3),imgl.substring(3)});
				firstColumn.add(icnnam.substring(1));
			}
		}
		catch(Exception e)
		{
			// Parse errors are only logged; the dialog still opens with whatever was parsed.
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(greet.this);
		builder.setTitle(back?"Background":"Clipart");
		builder.setItems(firstColumn.toArray(new CharSequence[0]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// The position picked indexes entries because both lists were appended together.
				images(entries.get(item),back);
			}
		});
		builder.create().show();
	}
	/**
	 * Shows the images of one pack; a picked one becomes the background or is placed as a clipart.
	 */
	public void images(String[] pack,final Boolean back)
	{
		final Dialog dialog = new Dialog(greet.this);
		// The pack name without its leading D or S kind letter.
		dialog.setTitle(pack[0].substring(1));
		LinearLayout l=new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		// The numbers run inclusive, so bbd1-bbd10 gives ten images, numbered 1 through 10.
		for(int ctr=Integer.parseInt(pack[2]);ctr<=Integer.parseInt(pack[3]);ctr++)
		{
			// Declared final so each click listener keeps its own path.
			final String finpath;
			// A D pack names drawables, for example "Dbbd3". An S pack points to
			// QsGreetings/<name>/<tag><n>.jpg on external storage, so those files must already
			// exist.
			if(pack[0].charAt(0)=='D')
				finpath="D"+pack[1]+ctr;
			else
				finpath="S"+Environment.getExternalStorageDirectory()+"/QsGreetings/"+pack[0].substring(1)+"/"+pack[1]+ctr+".jpg";
			ImageView img=new ImageView(this);
			img.setImageDrawable(image(finpath));
			img.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A new ImageView is made for each pick, so the same clipart can be placed
					// several times.
					if(back)
						bg.setImageDrawable(image(finpath));
					else
					{
						ImageView piece=new ImageView(greet.this);
						piece.setImageDrawable(image(finpath));
						place(piece);
					}
					// Closes the image dialog after any choice; the tests check that it is no
					// longer showing.
					dialog.dismiss();
				}
			});
			// Each thumbnail is 200 by 200 pixels in a vertical list that the ScrollView below
			// scrolls.
			l.addView(img,200,200);
		}
		ScrollView scroll=new ScrollView(this);
		scroll.addView(l);
		dialog.setContentView(scroll);
		dialog.show();
	}
	public Drawable image(String finpath)
	{
		// A D path is looked up by drawable name in this package's resources. Any other first
		// letter is dropped, and the rest is decoded as a file from disk.
		if(finpath.charAt(0)=='D')
			return getResources().getDrawable(getResources().getIdentifier(finpath.substring(1), "drawable", getPackageName()));
		return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(finpath.substring(1)));
	}
	/**
	 * Adds the piece at the card's top left with zero margins and its own size; later drags change
	 * those margins through cltouch.
	 */
	public void place(View piece)
	{
		piece.setOnTouchListener(cltouch);
		card.addView(piece,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Draws the card into a JPEG in QsGreetings/My Greetings and shares it as ready.share does.
	 */
	public void share()
	{
		try
		{
			// Captures the card as it is drawn now, with background, cliparts and texts, at the
			// card's current size.
			Bitmap bmp=Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
			card.draw(new Canvas(bmp));
			File exportDir = new File(Environment.getExternalStorageDirectory(), "QsGreetings/My Greetings");
			if (!exportDir.exists())
			    exportDir.mkdirs();
			// The timestamp in the name makes every send a new file.
			FileOutputStream fos = new FileOutputStream(new File(exportDir, "greet"+System.currentTimeMillis()+".jpg"));
			// Quality 100 keeps the saved copy as close to the screen as JPEG allows.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// The stream shared is this MediaStore copy, not the file saved above. A null result
			// makes Uri.parse throw, which ends in the toast below.
			String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "title", null);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			intent.setType("image/png");
			startActivity(Intent.createChooser(intent, "Send Greeting"));
		}
		catch (Exception e)
		{
			// Any failure in this method, such as an unlaid card or unwritable storage, ends here
			// with the toast.
			e.printStackTrace();
			Toast.makeText(this,"No sharable media found. Plz share manually", Toast.LENGTH_SHORT).show();
		}
	}
}
