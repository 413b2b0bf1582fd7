/*
 * Runs an antivirus database update on its own thread. It fetches a version id and a version
 * listing from the update server and compares the new listing row by row with the listing saved by
 * the last update. Each changed file is downloaded as gzip into a temp folder, then decompressed,
 * MD5-checked and installed into the update folder. Progress, status and errors go to a UI Handler
 * as Bundle messages. Cancelling works through an "is_not_aborted" shared preference: stopUpdate
 * clears it and the download loops poll it. The map field carries the files to fetch from run into
 * DownloadFiles.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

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
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdaterThreadForNormal extends Thread implements UpdaterProgressInterface, DebuggingLogInterface{
    /**
     * Receives every progress, status and error Bundle. It stays null unless the five-argument
     * constructor or setHandler supplies it, and every send dereferences it.
     */
    private Handler handler = null;
    /**
     * Staging root for downloaded gzip files. After a successful install the whole folder is
     * handed to WriteLogToFile.deletefile.
     */
    private String tempPath = null;
    /**
     * Root that moveFileFromTemp mirrors the temp tree into, writing decompressed files there.
     */
    private String updatePath = null;
    private Updater updater = null;
    /**
     * Files to download, filled by run. The key is the listing's path field and checksum field
     * joined by "|", and the value is the size field as text. Entries are removed in DownloadFiles
     * as their downloads complete.
     */
    HashMap<String, String> map;
    final String Tag="eScan Updater";
    /**
     * Only logged by run; the fetches themselves are built from UpdateService.updateURLforNORMAL.
     */
    private String updateURL=null;
    private Context context;

    /**
     * Leaves the handler and both paths null, so an instance built this way can call stopUpdate or
     * getVersionId but cannot report from run or DownloadFiles.
     */
    public UpdaterThreadForNormal(Context context){
        map = new HashMap<String, String>();
        this.context=context;
    }
    public UpdaterThreadForNormal(Handler uihandler, String path, String url, String temp, Context context){
        map = new HashMap<String, String>();
        handler = uihandler; updatePath = path; 
        updateURL=url;     tempPath = temp;        
        this.context=context;
    }
    public void addLog(String logstring){
        WriteLogToFile.write_update_log( logstring,context);           
    }
    /**
     * Called after every chunk read in DownloadFiles. It first waits up to 100 ms on this object's
     * monitor, which paces the download, then reports progress across the whole update rather than
     * the current file.
     */
    public void downloadingFile(String filename, int bytesdownloaded, int bytestotal){
        synchronized(this){ 
            try
            {
                this.wait(100);
                // The long cast keeps bytesdownloaded*100 from overflowing int for large updates.
                // For example, 512000 of 2048000 bytes gives 25, and the two KB fields then carry
                // 500 and 2000.
                int percentage = (int)(((long)bytesdownloaded * 100) / (long)bytestotal);
                Message myMessage = new Message();
                Bundle resBundle = new Bundle();
                
                // Progress Bundles carry no "status" key, which is how a receiver can tell them
                // apart from the error and status messages.
                resBundle.putString("message", filename);
                resBundle.putInt("percentage", percentage);
                resBundle.putInt("bytesDownloaded", bytesdownloaded/1024);
                resBundle.putInt("totalBytes", bytestotal/1024);
                
                myMessage.obj = resBundle;
                handler.sendMessage(myMessage);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }      
    }
    /**
     * Maps the negative updater codes -1 to -9 to localized messages and logs a short reason for
     * each. Any other code, including the -10 used by several callers, gets the unknown-error
     * text.
     */
    private String getErrorString(int code){
        String string;
        WriteLogToFile.write_update_log("UpdaterThread - get error code"+ ":" + code,context);
        switch(code){            
            case -6:
                WriteLogToFile.write_update_log("terminated by user",context);
                string = context.getString(R.string.update_terminated_by_user_);
                break;
            case -3:
                WriteLogToFile.write_update_log("missing parameters ",context);
                string = context.getString(R.string.update_terminated_due_to_missing_parameters_please_try_again_);
                break;
            case -1:
                WriteLogToFile.write_update_log("invalid url",context);
                string = context.getString(R.string.update_terminated_due_to_invalid_url_please_try_again_);
                break;
            case -2:
                WriteLogToFile.write_update_log("invalid credentials format",context);
                string = context.getString(R.string.update_terminated_due_to_invalid_credentials_format_please_try_again_);
                break;
            case -4:
                WriteLogToFile.write_update_log("invalid file path ",context);
                string = context.getString(R.string.update_terminated_due_to_invalid_file_path_please_try_again_);
                break;
            case -5:
                WriteLogToFile.write_update_log("invalid file checksum check the network connectivity",context);
                string = context.getString(R.string.update_terminated_due_to_invalid_file_checksum_kindly_check_the_network_connectivity_and_try_again_);
                break;            
            case -8:
                WriteLogToFile.write_update_log("http i_o server connectivity error",context);
                string = context.getString(R.string.update_terminated_due_to_http_i_o_server_connectivity_error_please_try_again_);
                break;
            case -7:
                WriteLogToFile.write_update_log("invalid database path",context);
                string = context.getString(R.string.update_terminated_due_to_invalid_database_path_please_try_again_);
                break;
            case -9:
                WriteLogToFile.write_update_log("necessary modules missing",context);
                string = context.getString(R.string.update_terminated_due_to_necessary_modules_missing_please_try_again_);
                break;
            default:
                WriteLogToFile.write_update_log("unknown error",context);
                string = context.getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
                break;
        }
        return string;
    }
    /**
     * Fetches versions.id and then versions.dat, builds the map of changed files and hands it to
     * DownloadFiles. Every failure is reported through sendErrorMessage with code -6.
     */
    public void run(){
        // Gives this thread a Looper. loop() is never called here, so no messages are processed on
        // this thread.
        Looper.prepare();
        String versionDatNewInfo = "";
        String versionDatOldInfo = ""; 
        String[][] versionDatNewInfoArray = null;
        String[][] versionDatOldInfoArray = null;
        try{
            addLog("Update Path"+updateURL);
            // Waits at most 10 seconds for the result. A timeout lands in the TimeoutException
            // branch and is reported as a server connectivity error (-8).
            String versionId=new GeneralFunctions(context).execute(UpdateService.updateURLforNORMAL+"/versions.id").get(10000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_update_log_details("versionId" + versionId, context, 0);
            // The response is saved only if it contains "id". Otherwise getVersionId reads
            // whatever versions.id was stored before.
            if(versionId!=null && versionId.contains("id")){                
                File createAvdb = new File(commonGlobalVariables.getNewDatabasePath(context));
                if(createAvdb.exists()==false)
                {
                    createAvdb.mkdirs();
                }
                FileWriter fstream = new FileWriter(commonGlobalVariables.getNewDatabasePath(context) + "/" + "versions.id",false);
                     BufferedWriter out = new BufferedWriter(fstream);
                     out.write(versionId);
                     out.close();                
            }            
            
            // Parses the stored versions.id XML. If parsing fails the id becomes "Unknown", and
            // that text goes into the listing URL.
            String NewVersionId = getVersionId(commonGlobalVariables.getNewDatabasePath(context));
            
            // The listing lives under the base URL plus "_" plus the version id, for example
            // base_42/versions.dat when the id is 42.
            String responce=new GeneralFunctions(context).execute(UpdateService.updateURLforNORMAL +"_"+ NewVersionId+"/"+ "versions.dat").get(10000, TimeUnit.MILLISECONDS);
            WriteLogToFile.write_update_log_details("version.dat msg" + responce, context, 0);
            // A response without a "+" anywhere is treated as a server error (-8), and nothing is
            // downloaded.
            if(responce!=null && responce.contains("+")){
                addLog("Responce is Correct");
                // The listing is written to disk and read back, so the file later copied to the
                // old database path matches what was parsed here.
                FileWriter fstream = new FileWriter(commonGlobalVariables.getNewDatabasePath(context) + "/" + "versions.dat",false);
                     BufferedWriter out = new BufferedWriter(fstream);
                     out.write(responce);
                     out.close();
                    File version_dat_new=new File(commonGlobalVariables.getNewDatabasePath(context)  + "/" + "versions.dat");
                if(version_dat_new.exists()==true){
                    FileReader versionDatNewReader = new FileReader(version_dat_new);
                    BufferedReader br = new BufferedReader(versionDatNewReader);
                    String temp=br.readLine();
                    int count=0;
                    // readLine strips line terminators, and rejoining the lines with "\n" gives a
                    // normalised text to split below.
                    while(temp != null) {
                        if(count!=0){
                            temp ="\n"+ temp;
                        }
                        versionDatNewInfo =versionDatNewInfo + temp ;
                        temp = br.readLine();
                        count++;
                    }                    
                    // Each line is expected to split on single spaces into at least four fields: a
                    // flag, a checksum, a path and a size. Any extra fields are ignored.
                    versionDatNewInfoArray = new String[versionDatNewInfo.split("\\n").length][4];                    
                    String[] lines = versionDatNewInfo.split("\\n");
                    for(int i = 0; i < lines.length; i++) {
                         String[] fields = lines[i].split("\\ ");                         
                         versionDatNewInfoArray[i][0]=fields[0] ;
                         versionDatNewInfoArray[i][1]=fields[1] ;
                         versionDatNewInfoArray[i][2]=fields[2] ;
                         versionDatNewInfoArray[i][3]=fields[3] ;
                    }
                }            
                
                // This is the listing saved by copyNewToOLd at the end of the previous successful
                // update. If it is missing, every new row is downloaded.
                String databasePath = commonGlobalVariables.getOldDatabasePath(context);  
                File version_dat_old=new File(databasePath + "/" + "versions.dat");
                if(version_dat_old.exists()==true){
                    FileReader versionDatOldReader = new FileReader(version_dat_old);
                    BufferedReader br = new BufferedReader(versionDatOldReader);
                    String temp=br.readLine();
                    int count=0;
                    while(temp != null) {
                        if(count!=0){
                            temp ="\n"+ temp;
                        }
                        versionDatOldInfo =versionDatOldInfo+ temp ;
                        temp = br.readLine();
                        count++;
                    }                    
                    versionDatOldInfoArray = new String[versionDatOldInfo.split("\\n").length][4];                    
                    String[] lines = versionDatOldInfo.split("\\n");
                    for(int i = 0; i < lines.length; i++) {
                         String[] fields = lines[i].split("\\ ");                         
                         versionDatOldInfoArray[i][0]=fields[0] ;
                         versionDatOldInfoArray[i][1]=fields[1] ;
                         versionDatOldInfoArray[i][2]=fields[2] ;
                         versionDatOldInfoArray[i][3]=fields[3] ;
                    }
                }                
                // Rows are matched by position, not by path. Row i of the new listing is compared
                // only with row i of the old one.
                if(versionDatOldInfoArray!=null){
                    int maxIndex=Math.min(versionDatNewInfoArray.length, versionDatOldInfoArray.length);
                    for(int i = 0; i < maxIndex; i++ ){
                        // In the overlapping rows only the "+" and "0" flags count. A "0" row
                        // whose path contains bdcore.so is always skipped.
                        if(versionDatNewInfoArray[i][0].equals("+") || versionDatNewInfoArray[i][0].equals("0")){
                            if(versionDatNewInfoArray[i][0].equals("0") && versionDatNewInfoArray[i][2].contains("bdcore.so")){
                                continue;
                            }
                            else{                            
                                // An unchanged checksum means the file is already current. A
                                // differing checksum queues the new row.
                                if(versionDatNewInfoArray[i][1].equals(versionDatOldInfoArray[i][1])){                                }
                                else{
                                    map.put(versionDatNewInfoArray[i][2]+"|"+ versionDatNewInfoArray[i][1], versionDatNewInfoArray[i][3]);
                                }
                            }
                        }
                    }

                    // New rows beyond the old listing's length are queued when they carry a "+" or
                    // "0" flag, with the same bdcore.so exclusion.
                    if(maxIndex < versionDatNewInfoArray.length){
                        for(int j=maxIndex;j < versionDatNewInfoArray.length;j++){
                            if(versionDatNewInfoArray[j][0].equals("+") || versionDatNewInfoArray[j][0].equals("0")){
                                if(versionDatNewInfoArray[j][0].equals("0") && versionDatNewInfoArray[j][2].contains("bdcore.so")){}
                                else{
                                    map.put(versionDatNewInfoArray[j][2]+"|"+ versionDatNewInfoArray[j][1], versionDatNewInfoArray[j][3]);
                                }
                            }
                        }
                    }
                    // This loop covers the same rows past maxIndex with no flag filter, so every
                    // row beyond the old listing's length ends up in the map whatever its flag.
                    int Index=Math.max(versionDatNewInfoArray.length, versionDatOldInfoArray.length);
                    for(int i=maxIndex;i < Index && i < versionDatNewInfoArray.length;i++){
                        map.put(versionDatNewInfoArray[i][2]+"|"+ versionDatNewInfoArray[i][1], versionDatNewInfoArray[i][3]);
                    }
                }
                else{
                    // With no old listing, every row is queued regardless of flag.
                    int maxIndex=versionDatNewInfoArray.length;
                    for(int i = 0; i < maxIndex; i++){
                        map.put(versionDatNewInfoArray[i][2]+"|"+ versionDatNewInfoArray[i][1], versionDatNewInfoArray[i][3]);
                    }
                }
                // The map is passed by reference, so DownloadFiles removes entries from this same
                // field.
                DownloadFiles(map);
            }else{
                sendErrorMessage(getErrorString(-8),-6);
            }
        }catch(MalformedURLException e){
            // The handler always receives code -6. The specific cause appears only in the message
            // text; here that is the unknown-error text, because -10 has no case of its own.
            sendErrorMessage(getErrorString(-10),-6);
            e.printStackTrace();
        }catch(IOException e){
            sendErrorMessage(getErrorString(-8),-6);
            e.printStackTrace();
        } catch (InterruptedException e) {
            sendErrorMessage(getErrorString(-10),-6);
            e.printStackTrace();
        } catch (ExecutionException e) {
            sendErrorMessage(getErrorString(-10),-6);
            e.printStackTrace();
        } catch (TimeoutException e) {        
            sendErrorMessage(getErrorString(-8),-6);
            e.printStackTrace();
        }        
    }
    
    // Downloads all files listed in the map
    // @Parameter  HashMap<String, String>
    
    public void DownloadFiles(HashMap<String, String> tempmap){
        // Stays false when every queued file has size 0 or the abort flag is cleared before any
        // download. That choice selects the up-to-date message below.
        boolean Is_any_file_downloaded=false;
        int totalDownloadSize = 0;        
        int totalUpdateSize = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Iterator<Map.Entry<String, String>> it1 = tempmap.entrySet().iterator();
        // Adds up the size fields so progress can be shown against the whole update. For example,
        // sizes 300 and 700 give a denominator of 1000 bytes.
        while (it1.hasNext()) {
            Map.Entry<String, String> pairs = it1.next();      
             totalUpdateSize+=Integer.parseInt(pairs.getValue().toString());
        }

        addLog("----------------------------------------------");
        addLog("Total update size("+totalUpdateSize+")");
        String fileName;
        // Creates only the top Plugins folder. The per-file parent folders are made inside the
        // loop.
        File file = new File(tempPath + "/Plugins");        
        file.mkdir();
        Iterator<Map.Entry<String, String>> it = tempmap.entrySet().iterator();                   
        try {
            // The abort preference is checked before each file, so stopUpdate ends the loop at the
            // next file boundary.
            while (it.hasNext() && prefs.getBoolean("is_not_aborted", true) ){
                Map.Entry<String, String> pairs = it.next();
                String fileName_MD5 = pairs.getKey().toString();
                // Splits the key back into the path and the checksum that run joined with "|".
                String[] parts = fileName_MD5.split("\\|");                
                 fileName = parts[0];
                String MD5 = parts[1];
                String originalFilePath = fileName;
                File originalfile = new File(originalFilePath);
                // Mirrors the file's parent folder under the temp root, so moveFileFromTemp can
                // later recreate the same layout under updatePath.
                file = new File(tempPath + "/" + originalfile.getParent());                    
                file.mkdir();

                // The "Plugins/" prefix is dropped only from the name used in the download URL and
                // in progress reports. The local folder still comes from the full path.
                fileName = fileName.replace("Plugins/", "");
                char[] firstFourCharacters = MD5.substring(0,4).toCharArray();
                String File_Extention = "." + MD5 + ".gzip";
                String FileNameToDownlod=fileName + File_Extention;
                // The first four checksum characters, upper-cased, form nested folders. For
                // example, file x.so with checksum ab12cd… is fetched as
                // /A/B/1/2/x.so.ab12cd….gzip. A checksum shorter than four characters throws, and
                // the generic Exception branch reports it as an unknown error.
                String FullDownloadPath = "http://cdn-repository.example/v2/repository" + "/" + Character.toUpperCase(firstFourCharacters[0]) + "/" + Character.toUpperCase(firstFourCharacters[1])+ "/" + Character.toUpperCase(firstFourCharacters[2]) + "/" + Character.toUpperCase(firstFourCharacters[3]) + "/" + FileNameToDownlod;
                int fileSize=Integer.parseInt(pairs.getValue().toString());                
                WriteLogToFile.write_update_log_details("file For Download " + FullDownloadPath, context, 0);
                URL url = new URL(FullDownloadPath);
                URLConnection conection = url.openConnection();
                conection.setConnectTimeout(15000);
                conection.setReadTimeout(15000);                
                // Connects even for size-0 entries. Those entries are neither downloaded nor
                // removed from the map.
                conection.connect();   
                if (fileSize > 0){
                    addLog("Downloading File "+FileNameToDownlod + "-Size("+ fileSize + ")");                                   
                    InputStream InStream = new BufferedInputStream(conection.getInputStream(), 8192);     
                    FileOutputStream file1 = new FileOutputStream(new File(tempPath + "/" + originalfile.getParent() + "/" + FileNameToDownlod));                    
                    int len1 = 0;
                    byte[] buffer = new byte[20480];
                    // The abort flag is also checked per 20 KB chunk. Stopping mid-file leaves a
                    // partial gzip in the temp folder.
                    while ((len1 = InStream.read(buffer)) > 0 && prefs.getBoolean("is_not_aborted", true)){
                        totalDownloadSize += len1;
                        downloadingFile(fileName,totalDownloadSize, totalUpdateSize);
                        file1.write(buffer, 0, len1);
                    }
                    // A file counts as downloaded whether or not the loop was cut short by an
                    // abort.
                    Is_any_file_downloaded=true;
                    file1.close();
                    // Removing through the iterator is the only safe way to drop the current entry
                    // while looping over this map.
                    it.remove();
                }
            }            
            // Order matters here. The files are decompressed and verified first. Only if that
            // succeeds is the new listing copied to the old path as the next baseline. The temp
            // tree is removed last.
            if(Is_any_file_downloaded && prefs.getBoolean("is_not_aborted", true)){
                File dir1 = new File(tempPath);
                File dir2 = new File(updatePath);                
                moveFileFromTemp(dir1,dir2);                
                copyNewToOLd();                
                WriteLogToFile.deletefile(dir1);
                addLog("update finished");                
                sendStatusMessage(context.getString(R.string.the_update_has_been_finished_));
            }else if (!Is_any_file_downloaded && prefs.getBoolean("is_not_aborted", true)){
                addLog("The database is already up-to-date");
                sendStatusMessage(context.getString(R.string.the_database_is_already_up_to_date_));
            }else if (Is_any_file_downloaded && !prefs.getBoolean("is_not_aborted", true)){
                sendErrorMessage(getErrorString(-6),-6);
            }            
            // Reached on every outcome that did not throw, including an abort, and points the
            // databasePath preference at the new database path.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("databasePath", commonGlobalVariables.getNewDatabasePath(context));
            edit.commit();                   
        } catch (MalformedURLException e) {
            sendErrorMessage(getErrorString(-1),-6);
            e.printStackTrace();
        } catch (IOException e) {
            // Also receives the IOException that unGunzipFile throws on an MD5 mismatch, so a bad
            // checksum is reported as a connectivity error (-8).
            sendErrorMessage(getErrorString(-8),-6);
            e.printStackTrace();
        }catch (Exception e) {
            sendErrorMessage(getErrorString(-10),-6);
            e.printStackTrace();
        } 
    }

    
    // Move up to date files from temp folder to original
    
    public void moveFileFromTemp(File sourceLocation, File targetLocation)
            throws IOException {        
        // Walks the temp tree recursively, recreating each folder under the target and installing
        // each file through unGunzipFile.
        if (sourceLocation.isDirectory()) {
            try {
                if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                    throw new IOException("Cannot create dir "
                            + targetLocation.getAbsolutePath());
                }

                String[] children = sourceLocation.list();               
                for (int i = 0; i < children.length; i++) {
                    moveFileFromTemp(new File(sourceLocation, children[i]),
                            new File(targetLocation, children[i]));
                }
            } catch (RuntimeException e) {                
                e.printStackTrace();
            }
        } else {
            try {
                File directory = targetLocation.getParentFile();
                if (directory != null && !directory.exists()
                        && !directory.mkdirs()) {
                    throw new IOException("Cannot create dir "
                            + directory.getAbsolutePath());
                }
                try {
                    
                    //move file from Temp location to original as decompressed 

                    String[] FileNameArray=targetLocation.getName().split("\\.");
                    // The name is split on ".", so "x.so.<md5>.gzip" installs as "x.so" and the
                    // third piece is the expected checksum. Any name with more than one dot before
                    // the checksum would pass the wrong pieces along.
                    String finalFileName = FileNameArray[0] + "." + FileNameArray[1];
                    unGunzipFile(sourceLocation.getAbsolutePath(), targetLocation.getParent() + "/" + finalFileName, FileNameArray[2]);
                }catch (RuntimeException e){
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {                
                e.printStackTrace();
            }
        }
    }

    
    // Uncompress file 
    
    public void unGunzipFile(String compressedFile, String decompressedFile, String MD5) throws IOException {
        // Decompresses into a staging file and replaces the target only after the MD5 check
        // passes. On any failure the target is left as it was.
        byte[] buffer = new byte[1024];
        File staging = null;
        try{
            WriteLogToFile.write_update_log_details("GzipFile " + compressedFile, context, 0);
            File target = new File(decompressedFile);
            // The staging file is created in the target's own folder, so renameTo stays on one
            // filesystem.
            staging = File.createTempFile("gzip", null, target.getParentFile());
            FileInputStream fileIn = new FileInputStream(compressedFile);
            GZIPInputStream gZIPInputStream = new GZIPInputStream(fileIn);
            FileOutputStream fileOutputStream = new FileOutputStream(staging);
            int bytes_read;
            try {
                while ((bytes_read = gZIPInputStream.read(buffer)) > 0)
                {
                fileOutputStream.write(buffer, 0, bytes_read);
                }
            } finally {
                gZIPInputStream.close();
                fileOutputStream.close();
            }
            // The checksum is taken over the decompressed bytes, not over the gzip file.
            boolean flag = checkMD5(MD5, staging, context);
            WriteLogToFile.write_update_log("The file was decompressed successfully!  MD5_Match="+flag, context);
            if (flag) {
                // The old target is removed first so that it does not block the rename.
                if (target.exists()) {
                    target.delete();
                }
                if (!staging.renameTo(target)) {
                    staging.delete();
                    WriteLogToFile.write_update_log("Could not replace " + decompressedFile, context);
                    throw new IOException("Could not replace " + decompressedFile);
                }
            } else {
                staging.delete();
                WriteLogToFile.write_update_log("MD5 mismatch, file not installed: " + decompressedFile, context);
                throw new IOException("MD5 mismatch, file not installed: " + decompressedFile);
            }
            // The gzip is removed only after a successful install. The catch below removes it too
            // before rethrowing, so a failed file is downloaded again on the next run.
            File file = new File(compressedFile);
            WriteLogToFile.deletefile(file);
        } catch (IOException ex){
            ex.printStackTrace();
            if (staging != null) {
                staging.delete();
            }
            WriteLogToFile.deletefile(new File(compressedFile));
            throw ex;
        }
    }

    /**
     * Returns false for an empty expected checksum, a null file, or a digest that could not be
     * computed. Otherwise it compares hex strings case-insensitively.
     */
    public static boolean checkMD5(String md5, File updateFile, Context context)
    {
        if (TextUtils.isEmpty(md5) || updateFile == null)
        {
            Log.e("MD5", "MD5 string empty or updateFile null");

            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);

        if (calculatedDigest == null)
        {
            Log.e("MD5", "calculatedDigest null");

            return false;
        }
        WriteLogToFile.write_update_log_details("Calculated digest:MD5: " + calculatedDigest, context, 0);
        WriteLogToFile.write_update_log_details("Provided digest: :MD5: " + md5, context, 0);

        return calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex characters. It returns null if the algorithm or
     * the file cannot be opened, and throws a RuntimeException if a read fails.
     */
    public static String calculateMD5(File updateFile)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            Log.e("MD5", "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try
        {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e)
        {
            Log.e("MD5", "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try
        {
            while ((read = is.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, and the
            // padding restores them: a digest starting 0x0f gives a 31-character "f…", which
            // becomes "0f…".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e)
        {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
                Log.e("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }
    /**
     * Passes the old database folder to WriteLogToFile.deletefile, recreates it with mkdir, and
     * copies only the new versions.dat into it. That file becomes run's comparison baseline for
     * the next update.
     */
    public void copyNewToOLd(){
        File sourceFile = new File(commonGlobalVariables.getNewDatabasePath(context) + "/" + "versions.dat");
            File destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context));
            if(destinationFile.exists()){
                WriteLogToFile.deletefile(destinationFile);
                destinationFile.mkdir();
                destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context) + "/" + "versions.dat");
            }else{
                destinationFile.mkdir();
                destinationFile = new File(commonGlobalVariables.getOldDatabasePath(context) + "/" + "versions.dat");
            }
            InputStream in;
            try {
                in = new FileInputStream(sourceFile);            
                OutputStream out = new FileOutputStream(destinationFile);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();                
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }        
    }
    /**
     * Copies a file or folder tree byte for byte, creating missing folders. Unlike
     * moveFileFromTemp, it does not decompress and does not check checksums.
     */
    public void copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {
        if (sourceLocation.isDirectory()) {
            
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                addLog("Cannot create dir " + targetLocation.getAbsolutePath());
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                addLog("Cannot create dir " + directory.getAbsolutePath());
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }
            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);            
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }    
    
    // Show error Message by using Handler    
    private void sendErrorMessage(String message, int code){
        // Error Bundles have status "error", an optional message, and the code. Callers in this
        // class always pass -6.
        Message myMessage = new Message();
        Bundle resBundle = new Bundle();
        
        resBundle.putString("status", "error");
        if(message != null)
            resBundle.putString("message", message); 
        
        resBundle.putInt("code", code);
        
        myMessage.obj = resBundle;
        handler.sendMessage(myMessage);        
    }    
    
    // Show Status Message by using Handler
    private void sendStatusMessage(String message){
    	WriteLogToFile.write_update_log_details("UpdaterThread - send status msg", context,0);
        // Status Bundles have status "update" and an optional message, and carry no code.
        Message myMessage = new Message();
        Bundle resBundle = new Bundle();
        
        resBundle.putString("status", "update");
        
        if(message != null)
            resBundle.putString("message", message);
        
        myMessage.obj = resBundle;
        handler.sendMessage(myMessage);
    }    
    public void setHandler(Handler handler){
        this.handler = handler;
    }
    
    // Stop Updating the AV DB
    
    public void stopUpdate(){
    	// Commits the preference synchronously before returning, so the download loops see the
    	// abort on their next check. Nothing in this class sets the preference back to true.
    	WriteLogToFile.write_update_log("UpdaterThread - stop update", context);
    	 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
         SharedPreferences.Editor edit = pref.edit();
         edit.putBoolean("is_not_aborted", false);
         edit.commit();
         // Synchronises on the same monitor as downloadingFile, so this block waits until a
         // progress report in progress has finished.
         synchronized(this){
        if (updater != null)
            updater.stop();	        
        }
    }
    /**
     * Returns the value attribute of the first "id" element under the last "all" element in
     * versions.id. Any failure, including a missing file or a missing element, yields "Unknown".
     */
    public String getVersionId(String FilePathWithName) {
        Element fstElmnt = null;
        Element fstNmElmnt = null;
        String attribute = null;

        try{
            File fXmlFile = new File(FilePathWithName + "/" + "versions.id");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded while versions.id is parsed.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db;            
                db = dbf.newDocumentBuilder();
                Document doc = db.parse(fXmlFile);
                doc.getDocumentElement().normalize();
                NodeList nodeLst = doc.getElementsByTagName("all");
                for (int s = 0; s < nodeLst.getLength(); s++) {
                    Node fstNode = nodeLst.item(s);
                    if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
                        fstElmnt = (Element) fstNode;
                        NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("id");
                        fstNmElmnt = (Element) fstNmElmntLst.item(0);
                    }
                }
                attribute = fstNmElmnt.getAttribute("value");                
            }catch (Exception e) {attribute = "Unknown";
                e.printStackTrace();
            }
        return attribute;
    }
}
