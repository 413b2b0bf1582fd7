/*
 * Runs an antivirus database update on a background thread. It fetches a version list and compares
 * it entry by entry with the locally saved list. It downloads the changed files as gzip archives
 * into a staging folder, then decompresses, verifies and installs them into the update folder. run
 * fills the shared map of "name|MD5" keys and hands it to DownloadFiles, which calls
 * moveFileFromTemp, unGunzipFile and copyNewToOLd in that order, and only after at least one
 * download. Progress, status and errors reach the UI as Bundles sent through the Handler, and the
 * preference "is_not_aborted", cleared by stopUpdate, is polled to cancel.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syviNia.updater.DebuggingLogInterface;
import com.syviNia.updater.Updater;
import com.syviNia.updater.UpdaterProgressInterface;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

/**
 * Single-use worker: run performs the whole update once and the thread then ends. It also serves
 * as its own progress and log callback through downloadingFile and addLog.
 */
public class UpdaterThreadForIRAN extends Thread implements UpdaterProgressInterface, DebuggingLogInterface
{
	final String Tag = "AV Updater";
	/**
	 * Every progress, status and error Bundle is delivered here; setHandler may replace it, and
	 * later messages then go to the new target.
	 */
	private Handler handler = null;
	/**
	 * Staging folder for downloaded .gzip files; it mirrors each entry's parent directories and is
	 * deleted after a successful install.
	 */
	private String tempPath = null;
	/**
	 * Destination folder that moveFileFromTemp installs the decompressed files into.
	 */
	private String updatePath = null;
	private Updater updater = null;
	private Context context;
	private String updateURL = null;
	
	/**
	 * Files still to download, keyed "name|MD5" with the size in bytes as a decimal string. The
	 * same name with two different hashes gives two keys; DownloadFiles removes an entry once its
	 * bytes are written.
	 */
	HashMap<String, String> map = new HashMap<String, String>();
	
	/**
	 * path is the install folder, temp the staging folder; URL is written to the log by run.
	 */
	public UpdaterThreadForIRAN(final Handler uihandler,  String path, String URL, String temp, Context context )
	{
		handler = uihandler;
		updatePath = path;
		updateURL = URL;
		tempPath = temp;
		this.context = context;
	}
	
	/**
	 * Callback from DebuggingLogInterface; every log line of the update goes through this to the
	 * update log file.
	 */
	public void addLog(String logstring) 
	{
		WriteLogToFile.write_update_log(logstring, context);
	}
	
	/**
	 * Reports overall progress, because DownloadFiles passes byte counts summed over the whole
	 * update rather than per file. Before each report it waits about 100 ms on this object's
	 * monitor, so every chunk read in DownloadFiles is slowed by roughly that much.
	 */
	public void downloadingFile(String filename, int bytesdownloaded, int bytestotal)
	{
		synchronized(this)
		{
			try 
			{
				wait(100);
				// Multiplying by 100L does the arithmetic in long so large byte counts cannot
				// overflow int; e.g. 5120 of 20480 bytes gives 512000 / 20480 = 25 percent, and
				// the kB fields become 5 and 20 by integer division.
				int percentage = (int) (bytesdownloaded * 100L / bytestotal);
				Message mymessage = new Message();
				Bundle resbundle = new Bundle();
				resbundle.putString("message", filename);
				resbundle.putInt("percentage", percentage);
				resbundle.putInt("bytesDownloaded", (bytesdownloaded / 1024));
				resbundle.putInt("totalBytes", (bytestotal / 1024));
				mymessage.obj = resbundle;
				// Progress Bundles carry no "status" key, unlike those built by sendErrorMessage
				// and sendStatusMessage.
				handler.sendMessage(mymessage);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				addLog("Exception");
			} 
		}
	}
	
