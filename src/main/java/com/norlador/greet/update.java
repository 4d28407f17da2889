/*
 * Lets the user pick and install greeting packs that are listed in an index file on the server but
 * not yet recorded in the app's preferences. On start, PackCheck fetches the index, caches it as
 * update.txt in internal storage, compares it with the "bgg" preference and fills the list with
 * packs whose ids are not recorded there. Tapping an item looks its file name up in the cached
 * index and starts Download. Download saves and unpacks the pack's zip under external storage,
 * then appends the pack's ranges to the "bgg", "clip" and "ready" preferences and reruns
 * PackCheck. The index is one line of entries shaped id.name:b1-b2,c1-c2,r1-r2{file}; and ended by
 * '?', and every parser here depends on that exact layout.
 */
package com.norlador.greet;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norlador.greetingspro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class update extends ListActivity {
	ArrayAdapter<String> adapter;
	/**
	 * All three pack strings ("bgg", "clip", "ready") live in this private preference file.
	 */
	private String PREF_NAME = "imp";
	SharedPreferences.Editor editor;
	SharedPreferences settings;
	ArrayList<String> listItems = new ArrayList<String>();
	/**
	 * Default "bgg" value when nothing is stored: entries of the form id=name:start-end; ended by
	 * '?'. PackCheck counts these entries and treats their ids as installed.
	 */
	String initial = "11=Dbas:bba1-bba3;12=Dbirthday:bbd1-bbd10;13=Di_love_you:bil1-bil10;?";
	/**
	 * Default for the "clip" preference, same layout as initial; read only when a download is
	 * recorded.
	 */
	String initialc = "11=Dbas:cba1-cba21;12=Dbirthday:cbd1-cbd22;13=Di_love_you:cil1-cil25;?";
	/**
	 * Default for the "ready" preference, same layout; it has one entry fewer than the other two.
	 */
	String initialr = "12=Dbirthday:rbd1-rbd16;13=Di_love_you:ril1-ril15;?";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		// Settings must be ready before PackCheck starts, because its background step reads "bgg"
		// from them.
		settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = settings.edit();
		new PackCheck().execute();
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {

		try {

			Object o = this.getListAdapter().getItem(position);
			// The visible text is the pack name with the trailing 'P' that PackCheck stripped from
			// the index entry.
			final String keyword = o.toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("Are you sure you want to Download this Pack?")
		           .setCancelable(false)
		           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   try {
			            	   // Puts back the character PackCheck removed so it can be compared
			            	   // with the name field of update.txt.
			            	   String ppt = keyword + 'P';
			            	   File myDir = new File(getFilesDir().getAbsolutePath());
			            	   // Reads the index PackCheck cached, so a tap only works after a
			            	   // check has written update.txt.
			            	   BufferedReader br = new BufferedReader(new FileReader(myDir + "/update.txt"));
							   String s =br.readLine();
							   br.close();
							   int i=0;
							  // Walks each entry: skips the id up to '.', collects the name up to
							  // ':', skips the ranges up to '{', then collects the file name up to
							  // '}'.
							  while(s.charAt(i)!='?')
							  {
								  String poptext="";
								  while(s.charAt(i)!='.')
								  {
									  i++;
								  }
								  i++;
								  while(s.charAt(i)!=':')
								  {
									  poptext=poptext+ s.charAt(i);
									  i++;
								  }
								  while(s.charAt(i)!='{')
								  {
					                   i++;
								  }
								  i++;
								  String filename="";
								  while(s.charAt(i)!='}')
								  {
					                   filename=filename+s.charAt(i);
					                   i++;
								  }
								  
								 
								  // Case-insensitive match, so "xP" and "xp" in the index both
								  // match item "x".
								  if(poptext.equalsIgnoreCase(ppt))
								  {
									  // Only the first matching entry is downloaded; the loop
									  // stops right after.
									  new Download().execute(filename);
									
									  break;
								  }
								  // Steps past '}' onto the ';', and the next pass skips forward
								  // to the next '.'.
								  i++;
							  }
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	   
		               }
		           })
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		    AlertDialog alert = builder.create();
		    alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private boolean isInside(File base, File target) throws IOException {
		// Compares canonical paths, so ".." segments and symbolic links are resolved first; the
		// appended separator makes base itself, and siblings such as base + "x", return false.
		return target.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
	}

    /**
     * True only when there is an active connected network and an HTTP request to Google answers
     * 200; any exception gives false.
     */
    private boolean haveNetworkConnection(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {

				URL url1 = new URL("http://www.Google.com/");
				HttpURLConnection urlc = (HttpURLConnection) url1.openConnection();
				urlc.setRequestProperty("Connection", "close");
				// Limits only the connection attempt to two seconds; reading the response has no
				// timeout set here.
				urlc.setConnectTimeout(2000);
				urlc.connect();
				int responseCode = urlc.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					connected = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;
	}
	
	/**
	 * Runs the update check off the UI thread and shows the resulting pack names in the list; its
	 * fields carry results from doInBackground to onPostExecute.
	 */
	private class PackCheck extends AsyncTask<Void, String, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(update.this);
		String poptext;
		/**
		 * Set when the number of packs in the index differs from the number of downloaded packs;
		 * only then does onPostExecute replace the list.
		 */
		Boolean updavail=false;
		int upcnt=0;
		 // runs on the UI thread
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Check for Updates please wait...");
			this.dialog.show();	
			
		}
		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final Void... args) {
			if (haveNetworkConnection(update.this)){
		         // Replaces the shared list from the worker thread; onPostExecute is the only step
		         // that hands it to the adapter.
		         listItems = new ArrayList<String>();
		            try {
		                    /* Defining the URL. */
		            	URL url1 = new URL("http://cards.example/packs/down/update.txt");

		                    /* Opening a Stream from the URL. */
		                    URLConnection ucon = url1.openConnection();
		                    InputStream is = ucon.getInputStream();
		                    BufferedInputStream bis = new BufferedInputStream(is);
		                    ByteArrayBuffer baf = new ByteArrayBuffer(1000);
		                    int current = 0;
		                    while ((current = bis.read()) != -1)
		                        baf.append((byte) current);
		                    bis.close();
		                    // Overwrites the cached index each time, so later taps and Download
		                    // always parse the latest fetched copy.
		                    FileOutputStream fos = openFileOutput("update.txt", MODE_PRIVATE);
		    				fos.write(baf.toByteArray());
		    				fos.close();
		    				String s="";
		    				try {
		                         File myDir = new File(getFilesDir().getAbsolutePath());
		                     	BufferedReader br = new BufferedReader(new FileReader(myDir + "/update.txt"));
		                          // Only the first line is used; if reading fails s stays empty
		                          // and the charAt(0) below throws, which the outer catch turns
		                          // into false.
		                          s =br.readLine();
		                          br.close();
		                     } catch (FileNotFoundException e) {
		                         e.printStackTrace();
		                     } catch (IOException e) {
		                         e.printStackTrace();
		                     }
		    				// Falls back to the three built-in entries when no pack has been
		    				// installed yet.
		    				String bgg = settings.getString("bgg", initial);
			    			int i=0;
			   			 String id="";
			   			 int cnt=0;
			   			 int rcnt=0;
			   			 // Holds at most 100 installed ids; more entries throw out of bounds, and
			   			 // the outer catch returns false.
			   			 final String[] rid = new String[100];
			   			 // Counts "bgg" entries and collects each id before '='; a missing '?' or
			   			 // ';' runs past the end and throws.
			   			 while(bgg.charAt(i)!='?')
			   			 {
			   				 rcnt++;
			   				 id="";
			   				 while(bgg.charAt(i)!='=')
			   				 {
			   					 id=id+bgg.charAt(i);
			   					 i++;
			   				 }
		                     rid[cnt]=id;
		                     cnt++;
		                     i++;
			   				
			   				 while(bgg.charAt(i)!=';')
			   				 {
			   					
			   					 i++;
			   				 }
			   				 i++;
			   			 }
			   			 i=0;
			   			 int ucnt=0;
			   			 // Counts index entries by their ';' separators, up to the closing '?'.
			   			 while(s.charAt(i)!='?')
			   			 {
			   				 ucnt++;
			   				 while(s.charAt(i)!=';')
			   				 {
			   					
			   					 i++;
			   				 }
			   				 i++;
			   			 }
			   			 // Removes the three built-in entries, so rcnt is the number of downloaded
			   			 // packs; with the defaults it becomes 3 - 3 = 0.
			   			 rcnt=rcnt-3;
			
			   			 // Example: with default "bgg" (rcnt 0) and an index of two entries (ucnt
			   			 // 2), the counts differ and both entries are checked against rid.
			   			 if(rcnt!=ucnt)
			   			 {
			   				updavail=true;
			   			 i=0;
			   			 upcnt=0;
			   			 while(s.charAt(i)!='?')
			   			 {
			   			
			   				 id="";
			   				 poptext="";
			   				 while(s.charAt(i)!='.')
			   				 {
			   					 id=id+s.charAt(i);
			   					 i++;
			   					 
			   				 }
			   				 i++;
			   				 while(s.charAt(i)!=':')
			   				 {
			   					 poptext=poptext+s.charAt(i);
			   					 i++;
			   				 }
			   				 Boolean notInstalled = false;
		                     int k;
		                     // An entry counts as not installed only if no stored id matches; with
		                     // cnt 0 the loop never runs and it stays false.
		                     for(k=0;k<cnt;++k)
		                     {
		                         if(id.equalsIgnoreCase(rid[k]))
		                         {
		                             notInstalled=false;
		                             break;
		                         }
		                         else
		                         {
		                            notInstalled=true;
		                         }
		                     }
		                     if(notInstalled)
		                  {
		                         String name="";
		                         // Drops the last character of the name, e.g. "xP" becomes "x";
		                         // onListItemClick adds 'P' back.
		                         for(int ii=0; ii<poptext.length()-1; ++ii)
		                         {
		                             name=name+poptext.charAt(ii);
		                         }
		                     listItems.add(name);
		                  }
			   				 upcnt++;
			   				 while(s.charAt(i)!=';')
			   				 {
			   					 i++;
			   				 }
			   				 i++;
			   			 }
			   			 }
			   			 else
			   			 {
			   				updavail=false;
			   			 }
			            // Returns true even when no update is found; updavail tells onPostExecute
			            // whether to replace the list.
			            return true;
		    				

		            } catch (Exception e) {
		            	e.printStackTrace();
		            	return false;
		            }
				
				
			}
			else
			{
				return false;
			}
	
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			dialog.dismiss();
			if (success) {
				if(updavail)
				{
					// Reverses the index order, so the last entry in update.txt is shown first.
					Collections.reverse(listItems);
					adapter = new ArrayAdapter<String>(update.this, android.R.layout.simple_list_item_1, listItems);
					setListAdapter(adapter);	
				}
			} else {
				// Any false result, including a parse error, is reported as a missing connection.
				Toast.makeText(update.this,
						"No Internet Connection. Please connect to internet and try again",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Downloads one pack zip named by the file name found in the index, unpacks it, and on success
	 * records the pack in all three preference strings.
	 */
	private class Download extends AsyncTask<String, String,Boolean> {
		String filenam="";
		private final ProgressDialog dialog = new ProgressDialog(update.this);

		// runs on the UI thread
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Downloading please wait...");
			this.dialog.setCancelable(false);
			dialog.setIndeterminate(false);
			dialog.setMax(100);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
			
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			dialog.setProgress(Integer.parseInt(progress[0]));
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			try
			{
				// Packs go to the QsGreetings folder on external storage; mkdirs failure is not
				// checked here, so a later write would throw.
				File exportDir = new File(Environment.getExternalStorageDirectory(), "QsGreetings");
		        if (!exportDir.exists()) { exportDir.mkdirs(); }
		        filenam=args[0];
		        // Rejects names that would place the zip or its folder outside QsGreetings, for
		        // example names containing "../".
		        if (!isInside(exportDir, new File(exportDir, args[0] + ".zip"))
		                || !isInside(exportDir, new File(exportDir, args[0]))) {
		            return false;
		        }
		        try 
				{
			        @SuppressWarnings("resource")
			        HttpURLConnection c = (HttpURLConnection) (new URL("http://cards.example/packs/down/"+args[0]+".zip")).openConnection();
			        c.setRequestMethod("GET");
			        c.setDoOutput(false);
			        c.connect();
			        // The server's content length, used only to scale the progress bar.
			        long lengthOfFile = c.getContentLength();
			        FileOutputStream f = new FileOutputStream(new File(exportDir, args[0]+".zip"));
			        InputStream in = c.getInputStream();
			        byte[] buffer = new byte[1024];
			        int len1 = 0;
			        long total = 0;
			        
			        while ((len1 = in.read(buffer)) > 0) 
			        {
			          	total += len1;
		                // Scales to 95% so the bar stops short of full until unpacking is done;
		                // e.g. 512 of 1024 bytes gives 512*95/1024 = 47.
		                publishProgress("" + (int) ((total * 95) / lengthOfFile));
			            f.write(buffer, 0, len1);
			        }
			        f.close();
			        in.close();
		            
				} catch (Exception e) {
					e.printStackTrace();
			        return false;
			      }
		         // These string paths match the File objects checked above: zip and unpack folder
		         // both sit in QsGreetings under the pack's name.
		         String zipFile = Environment.getExternalStorageDirectory() +"/QsGreetings/"+args[0]+".zip";
				 String unzipLocation = Environment.getExternalStorageDirectory() +"/QsGreetings/"+args[0] + "/";
				 Decompress d = new Decompress(zipFile, unzipLocation);
				 // Extraction errors come back as a RuntimeException, which the catch below turns
				 // into false.
				 d.unzip();
				 // An empty .nomedia file in the pack folder tells the Android media scanner to
				 // skip its images.
				 File file = new File(unzipLocation+".nomedia");
            	 file.createNewFile();
				 // Keeps the dialog up for another ten seconds before the result is reported.
				 Thread.sleep(10000);
		    } 
			catch (Exception e)
			{
		       
		        e.printStackTrace();
		        return false;
		    }
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
				if (success) {
				    // Reads the three stored strings with the same defaults as elsewhere, so the
				    // first install extends the built-in entries.
				    String prevb = settings.getString("bgg", initial);
				    String prevc = settings.getString("clip", initialc);
				    String prevr = settings.getString("ready", initialr);
				   
					// Drops the closing '?' so a new entry can be appended and a fresh '?' added
					// after it.
					prevb = prevb.replace("?", "");
					prevc = prevc.replace("?", "");
					prevr = prevr.replace("?", "");
					 
		            int i = 0;
		            try {
						File myDir = new File(getFilesDir().getAbsolutePath());
		            	BufferedReader br = new BufferedReader(new FileReader(myDir + "/update.txt"));
		    			String s =br.readLine();
		    			br.close();
		    			String id="";
		    			String bstrt="";
		    			String cstrt="";
		    			String bend="";
		    			String cend="";
		    			String rstrt="";
		    			String rend="";
		    			String filename;
	                     // Splits each index entry into id, the three start-end ranges (the "bgg"
	                     // range ends at ',', the "clip" range at ',', the "ready" range at '{')
	                     // and the file name in braces.
	                     while(s.charAt(i)!='?'){
				                   id="";
	                    	    	bstrt="";
	                    	    	bend="";
				                   cstrt="";
				                   cend="";
				                   rstrt="";
					               rend="";
	                    		   while(s.charAt(i)!='.') // read the pack id
	                    	   {
	                    		   id=id+s.charAt(i);
	                    		   i++; 
	                    	   }
	                    	  
	       	                    i++;
					              
	                    		   while(s.charAt(i)!=':')
				                   {
				                	   i++; 
				                   }
				                   i++;
				           	    while(s.charAt(i)!='-'){
				                    	   bstrt=bstrt+s.charAt(i);
				                    	   i++; 
				                       }
			                       i++;
				              	    while(s.charAt(i)!=','){
				                    	   bend=bend+s.charAt(i);
				                    	   i++; 
				                       }
						            i++;
					           	    while(s.charAt(i)!='-'){
					                    	   cstrt=cstrt+s.charAt(i);
					                    	   i++; 
					                       }
				                       i++;
				              	    while(s.charAt(i)!=','){
				                    	   cend=cend+s.charAt(i);
				                    	   i++; 
				                       }
			 			             i++;
				           	    while(s.charAt(i)!='-'){
				                    	   rstrt=rstrt+s.charAt(i);
				                    	   i++; 
				                       }
			                       i++;
			              	    while(s.charAt(i)!='{'){
			                    	   rend=rend+s.charAt(i);
			                    	   i++; 
			                       }
			                       i++;
			                     filename="";
			                    
			                     while(s.charAt(i)!='}'){
			                    	   filename=filename+s.charAt(i);
			                    	   i++;
			                     }
			                     i++;
			                     // Only the entry whose file name equals the downloaded one
			                     // (ignoring case) is recorded.
			                     if(filename.equalsIgnoreCase(filenam))
			                     {
			                     id=id+"=";
			                     // Appends an entry such as "14=Sfile:a-b;?", which PackCheck will
			                     // then treat as installed under id 14; each preference is
			                     // committed right after it is built.
			                     prevb=prevb+id+"S"+filename+":"+bstrt+"-"+bend+";?";
			                     editor = settings.edit();
			 					editor.putString("bgg",prevb);
			 					editor.commit();
			                     prevc=prevc+id+"S"+filename+":"+cstrt+"-"+cend+";?";
			 					editor = settings.edit();
			 					editor.putString("clip",prevc);
			 					editor.commit();
			 					prevr=prevr+id+"S"+filename+":"+rstrt+"-"+rend+";?";
			 					editor = settings.edit();
			 					editor.putString("ready",prevr);
			 					editor.commit();
			                     }
			                     i++;
         		}
						// The dialog was already dismissed above, so this progress value is not
						// seen.
						publishProgress("100");
			            Toast.makeText(update.this, "Update Successful.", Toast.LENGTH_SHORT).show();
			            // Empties the list before the recheck; if PackCheck then finds the counts
			            // equal it leaves the adapter alone and the list stays empty.
			            listItems.clear();
						adapter = new ArrayAdapter<String>(update.this,
								android.R.layout.simple_list_item_1, listItems);
						setListAdapter(adapter);
						// Reruns the check so the just-installed pack drops out of the list.
						new PackCheck().execute();
			        }	
						
						catch (Exception e) {
							e.printStackTrace();

							Toast.makeText(update.this, "Update failed. Please checkyour internet connection.", Toast.LENGTH_SHORT).show();
						  }
		}
				else {
					Toast.makeText(update.this, "Update failed. Please checkyour internet connection.", Toast.LENGTH_SHORT).show();
				}
	  }
		catch (Exception e) {
			e.printStackTrace();
	    }

	}
	}	

	/**
	 * Extracts a zip file into a target folder, keeping every written path inside that folder.
	 */
	public class Decompress {
		 private String _zipFile;
		    private String _location;
		 
		    public Decompress(String zipFile, String location) {
		        _zipFile = zipFile;
		        _location = location;
		 
		        // Creates the target folder up front so the first file entry has somewhere to go.
		        _dirChecker("");
		    }
		 
		    public void unzip() {
		        try  {
		            FileInputStream fin = new FileInputStream(_zipFile);
		            ZipInputStream zin = new ZipInputStream(fin);
		            ZipEntry ze = null;
		            while ((ze = zin.getNextEntry()) != null) {
		 
		                if(ze.isDirectory()) {
		                    // Directory entries are created only when they resolve inside the
		                    // target folder.
		                    if (isInside(new File(_location), new File(_location + ze.getName()))) {
		                        _dirChecker(ze.getName());
		                    }
		                } else {
		                    String outPath = _location + ze.getName();
		                    // skip entries that would be written outside the target folder
		                    if (!new File(outPath).getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
		                        continue;
		                    }
		                    FileOutputStream fout = new FileOutputStream(outPath);
		                    byte[] buffer = new byte[1024];
		                    int length = 0;
		                    while ((length = zin.read(buffer))>0) {
		                        fout.write(buffer, 0, length);
		                    }
		 
		                    // Entries are written in archive order; a file whose parent folder
		                    // does not exist yet makes FileOutputStream throw, ending the whole
		                    // unzip.
		                    zin.closeEntry();
		                    fout.close();
		                }
		 
		            }
		            zin.close();
		        } catch(Exception e) {
		            // Wraps every failure so the caller sees it as an unchecked exception.
		            throw new RuntimeException(e);
		        }
		 
		    }
		 
		    /**
		     * Builds the path by plain concatenation, so _location must end with a separator;
		     * Download passes one ending in "/".
		     */
		    private void _dirChecker(String dir) {
		        File f = new File(_location + dir);
		 
		        if(!f.isDirectory()) {
		            f.mkdirs();
		        }
		    } 
		

	}
}
