/*
 * When storage is mounted, this service downloads a list file and then every entry named in it
 * into the "eScan Download" folder under the app directory. If there is no network, it waits for a
 * connectivity broadcast first. The chain runs onStartCommand, then downLoadFiles, then one
 * DownloadFileFromURL task for the list; that task's onPostExecute parses the list through
 * TXT_Reading and starts one task per new entry. An entry task that ends with an apk to offer
 * posts to handler, which broadcasts BROADCAST_ACTION so broadcastReceiver opens
 * InstallDownloadedAppPopUP. All tasks share apk_download_path, count1, arrayLinkList and map.
 */
package com.syviNia.antivirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.EScanAntivirusMainActivity;
import com.syviNia.mainTab.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ApkDownloaderService  extends Service
{
			private static final String ANDROID_NET_CONN_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

			/**
			 * List URL. downLoadFiles rewrites this static value in place, swapping spaces for
			 * %20, so the encoded form is kept for later calls.
			 */
			private static String file_url = "https://www.download-host.example/mdm/alphamart/dirlist.txt";
			boolean isRunning = false;
			/**
			 * Index of the next list entry to hand to a task. It is reset to 0 on every start and
			 * advanced only in onPostExecute.
			 */
			public int count1;
			/**
			 * Entry links in file order, refilled by TXT_Reading each time a task finishes.
			 */
			ArrayList<String> arrayLinkList = new ArrayList<String>();
			/**
			 * Expected byte size per link. doInBackground compares it with the local file length
			 * to skip finished downloads.
			 */
			HashMap<String, Long> map = new HashMap<String, Long>();

			public String apk_download_path;
			/**
			 * The handler both registers for and sends this action, routing the file-name bundle
			 * to broadcastReceiver.
			 */
			public static final String BROADCAST_ACTION = "com.websmithing.broadcasttest.displayevent";
			/**
			 * Bundle key carrying the name of the apk to offer for install.
			 */
			public static final String FILE_NAME = "file_name";
			
			@Override
			public int onStartCommand(Intent intent, int flags, int startId)
			{
				// Recomputed on each start; every task builds its local file paths from this
				// value.
				apk_download_path = commonGlobalVariables.getDirectoryPath(this)+"/eScan Download";
				count1=0;
				// Nothing is downloaded unless external storage is mounted; otherwise the service
				// only returns.
				Boolean check_sd_card_mounted = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			    boolean isConnected = false;

			    // getActiveNetworkInfo returns null when no network is active, which leaves
			    // isConnected false.
			    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
			    if (activeNetworkInfo != null)
			    {
			    	isConnected = activeNetworkInfo.isConnected();
			    }

			    if(check_sd_card_mounted)
			    {
			    	if (isConnected)
			    	{
			    		try
			    		{
			    			downLoadFiles();
			    		}
		    			catch (Exception e)
		    			{
		    				e.printStackTrace();
		    			}
			    	}
			    	else
			    	{
			    		// With no connection yet, the download is deferred to a connectivity
			    		// receiver.
			    		executeOnInternet();
			    	}
			    }
			      	


				// START_STICKY asks the system to recreate the service after it is killed.
				return START_STICKY;
			}

			/**
			 * Posts an ongoing notification under id 1, so each call replaces the one shown
			 * before.
			 */
			public void createNotification(Bundle bundle)
			{
				Notification not=new Notification(R.drawable.escan_logo,"Wi-Fi is not connected",System.currentTimeMillis());
				NotificationManager mNotificationManager = (NotificationManager)
					        getSystemService(Context.NOTIFICATION_SERVICE);

				Intent intent=new Intent(getApplicationContext(),InstallDownloadedAppPopUP.class);
				intent.putExtras(bundle);
				PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, new Intent(this,InstallDownloadedAppPopUP.class), Notification.FLAG_ONGOING_EVENT);
				not.flags = Notification.FLAG_ONGOING_EVENT;
				mNotificationManager.notify(1, not);
			}

			/**
			 * The receiver waits for the first connectivity change that reports a connected
			 * network. It then schedules downLoadFiles ten seconds later and unregisters itself,
			 * so later changes trigger nothing.
			 */
			private void executeOnInternet()
			{
				IntentFilter filter = new IntentFilter();

			      filter.addAction(ANDROID_NET_CONN_CONNECTIVITY_CHANGE);
			      filter.setPriority(100);



			      BroadcastReceiver receive = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if(intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))
						{
							ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetworkInfo2 = cm.getActiveNetworkInfo();
							Log.v("ac","internet connection available");
							if (activeNetworkInfo2 != null && activeNetworkInfo2.isConnected())
							{
								// Receivers run on the main thread, so this Handler posts the
								// delayed download to the main looper.
								new Handler().postDelayed(new Runnable()
								{
									public void run()
									{
										try
										{
											downLoadFiles();
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}, 10000);
								unregisterReceiver(this);
								stopSelf();
							}
						}
					}
				};
			    registerReceiver(receive, filter);
			}
			/**
			 * mkdir creates only the last folder level, so the app directory must already exist.
			 * The single task started here fetches the list, and its onPostExecute fans out to the
			 * entries.
			 */
			public void downLoadFiles()
			{

				File file = new  File(commonGlobalVariables.getDirectoryPath(this) + "/eScan Download/");
				file.mkdir();
				file_url = file_url.replaceAll(" ", "%20");
				new DownloadFileFromURL().execute(file_url);
			}

			@Override
			public IBinder onBind(Intent intent)
			{
				return null;
			}

			/**
			 * Compares the app's version_number string resource with the archive's description,
			 * read as a version. The result is -1 when the archive is newer, 1 when it is older,
			 * and 0 when they are equal, when the file is missing, or for dirlist.txt.
			 */
			public int compare(String apkname)
			{
				String APKFilePath=apk_download_path+"/"+apkname;
				int cmp=0;
				File f1 = new File(APKFilePath);
				 if (f1.exists())
				 {
					 if(!apkname.matches("dirlist.txt"))
					    {
						 try
						    {
						    	PackageManager pm = getPackageManager();
						        PackageInfo pi = pm.getPackageArchiveInfo(APKFilePath, 0);
						        // Pointing the source dirs at the archive lets loadLabel and
						        // loadDescription read its resources.
						        pi.applicationInfo.sourceDir       = APKFilePath;
						        pi.applicationInfo.publicSourceDir = APKFilePath;
						    	String s = (String) pi.applicationInfo.loadLabel(pm);
						    	String apk_sdk_version = (String) pi.applicationInfo.loadDescription(pm);

						        getPackageManager().getPackageInfo(this.getPackageName(), 0);
						        String CurrentVersion = this.getResources().getString(R.string.version_number);
						        cmp=compareVersionNames(CurrentVersion,apk_sdk_version);
						        if(cmp==-1)
						        {
						        	s="Latest Apk Version == " + apk_sdk_version;
						        }
						        else if(cmp==1)
						        {
						        	s="Latest Apk Version == " + CurrentVersion;
						        }
						    }
						    catch (PackageManager.NameNotFoundException e)
						    {
						        Log.e("TAG", "Package name not found", e);
						    }
					    }
				}
			        return cmp;
			}
			/**
			 * Hands an existing downloaded file to the system package installer.
			 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
			 * context.
			 */
			public void install(String apkname) throws IOException, InterruptedException
			{
				String filename = apk_download_path+"/"+apkname;
			  File file = new File(filename);

			  if(file.exists())
			  {
				  Intent intent = new Intent(Intent.ACTION_VIEW);
				  intent.setDataAndType(Uri.fromFile(new File(apk_download_path+"/"+apkname)), "application/vnd.android.package-archive").setAction(Intent.ACTION_INSTALL_PACKAGE);
				  intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME,getApplicationInfo().packageName);
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  this.startActivity(intent);

			  }
			}


			/**
			 * Compares numeric dot-separated parts from left to right up to the shorter length,
			 * and the first differing part decides. For example, "1.2.3" against "1.10" gives -1
			 * because 2 < 10. "1.2" against "1.2.5" gives 0 because extra parts are ignored. A
			 * non-numeric part throws NumberFormatException.
			 */
			public int compareVersionNames(String oldVersionName, String newVersionName)
			{
			    int res = 0;
			    String[] oldNumbers = oldVersionName.split("\\.");
			    String[] newNumbers = newVersionName.split("\\.");

			    // To avoid IndexOutOfBounds
			    int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

			    for (int i = 0; i < maxIndex; i ++)
			    {
			        int oldVersionPart = Integer.valueOf(oldNumbers[i]);
			        int newVersionPart = Integer.valueOf(newNumbers[i]);
			        if (oldVersionPart < newVersionPart)
			        {
			            res = -1;
			            break;
			        }
			        else if(oldVersionPart > newVersionPart)
			        {
			            res = 1;
			            break;
			        }
			    }

			    return res;
			}
			/**
			 * Each whitespace-separated pair of link and size becomes one entry; for example,
			 * "a.apk 1024" maps a.apk to 1024. A repeated link keeps its last size in map but
			 * appears twice in arrayLinkList. An unpaired final token throws
			 * NoSuchElementException. A missing file leaves both collections empty.
			 */
			public void TXT_Reading(String apk_Path) throws IOException
			{
				try
				{
					arrayLinkList.clear();
					map.clear();
					FileInputStream fstream = new FileInputStream(apk_Path);
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
					String strLine = br.readLine();
				    while (strLine != null)
				    {
				    	StringTokenizer st = new StringTokenizer(strLine);
				    	while(st.hasMoreElements())
				    	{
				    		String link=st.nextElement().toString().replaceAll(" ", "%20");
				    		long size =  Long.parseLong(st.nextElement().toString());
				    		map.put(link, size);
				    		arrayLinkList.add(link);
				    	}
				    	strLine = br.readLine();
					}
				    br.close();
				    fstream.close();
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}

			 public void callInten(Bundle bundle)
			 {

					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  	callIntent.setClass(this, InstallDownloadedAppPopUP.class);
				    startActivity(callIntent);
			 }
			 /**
			  * Created during field initialisation on the service's main thread, so messages sent
			  * from doInBackground are handled there.
			  */
			 Handler handler = new Handler()
			 {
			  @Override
			  public void handleMessage(Message msg)
			  {
				  registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));

				  Bundle bundle = msg.getData();
				  Intent intent = new Intent(BROADCAST_ACTION);
				  intent.putExtras(bundle);
				  sendBroadcast(intent);
				  super.handleMessage(msg);
				  }
			  };
			  /**
			   * Forwards the broadcast extras, including FILE_NAME, to InstallDownloadedAppPopUP
			   * as a new task.
			   */
			  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			  {
				    @Override
				    public void onReceive(Context context, Intent intent)
				    {
				    	Bundle bundle = intent.getExtras();
				      	Intent mintent=new Intent(context,InstallDownloadedAppPopUP.class);
				      	mintent.putExtras(bundle);
				      	mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				      	mintent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				      	getApplicationContext().startActivity(mintent);
				    }
			  };

			/**
			 * One task per URL. The list task and every entry task share the outer fields.
			 */
			class DownloadFileFromURL extends AsyncTask<String,String, String>
			{
				// Opens the main screen after a delay
				Handler handlernew = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						synchronized (this)
						{
							try
							{
								// wait(10000) holds the thread handling this message for up to ten
								// seconds before the main activity opens.
								wait(10000);
								Intent intent = new Intent(getApplicationContext(), EScanAntivirusMainActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						super.handleMessage(msg);
					}
				};

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... f_url)
				{
					try
					{
						long Server_file_Size;
						// The local file name is everything after the last '/' of the URL.
						String fileName = f_url[0].substring( f_url[0].lastIndexOf('/')+1, f_url[0].length() );
						URL url = null;
						// The list file's size comes from Content-Length, which is -1 when
						// unknown. Other entries take their size from map, so they must come from
						// TXT_Reading; an absent link unboxes null and lands in the outer catch.
						if(fileName.endsWith(".txt"))
						{
							 url = new URL(f_url[0]);
							 isRunning=true;
							 URLConnection conection = url.openConnection();
							 Log.v("tag","tag");
							 conection.connect();
							 Log.v("tag","tag");
							 // getting file length
							 Server_file_Size = conection.getContentLength();

						}
						else
						{
						  Server_file_Size=map.get(f_url[0]);
						}

						File localFile = new File(apk_download_path+"/"+fileName);
					    long Sdcard_file_Size = 	localFile.length();
					    // Equal sizes count as already downloaded. Only emsSuit apks are then
					    // checked, and a version that differs from the app's sends the install
					    // message.
					    if (Server_file_Size==Sdcard_file_Size)
					    {
					    	if(fileName.endsWith(".apk"))
					    	{
						    	 if(fileName.contains("emsSuit"))
						    	 {
						    		 if(compare(fileName)==0)
									    {
						    			 return null;

									    }
									    else
									    {

									     	Bundle bundle =new Bundle();
									    	bundle.putString(FILE_NAME, fileName);
									       Message msg =new Message();
									      msg.setData(bundle);
									    	handler.sendMessage(msg);
									     	return null;
									    }
								}

							 }
						}
						else
						{
							  if(fileName.endsWith(".apk"))
						    	{
								   // Apk entries open their own connection, while the list file
								   // reuses the url set above.
								   url = new URL(f_url[0]);
								    isRunning=true;
									URLConnection conection = url.openConnection();
									conection.connect();
						      	}

						      	  // download the file
						      	  InputStream input = new BufferedInputStream(url.openStream(), 8192);

						      	  // Output stream
						      	  OutputStream output = new FileOutputStream(apk_download_path+"/"+fileName);

						      	  byte data[] = new byte[1024];

						      	  long total = 0;


						      	  int count;
						      	  while ((count = input.read(data)) != -1)
						      	  {
						      	      total += count;

						      	      // writing data to file
						      	      output.write(data, 0, count);
						      	  }
						      	  output.flush();
						      	  // closing streams
						      	  output.close();
						      	  input.close();

						      	// After a fresh download, emsSuit apks are offered only when
						      	// compare reports a different version; any other apk is always
						      	// offered.
						      	if(fileName.endsWith(".apk"))
						      	{
							    	 if(fileName.contains("emsSuit"))
							    	 {

							    		 if(compare(fileName)==0)
										    {
							    			 	return null;
										    }
										    else
										    {
										     	Bundle bundle =new Bundle();
										    	bundle.putString(FILE_NAME, fileName);
										       Message msg =new Message();
										      msg.setData(bundle);
										    	handler.sendMessage(msg);
										     	return null;
										    }
									}
							    	 else
							    	 {
							    		 Bundle bundle =new Bundle();
									    	 bundle.putString(FILE_NAME, fileName);
									       Message msg =new Message();
									      msg.setData(bundle);
									    	 handler.sendMessage(msg);

									    	 return null;
							    	 }
						      	}
						    }
						}
						catch (Exception e)
						{
							// Any failure is logged and the task returns null, so onPostExecute
							// still runs.
							Log.e("Error: ", String.valueOf(e.getMessage()));
							isRunning=false;
						}
						return null;
					}

				@Override
				protected void onProgressUpdate(String... progress)
				{

				}

				/**
				 * Reads the downloaded list and starts a download for each remaining entry
				 * **/
				@Override
				protected void onPostExecute(String file_url)
				{
					 {
						 try
						 {
							TXT_Reading(apk_download_path+"/dirlist.txt");
							Log.v("Ta","t");
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

					}
					// count1 outlives each task, so every rerun launches only entries beyond those
					// already started. For example, with a three-entry list the first run starts
					// entries 0 to 2 and leaves count1 at 3, so later runs start none.
					while(arrayLinkList.size()>count1)
				 	{
				 		new DownloadFileFromURL().execute(arrayLinkList.get(count1));
				 		count1++;
				 	}
				}
			 }

}