	/**
	 * Maps an updater error code to a localized message and logs a short English reason. Any code
	 * not listed, such as the -10 used for generic failures in run and DownloadFiles, falls to the
	 * unknown-error text.
	 */
	private String getErrorString(int code)
	{
		WriteLogToFile.write_update_log("UpdaterThread - get error code", context);
		String errstring;
		
		switch (code)
		{
			case -1:
				WriteLogToFile.write_update_log("invalid url", context);
				errstring = context.getString(R.string.update_terminated_due_to_invalid_url_please_try_again_);
				break;

			case -2:
				WriteLogToFile.write_update_log("invalid credentials format", context);
				errstring = context.getString(R.string.update_terminated_due_to_invalid_credentials_format_please_try_again_);
				break;

			case -4:
				WriteLogToFile.write_update_log("invalid file path ", context);
				errstring = context.getString(R.string.update_terminated_due_to_invalid_file_path_please_try_again_);
				break;

			case -3:
				WriteLogToFile.write_update_log("missing parameters ", context);
				errstring = context.getString(R.string.update_terminated_due_to_missing_parameters_please_try_again_);
				break;

			case -6:
				WriteLogToFile.write_update_log("terminated by user", context);
				errstring = context.getString(R.string.update_terminated_by_user_);
				break;

			case -5:
				WriteLogToFile.write_update_log("invalid file checksum check the network connectivity", context);
				errstring = context.getString(R.string.update_terminated_due_to_invalid_file_checksum_kindly_check_the_network_connectivity_and_try_again_);
				break;

			case -7:
				WriteLogToFile.write_update_log("invalid database path", context);
				errstring = context.getString(R.string.update_terminated_due_to_invalid_database_path_please_try_again_);
				break;

			case -8:
				WriteLogToFile.write_update_log("http i_o server connectivity error", context);
				errstring = context.getString(R.string.update_terminated_due_to_http_i_o_server_connectivity_error_please_try_again_);
				break;
				
			case -9:
				WriteLogToFile.write_update_log("necessary modules missing", context);
				errstring = context.getString(R.string.update_terminated_due_to_necessary_modules_missing_please_try_again_);
				break;
	
			default:
				WriteLogToFile.write_update_log("unknown error", context);
				errstring = context.getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
				break;
		}

		return errstring;
	}

	
	@SuppressWarnings("null")
	@Override
	public void run() 
	{
		// Attaches a message queue to this worker thread; Looper.prepare throws if called twice on
		// one thread, which cannot happen because run executes once per Thread.
		Looper.prepare();
		
		String versionDatNewInfo="";
		String versionDatOldInfo="";
		String[][] versionDatNewInfoArray = null;
		String[][] versionDatOldInfoArray = null;
		try
		{
			addLog("Update Path"+updateURL);

			// Blocks for at most 10 seconds waiting for the version list; a timeout ends in the
			// TimeoutException branch and reports a connectivity error.
			String msg = new GeneralFunctions(context).execute("http://update.vendor.example/av32bit-arm/versions.dat").get(10000, TimeUnit.MILLISECONDS);
			
			// A null reply, or one without any "+", counts as a server failure, and nothing is
			// downloaded.
			if (msg != null && msg.contains("+"))
			{
				addLog("Responce is Correct");
				WriteLogToFile.write_update_log_details(msg,context,0);
				// Overwrites the saved new list (append is false), so copyNewToOLd can later make
				// it the baseline.
				FileWriter fstream = new FileWriter(commonGlobalVariables.getNewDatabasePath(context)+ "/versions.dat" , false);
		        BufferedWriter out = new BufferedWriter(fstream);
				out.write(msg);
				out.close();
				
			    File version_dat_new = new File(commonGlobalVariables.getNewDatabasePath(context)+ "/versions.dat");
			    if(version_dat_new.exists())
				{
			        FileReader FileReader_version_dat_new = new FileReader(version_dat_new);
			        BufferedReader br = new BufferedReader(FileReader_version_dat_new);
			        String temp = br.readLine();
			        // Re-joins the lines with "\n" so they can be split again below; e.g. lines
			        // "a" and "b" become "a\nb".
			        int lineCount=0;
				    while (temp!=null) 
				    {
				    	if(lineCount!=0)
				    	{
				    		temp= "\n"+temp;
				    	}
				    	versionDatNewInfo = versionDatNewInfo + temp;
				        temp = br.readLine();
				        lineCount++;
				    }
				    // each line holds four space-separated fields: flag, MD5, file name, size
				    versionDatNewInfoArray = new String[versionDatNewInfo.split("\\n").length][4];
				    String[] line = versionDatNewInfo.split("\\n");
				    for(int i=0;i<line.length;i++)
				    {
				    	// Every line needs at least four space-separated fields; a shorter line
				    	// throws ArrayIndexOutOfBoundsException, which none of the catches below
				    	// handle.
				    	String[] versionDat_new_Fileds = line[i].split("\\ ");
				    	versionDatNewInfoArray[i][0]= versionDat_new_Fileds[0];
				    	versionDatNewInfoArray[i][1]= versionDat_new_Fileds[1];
				    	versionDatNewInfoArray[i][2]= versionDat_new_Fileds[2];
				    	versionDatNewInfoArray[i][3]= versionDat_new_Fileds[3];
					}
				}
			    
			    	// The previous list, if present, is parsed the same way; when it is absent
			    	// versionDatOldInfoArray stays null and the else branch queues every new row.
			    	String databasePath = commonGlobalVariables.getOldDatabasePath(context);
			    	File version_dat_old = new File(databasePath+ "/versions.dat");
			    	if(version_dat_old.exists())
					{
				        FileReader FileReader_version_dat_old = new FileReader(version_dat_old);
				        BufferedReader br = new BufferedReader(FileReader_version_dat_old);
				        String temp = br.readLine();
				        int lineCount=0;
					    while (temp!=null) 
					    {
					    	if(lineCount!=0)
					    	{
					    		temp= "\n"+temp;
					    	}
					    	versionDatOldInfo = versionDatOldInfo + temp;
					        temp = br.readLine();
					        lineCount++;
					    }
					    versionDatOldInfoArray = new String[versionDatOldInfo.split("\\n").length][4];
					    String[] line = versionDatOldInfo.split("\\n");
					    for(int i=0;i<line.length;i++)
					    {
					    	String[] versionDat_old_Fileds = line[i].split("\\ ");
					    	versionDatOldInfoArray[i][0]= versionDat_old_Fileds[0];
					    	versionDatOldInfoArray[i][1]= versionDat_old_Fileds[1];
					    	versionDatOldInfoArray[i][2]= versionDat_old_Fileds[2];
					    	versionDatOldInfoArray[i][3]= versionDat_old_Fileds[3];
						}
					 }
			    
			    if(versionDatOldInfoArray!=null)
			    {
			    	// Rows are matched by position, so both lists must name the files in the same
			    	// order; only the first min(new, old) rows are compared.
			    	int maxIndex = Math.min(versionDatNewInfoArray.length, versionDatOldInfoArray.length);
			    	for(int i =0; i<maxIndex; i++)
			    	{
			    		// A row qualifies when its flag is "+" or "0", except flag "0" rows whose
			    		// name contains the excluded library name. It is queued only if its MD5
			    		// differs from the old row at the same index; e.g. new "+ abcd…
			    		// Plugins/x.so 2048" against old "+ 1234… Plugins/x.so 2000" queues key
			    		// "Plugins/x.so|abcd…" with value "2048".
			    		if( (versionDatNewInfoArray[i][0].equals("+") || versionDatNewInfoArray[i][0].equals("0")) && !(versionDatNewInfoArray[i][0].equals("0") && versionDatNewInfoArray[i][2].contains("bdcore.so") ))
			    		{
			    			if(!versionDatNewInfoArray[i][1].equals(versionDatOldInfoArray[i][1]))	
				    		{
			    				map.put(versionDatNewInfoArray[i][2]+"|"+versionDatNewInfoArray[i][1],versionDatNewInfoArray[i][3]);
				    		}
			    		}
					}
			    	// Rows past the end of the old list have no counterpart to compare with, so
			    	// they are queued when their flag qualifies.
			    	if(maxIndex<versionDatNewInfoArray.length)
			    	{
			    		for(int j=maxIndex; j<(versionDatNewInfoArray.length); j++)
			    		{
			    			if( (versionDatNewInfoArray[j][0].equals("+") || versionDatNewInfoArray[j][0].equals("0")) && !(versionDatNewInfoArray[j][0].equals("0") && versionDatNewInfoArray[j][2].contains("bdcore.so") ))	
				    		{
			    				map.put(versionDatNewInfoArray[j][2]+"|"+versionDatNewInfoArray[j][1],versionDatNewInfoArray[j][3]);
				    		}
			    		}
			    	}
			    	// This loop covers the same rows again without the flag test. As a result,
			    	// every new row beyond the old list's length is queued whatever its flag, and
			    	// re-putting an existing key just stores the same size.
			    	int Index = Math.max(versionDatNewInfoArray.length, versionDatOldInfoArray.length);
			    	for(int i =maxIndex; i<Index && i<versionDatNewInfoArray.length; i++)
			    	{
			    		map.put(versionDatNewInfoArray[i][2]+"|"+versionDatNewInfoArray[i][1],versionDatNewInfoArray[i][3]);
			    	}
			    }
			    else 
			    {
			    	// With no previous list every row is queued regardless of its flag.
			    	int maxIndex = versionDatNewInfoArray.length;
			    	for(int i =0; i<maxIndex; i++)
			    	{
			    		map.put(versionDatNewInfoArray[i][2]+"|"+versionDatNewInfoArray[i][1],versionDatNewInfoArray[i][3]);
					}
				}
			    
			    DownloadFiles(map);
			}
			else
			{
				// Every error in this class is sent with code -6; only the message text differs.
				sendErrorMessage(getErrorString(-8), -6);
			}   
					
		}
		catch (MalformedURLException e)
		{
			// -10 is not a listed code, so these branches report the unknown-error message.
			sendErrorMessage(getErrorString(-10), -6);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			sendErrorMessage(getErrorString(-10), -6);
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			sendErrorMessage(getErrorString(-10), -6);
			e.printStackTrace();
		}
		catch (ExecutionException e)
		{
			sendErrorMessage(getErrorString(-10), -6);
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			sendErrorMessage(getErrorString(-8), -6);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Downloads every queued entry and then installs them. It first sums all sizes so that
	 * progress is reported against the whole update.
	 */
	public void DownloadFiles(HashMap<String, String> tempmap)
	{
		boolean Is_any_file_downloaded=false;
		int totalDownloadSize=0;
		int totalUpdateSize=0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Iterator<Map.Entry<String, String>> itr = tempmap.entrySet().iterator();
		
		while(itr.hasNext())
		{
	        Map.Entry<String, String> pairs = itr.next();
	        // Sizes must be decimal integers; this sum runs outside the try, so a non-numeric size
	        // propagates out of the method.
	        totalUpdateSize+=Integer.parseInt(pairs.getValue().toString());
		}
		
		addLog("----------------------------------------------");
		addLog("Total update size("+totalUpdateSize+")");
		// Creates the staging Plugins folder; each entry is stored under its own parent path
		// inside tempPath.
		new File(tempPath+"/Plugins").mkdir();
		Iterator<Map.Entry<String, String>> it = tempmap.entrySet().iterator();
		
		try
		{
			// The preference defaults to true when absent; stopUpdate sets it false, which ends
			// the loop before the next file.
			while (it.hasNext() && prefs.getBoolean("is_not_aborted", true))
			{
		        Map.Entry<String, String> pairs = it.next();
		        String fileName_MD5 = pairs.getKey().toString();
		        String value = pairs.getValue().toString();
		        String[] fileName_MD5_Array = fileName_MD5.split("\\|");
			    String fileName=fileName_MD5_Array[0];
			    String MD5=fileName_MD5_Array[1];
			    
			    String originalFilePath = fileName;
			    File originalfile = new File(originalFilePath);
			    
			    // Derives the remote and local names from the key; e.g. "Plugins/x.so|abcd12…"
			    // gives fileName "x.so", download name "x.so.abcd12….gzip" and target
			    // tempPath/Plugins/x.so.abcd12….gzip. MD5 must have at least four characters, or
			    // substring(0, 4) throws.
			    fileName=fileName.replace("Plugins/", "");
			    char[] firstFourCharacters=MD5.substring(0, 4).toCharArray();
			    String File_Extention=".".concat(MD5).concat(".gzip");
			    String FileNameToDownlod=fileName.concat(File_Extention);
			    File downloadTarget = new File(tempPath+"/"+originalfile.getParent()+"/"+FileNameToDownlod);
			    // An entry whose canonical target would leave tempPath, for example through ".."
			    // segments, is logged and not downloaded.
			    if(!isInsideDirectory(new File(tempPath+"/"), downloadTarget))
			    {
			    	addLog("Skipping file outside update folder "+originalFilePath);
			    	continue;
			    }
			    new File(tempPath+"/"+originalfile.getParent()).mkdir();
			    
			    // the repository nests each file under one directory per leading MD5 character
			    String FullDownloadPath = "https://update.vendor.example/v2/repository/" + firstFourCharacters[0] +"/"+firstFourCharacters[1] +"/"+firstFourCharacters[2] +"/"+firstFourCharacters[3] +"/"+FileNameToDownlod;		    
			    int fileSize = Integer.parseInt(pairs.getValue().toString());
			    WriteLogToFile.write_update_log_details("file For Download " + FullDownloadPath, context, 0);
	
			    URL url=new URL(FullDownloadPath); 
				URLConnection conection=url.openConnection();
				// Connect and read each give up after 10 seconds; a timeout surfaces as an
				// IOException and ends the whole download with the connectivity error.
				conection.setConnectTimeout(10*1000);
				conection.setReadTimeout(10*1000);
				conection.connect();
				
				int FileSize;
				// The size from the version list is used first; the server's Content-Length is
				// used only when that size is not a number, and it is -1 when unknown.
				try{
				      FileSize = Integer.parseInt(value);
				}catch(Exception e){
				      FileSize = conection.getContentLength();
				      e.printStackTrace();
				}
				// A size of zero or less skips the download, and the entry stays in the map.
				if(FileSize>0)
				{
					addLog("Downloading file "+FileNameToDownlod+"-Size("+fileSize+")");
			    	InputStream InStream = new BufferedInputStream(conection.getInputStream(), 8192);		    	
				    FileOutputStream file=new FileOutputStream(downloadTarget);
				    byte data[]=new byte[1024*10];
				    int count;
				    // Stops at end of stream or as soon as an abort is seen, even mid-file, which
				    // leaves a partial file in staging.
				    while ((count=InStream.read(data))>0 && prefs.getBoolean("is_not_aborted", true)){
				    	totalDownloadSize+=count;
				    	downloadingFile(fileName, totalDownloadSize, totalUpdateSize);
				        file.write(data,0,count);
				    }
				    // The file counts as downloaded and leaves the queue even if its loop ended
				    // because of an abort.
				    Is_any_file_downloaded=true;
				    file.close();
				    it.remove();
				}
			    
			}
			// Installs only when something was downloaded and no abort was requested: decompress
			// into updatePath, save the new list as the old one, then delete staging. An
			// IOException from the install skips copyNewToOLd, so the next run compares against
			// the previous list again.
			if(Is_any_file_downloaded && prefs.getBoolean("is_not_aborted", true))
			{
				File dir1 = new File(tempPath);
				File dir2 = new File(updatePath);

				moveFileFromTemp(dir1, dir2);
				copyNewToOLd();
				WriteLogToFile.deletefile(dir1);
				addLog( "Update finished" );
				sendStatusMessage(context.getString(R.string.the_update_has_been_finished_));
			}
			else if(!Is_any_file_downloaded && prefs.getBoolean("is_not_aborted", true))
			{
				// Reached when nothing qualified for download, for example an empty queue or only
				// non-positive sizes, and no abort was requested.
				addLog("The database is already up-to-date");
				sendStatusMessage(context.getString(R.string.the_database_is_already_up_to_date_));
			}
			else if(Is_any_file_downloaded && !prefs.getBoolean("is_not_aborted", true))
			{
				// An abort before any file finished sends no message at all.
				sendErrorMessage(getErrorString(-6), -6);
			}
			// Runs after every branch above that did not throw, so the new database path is stored
			// even after an abort.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("databasePath", commonGlobalVariables.getNewDatabasePath(context));
			editor.commit();
			
		}
		
		catch (MalformedURLException e) 
		{	
			sendErrorMessage(getErrorString(-1), -6);
		    e.printStackTrace();
		} 
		catch (IOException e) {
			// Connection and stream failures end here as the connectivity error, and so do failed
			// installs rethrown by unGunzipFile.
			sendErrorMessage(getErrorString(-8), -6);
		    e.printStackTrace();
		}
		catch (Exception e) 
		{
			sendErrorMessage(getErrorString(-10), -6);
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links; appending the separator to
	 * the base stops a sibling such as "/tmp2" from matching the base "/tmp".
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * Walks the staging tree, mirroring directories under targetLocation and installing each file
	 * through unGunzipFile. RuntimeExceptions are only printed, so a malformed name skips just
	 * that file, while IOExceptions reach DownloadFiles.
	 */
	public void moveFileFromTemp(File sourceLocation , File targetLocation) throws IOException 
	{
	    if (sourceLocation.isDirectory()) {
	    	try
	    	{
	    		if (!targetLocation.exists() && !targetLocation.mkdirs()) {
	    	        addLog("Cannot create dir");
	                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
	            }
	            
	            // list() returns null for an unreadable directory; the resulting
	            // NullPointerException is swallowed by the catch below.
	            String[] children = sourceLocation.list();
	            for (int i=0; i<children.length; i++) 
	            {
	                moveFileFromTemp(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
	            }
	    	}
	    	catch(RuntimeException e)
	    	{
	    		e.printStackTrace();
	    	}
	        
	        
	    } else 
	    {
	    	try
	    	{
	    		File directory = targetLocation.getParentFile();
	            if (directory != null && !directory.exists() && !directory.mkdirs()) {
	            	addLog("Cannot create dir");
	                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
	            }
	            try
	            {
	            	// The installed name must contain exactly one dot: "x.so.abcd12….gzip" splits
	            	// into x, so, abcd12… and gzip, giving "x.so" and MD5 "abcd12…". With more
	            	// dots the third field is no longer the MD5 that checkMD5 receives.
	            	String[] FileNameArray = targetLocation.getName().split("\\.");
		            String finalFileName = FileNameArray[0]+"."+FileNameArray[1];		            
		            unGunzipFile(sourceLocation.getAbsolutePath(), targetLocation.getParent()+"/"+finalFileName, FileNameArray[2]);
		            
	            }
	            catch(RuntimeException e)
	            {
	            	e.printStackTrace();
	            }
	    	}
	    	catch(RuntimeException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Decompresses into a temporary file beside the target and replaces the target only after
	 * verification. Creating that file in the same folder keeps renameTo within one filesystem.
	 */
	public void unGunzipFile(String compressedFile, String decompressedFile, String MD5) throws IOException {
	    byte[] buffer = new byte[1024];
	    File target = new File(decompressedFile);
	    File staging = null;
	    try 
	    {
	    	WriteLogToFile.write_update_log_details("GzipFile "+compressedFile, context, 0);
	    	staging = File.createTempFile("gzip", null, target.getParentFile());
	        FileInputStream fileIn = new FileInputStream(compressedFile);
	        FileOutputStream fileOutputStream = new FileOutputStream(staging);
	        int bytes_read;
	        try
	        {
	        	GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
	        while ((bytes_read = gZIPInputStream.read(buffer)) > 0) 
	        {
	            fileOutputStream.write(buffer, 0, bytes_read);
	        }
	        gZIPInputStream.close();
	        }
	        finally
	        {
	        	// Both streams are closed even when decompression fails partway.
	        	fileIn.close();
	        	fileOutputStream.close();
	        }
	        // the file replaces the installed one only when it matches the MD5 of versions.dat
	        if (!UpdaterThreadForNormal.checkMD5(MD5, staging, context) || (target.exists() && !target.delete()) || !staging.renameTo(target))
	        {
	        	// The conditions are evaluated in order: the installed file is deleted only after
	        	// checkMD5 returns true, and the rename happens only after that delete succeeds.
	        	throw new IOException("File not installed: " + decompressedFile);
	        }
	        addLog("The file was decompressed successfully!");
	        File file = new File(compressedFile);
	        WriteLogToFile.deletefile(file);
	        
	    } catch (IOException ex) 
	    {
	        // On failure both the staging copy and the downloaded .gzip are removed before
	        // rethrowing, so the next attempt starts from a fresh download.
	        ex.printStackTrace();
	        if (staging != null)
	        {
	        	staging.delete();
	        }
	        WriteLogToFile.deletefile(new File(compressedFile));
	        throw ex;
	    }
	}
	
	/**
	 * Makes the freshly installed list the baseline for the next comparison in run. The old
	 * database folder is passed to deletefile and recreated before the copy, and copy errors are
	 * only printed.
	 */
	public void copyNewToOLd()
	{
		File sourceFile = new File(commonGlobalVariables.getNewDatabasePath(context)+ "/versions.dat");
	    File destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context));
	    if(destinationFile.exists())
		{
	    	WriteLogToFile.deletefile(destinationFile);
	    	destinationFile.mkdir();
	    	destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context)+ "/versions.dat");
		}
	    else
	    {
	    	destinationFile.mkdir();
	    	destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context)+ "/versions.dat");
	    }	     
	    try {
	       InputStream in = new FileInputStream(sourceFile);
	       OutputStream out = new FileOutputStream(destinationFile);
	       byte[] buf = new byte[1024];
	       int len;
	       while ((len = in.read(buf)) > 0)
	       {
	           out.write(buf, 0, len);
	       }
	       in.close();
	       out.close();
	   
	    }catch (FileNotFoundException ex) {
	        ex.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Recursive copy that keeps names and bytes unchanged, unlike moveFileFromTemp, which
	 * decompresses and renames.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
	    if (sourceLocation.isDirectory()) {
	    	
	        if (!targetLocation.exists() && !targetLocation.mkdirs()) {
	        	addLog("Cannot create dir " + targetLocation.getAbsolutePath());
	            throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
	        }
	        
	        String[] children = sourceLocation.list();
	        for (int i=0; i<children.length; i++) {
	            copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
	        }
	    } else {
	        
	        // make sure the parent directory of the target exists
	        File directory = targetLocation.getParentFile();
	        if (directory != null && !directory.exists() && !directory.mkdirs()) {
	        	addLog("Cannot create dir " + directory.getAbsolutePath());
	            throw new IOException("Cannot create dir " + directory.getAbsolutePath());
	        }

	        InputStream in = new FileInputStream(sourceLocation);
	       OutputStream out = new FileOutputStream(targetLocation);

	        // Copy the bits from input stream to output stream
	        byte[] buf = new byte[1024];
	        int len;
	       while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	    }
	}
	
	/**
	 * Builds an error Bundle with status "error", the message when non-null, and the caller's
	 * code.
	 */
	private void sendErrorMessage(String message, int code)
	{
		Message mymessage = new Message();
		Bundle resbundle = new Bundle();
		resbundle.putString("status", "error");
		
		if (message != null)
		{
			resbundle.putString("message", message);
		}
		
		resbundle.putInt("code", code);
		mymessage.obj = resbundle;
		handler.sendMessage(mymessage);
	}
	
	/**
	 * Builds a status Bundle with status "update" and no code, used for the finished and
	 * up-to-date outcomes.
	 */
	private void sendStatusMessage(String message)
	{
		WriteLogToFile.write_update_log_details("UpdaterThread - send status msg", context, 0);
		Message mymessage = new Message();
		Bundle resbundle = new Bundle();
		resbundle.putString("status", "update");
		
		if (message != null)
		{
			resbundle.putString("message", message);
		}
		
		mymessage.obj = resbundle;
		handler.sendMessage(mymessage);
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Cancels cooperatively: the preference is saved with commit before the method goes on, so
	 * DownloadFiles sees it at its next check between chunks or files.
	 */
	public void stopUpdate()
	{
		WriteLogToFile.write_update_log("UpdaterThread - stop update", context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("is_not_aborted", false);
		edit.commit();
		
		// Shares the monitor used by downloadingFile; wait releases it while sleeping, so this
		// block is not held up for the whole 100 ms.
		synchronized(this)
		{
			if (updater != null)
				updater.stop();
		}
		
	
	}
}
