/*
 * Brings a local database directory up to date from an HTTP server by comparing a server manifest
 * of file MD5s against the local files, staging changed or missing files in a per-run temp
 * subdirectory, and copying them into place only after every download has been verified. execute()
 * drives the whole run: it validates the settings, fills m_downloadFiles through parseVersionsID()
 * or parseVersionsDat(), fetches each entry (trying a binary patch first when one was scheduled),
 * installs them with copyFile(), and always ends with cleanup(). Every network fetch goes through
 * download(), which leaves the byte count and MD5 of what it wrote in m_downloadSize and
 * m_downloadMD5 for the caller to read immediately afterwards. The setters must be called before
 * execute(), and stop() raises a flag that the loops poll.
 */
package com.syviNia.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/** Update processor
 *  The files are fetched with the own download() function, which reports the download
 *  progress through the callback interface and can gunzip the downloaded data on the fly.
 *
 *  The execute() routine can be called multiple times, but it is NOT thread-safe.
 */
public class Updater {
	// External callback interfaces
	private UpdaterProgressInterface m_callbackiface = null;
	private DebuggingLogInterface    m_debugiface = null;
	// Update configuration
	private       boolean m_serverSupportsVersioning = true;
	private       boolean m_sslIgnoreCerts = false;
	/**
	 * Only read when a versioned (v2) manifest is parsed; when false no patch URL is built and
	 * changed files are always fetched whole.
	 */
	private       boolean m_patchesEnabled = true;
	// Debugging level (0 = none, 1=default, 2=2, 3=max)
	private       int     m_debugLevel = 1;
	// Updater objects
	private String  m_url = null;
	/**
	 * Filled only by setURL(); execute() hands these two to the process-wide default
	 * Authenticator.
	 */
	private String  m_urlAuthUser = null;
	private String  m_urlAuthPass = null;
	/**
	 * execute() appends a trailing separator to both paths so that later code can join file names
	 * by plain concatenation.
	 */
	private String  m_localPath = null;
	private String  m_tempPath = null;
	// Dynamic updater members
	private File    m_tempDirectory = null;
	/**
	 * Created fresh by execute(), filled in manifest order by the parse methods, and set back to
	 * null by cleanup(); the download loop and the install loop both walk it in insertion order.
	 */
	private List<UpdatedFile>  m_downloadFiles = null;
	// Downloader properties
	private boolean m_stopUpdate = false;
	/**
	 * Sum of the manifest sizes of the files scheduled for download; m_downloadDone accumulates
	 * the bytes read across all of those files and feeds the progress callback.
	 */
	private int     m_downloadTotal=0;
	private int     m_downloadDone=0;
	/**
	 * Results of the most recent download() call: m_downloadMD5 is the uppercase hex MD5 of the
	 * bytes written to the output after any gunzip, and it is empty until a read completes.
	 */
	private long    m_downloadSize;
	private String  m_downloadMD5;
	/**
	 * File name reported to the progress listener. It is null during the first run's manifest
	 * fetches, so those fetches report no progress; execute() sets it per file.
	 */
	private String  m_callbackFile = null;

	/** Set the callback interface for the update event */
	public final void setProgressListener(UpdaterProgressInterface iface) { m_callbackiface = iface; }

	/** Set the debugging level (0 = none, 1=default, 2=2, 3=max) */
	public final void setDebugLevel(int level) { m_debugLevel = level; }

	/** Enable or disable patching on the fly */
	public final void setPatchesEnabled(boolean enabled) { m_patchesEnabled = enabled; }

	/** Set the debugging listener interface */
	public final void setDebugListener(DebuggingLogInterface iface) { m_debugiface = iface; }

	/** Set true if the server supports the versioned downloads (versions.id), and
	 *  false if not, in this case it's also unclear what version the HTTP server has. */
	public final void setServerSupportsVersioning(boolean support) { m_serverSupportsVersioning = support; }

	/** Ignore the certificate failures */
	public final void setTrustAllServerCertificates(boolean trust) { m_sslIgnoreCerts = trust; }

	/** Set the URL and the HTTP Basic authentication (if not NULL) */
	public final void setURL(String url, String credentials) throws UpdateException {
		m_url = url;
		if (credentials != null) {
			// The limit of 2 splits only at the first colon, so the password may itself contain
			// colons; for example "user:pa:ss" gives user "user" and password "pa:ss".
			String[] values = credentials.split(":", 2);
			if (values.length != 2) throw new UpdateException (UpdateException.InvalidAuthenticationCreds, "Invalid HTTP authentication credentials; must be user:pass");
			m_urlAuthUser = values[0];
			m_urlAuthPass = values[1];
		} else { m_urlAuthUser = null; m_urlAuthPass = null; }
	}

	/** Set the current scan engine directory */
	public final void setPath(String path) { m_localPath = path; }

	/** Set temporary directory where we will download the new files */
	public final void setTempPath(String path) { m_tempPath = path; }

	/** Stop the current update in progress. This function may be called from a different thread but as there is
	 *  no synchronisation performed it's not guaranteed to immediately stop the descendant workers. */
	public final void stop() { m_stopUpdate=true; }

	/** Run the update process. Returns true if the update was successful, false if there was
	 *  nothing to download; on error the appropriate exception is thrown. */
	public final boolean execute() throws UpdateException {
		boolean result = true;

		// Clears any stop request left over from a previous run so that it cannot abort this one.
		synchronized(this) { m_stopUpdate = false; }

		// Prepare the HTTP basic authentication, if needed
		if (m_urlAuthUser != null) {
			// The default Authenticator is JVM-wide, so it answers credential challenges for every
			// HttpURLConnection in the process, not only this updater's.
			Authenticator auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(m_urlAuthUser, m_urlAuthPass.toCharArray());
				}
			};
			Authenticator.setDefault(auth);
		}

		// Validate the parameters and prepare the temp directory
		if (m_url == null) throw new UpdateException(UpdateException.MissingParameters, "Update URL is not set");
		if (m_localPath == null) throw new UpdateException(UpdateException.MissingParameters, "Local path is not set");
		if (m_tempPath == null) throw new UpdateException(UpdateException.MissingParameters, "Temp path is not set");
		if (!m_url.endsWith("/")) m_url += "/";
		if (!m_localPath.endsWith(File.separator)) m_localPath += File.separator;
		if (!m_tempPath.endsWith(File.separator)) m_tempPath += File.separator;
		// The patch file sits directly in the temp path rather than in the per-run subdirectory,
		// and it is deleted after every patch attempt.
		final String patchTempFile = m_tempPath + "patch";

		try {
			// A random long suffix gives each run its own staging subdirectory; if that name
			// already exists, the existing directory is reused instead of being created.
			String tempDirName = m_tempPath + "updsdk" + (new Random()).nextLong();
			m_tempDirectory = new File(tempDirName);
			if (!m_tempDirectory.exists()) {
				DebugLog ("Creating the temp directory " + m_tempDirectory.getAbsolutePath() );
				if (!m_tempDirectory.mkdir()) throw new UpdateException (UpdateException.InvalidTempPath, "Cannot make subdirectory " + tempDirName + " in temp path " + m_tempPath);
			}
			// Prepare to the main task
			m_downloadFiles = new ArrayList<UpdatedFile>();

			// The versioned manifest is tried first. parseVersionsID() returns false when
			// versions.id cannot be fetched or parsed, and the code then falls back to the flat
			// versions.dat at the URL root. If it returns true with an unchanged id, the list
			// stays empty.
			if (!m_serverSupportsVersioning || !parseVersionsID())
				parseVersionsDat (m_url+"versions.dat", false);
			if (m_downloadFiles.isEmpty()) {
				DebugLog ("Nothing to download; the database in " + m_localPath + " is up-to-date");
				result = false;
			} else {
				// Download all the files that were found in versions.dat
				for (UpdatedFile ufile : m_downloadFiles) {
					// Entries with a null url, such as the versions.id queued by
					// parseVersionsID(), are already staged in the temp directory and are only
					// installed later.
					if (ufile.url != null) {
						m_callbackFile = ufile.remotefilename;		// used in download() for callbacks
						// Try first to download&apply the patch
						if (ufile.patchurl != null) {
							DebugLog ("Downloading the patch for " + ufile.remotefilename + " from " + ufile.patchurl );
							try {
								// download() closes this stream itself, and gunzip is requested
								// because patches are served as .gzip files.
								download(ufile.patchurl, new FileOutputStream(patchTempFile), true);
								DebugLog ("Patch file " + ufile.patchurl + " is successfully downloaded as " + patchTempFile +
										  "; applying it to " + ufile.downloadedLocalFile);
								// Patch application starts here
								UpdatePatchApplicator patcher = new UpdatePatchApplicator();
								// The currently installed file is the patch base and the output
								// goes to the staging path; patch() returns the MD5 digest of the
								// bytes it produced.
								RandomAccessFile source = new RandomAccessFile(ufile.downloadedLocalFile,"r");
								RandomAccessFile patch = new RandomAccessFile(patchTempFile, "r");
								FileOutputStream target = new FileOutputStream(ufile.downloadedTempFile);
								byte[] newmd5;
								try {
									newmd5 = patcher.patch(source, patch, target);
								} finally {
									source.close();
									patch.close();
									target.close();
								}
								// Verify if the file was really downloaded properly
								if (!getMD5(newmd5).equalsIgnoreCase(ufile.md5sum)) {
									DebugLog ("After patch application the target file MD5 " + getMD5(newmd5) + " does not match the required MD5 " + ufile.md5sum + ", patch ignored");
									(new File(ufile.downloadedTempFile)).delete();
								}
								DebugLog ("File " + ufile.remotefilename + " is successfully updated via patch" );
							} catch (Exception ex) {
								// Any patch failure only removes the partial output, so the file
								// is then fetched whole instead of the update being aborted.
								DebugLog ("Failed to download or apply patch: " + ex.getMessage());
								(new File(ufile.downloadedTempFile)).delete();
							} finally {
								(new File(patchTempFile)).delete();
							}
						}
						// If the patch wasn't applied, download the full file
						if (!(new File(ufile.downloadedTempFile)).exists()) {
							DebugLog ("Downloading the database file " + ufile.remotefilename + " from " + ufile.url );
							download(ufile.url, new FileOutputStream(ufile.downloadedTempFile), true);
							// Verify if the file was really downloaded properly
							if (!m_downloadMD5.equalsIgnoreCase(ufile.md5sum)) {
								DebugLog ("The database file " + ufile.remotefilename + " MD5 " + m_downloadMD5 + " does not match the required MD5 " + ufile.md5sum + ", update aborted");
								throw new UpdateException (UpdateException.InvalidChecksum,"Invalid checksum for the downloaded file");
							}
							DebugLog ("The database file " + ufile.remotefilename + " MD5 matched, the new file saved into " + ufile.downloadedTempFile);
						}
					}
				}
				// Install the downloaded files
				DebugLog ("The whole database has been downloaded into the temp directory, installing the files into " + m_localPath);
				// Installation starts only after every file has been downloaded and verified, so a
				// checksum failure leaves the database directory untouched. A stop request is
				// honoured before each copy, and files already copied stay in place.
				for (UpdatedFile ufile : m_downloadFiles) {
					synchronized (this) {
						if (m_stopUpdate) throw new UpdateException(UpdateException.Stopped, "Update stopped");
					}
					DebugLog ("Copying the temp file " + ufile.downloadedTempFile + " to " + ufile.downloadedLocalFile );
					copyFile (ufile.downloadedTempFile, ufile.downloadedLocalFile);
				}
				DebugLog ("The database has been updated successfully.");
			}
		} catch (FileNotFoundException e1) {
			throw new UpdateException (UpdateException.InvalidTempPath, "Cannot create temporary file: " + e1.getMessage());
		} finally {
			// Runs after success, failure and stop alike, removing the staged files and the run's
			// temp directory.
			cleanup();
		}
		return result;
	}

	/** This function downloads the versions.id from the server. If the versioned
	 *  directories are supported, the function then downloads a newer versions.dat
	 *  from a directory that matches the downloaded versions.id.
	 *  If the downloaded versions.id file matches the one we have locally,
	 *  nothing is downloaded (returns true immediately).
	 *  If the downloaded versions.id cannot be downloaded or parsed properly, the function will
	 *  just return false, allowing the calling functions to fall back to the old
	 *  non-versioned updates. */
	private boolean parseVersionsID() throws UpdateException {
		// Captures the digits of the value attribute of an id tag, with either quote style; for
		// example "<id value='42'>" yields "42".
		Pattern idpattern = Pattern.compile ("<id\\s+value=[\"']([0-9]+)[\"']");
		String versionidurl=m_url+"versions.id";
		String oldversionsid = "";
		// When the local versions.id is missing or unreadable, oldversionsid stays empty, which
		// never equals the digit string from the server, so the manifest is always fetched in that
		// case.
		File oldversionidfile = new File(m_localPath + "versions.id");
		try {
			RandomAccessFile file = new RandomAccessFile(oldversionidfile,"r");
			byte[] content = new byte[(int)file.length()];
			file.read(content);
			file.close();
			Matcher matcher = idpattern.matcher(new String(content));
			if (matcher.find()) {
				oldversionsid = matcher.group(1);
				DebugLog("Parsed " + oldversionidfile.getAbsolutePath() + ", current version.id value is "+oldversionsid);
			}
		} catch (IOException e) {
			// Its OK if current version does not exist
		}

		DebugLog ("Retrieving the versions.id file from "+versionidurl);
		byte[] versionidfile;
		try {
			versionidfile = downloadIntoArray(versionidurl,false);
		} catch (UpdateException e) {
			DebugLog ("Failed to download the versions.id file from "+versionidurl+", falling back to non-versioned updates");
			return false;
		}

		DebugLog ("Parsing the versions.id file");
		String versionid_str = new String(versionidfile);
		Matcher xmlmatcher = idpattern.matcher(versionid_str);
		if (!xmlmatcher.find())
			return false;
		String id = xmlmatcher.group(1);

		DebugLog("Server version.id value is "+id);

		// An unchanged id returns true with no files queued, so execute() reports that there is
		// nothing to download.
		if (id.equals(oldversionsid))
			return true;

		String versionsdat = m_url.substring(0,m_url.length()-1) + "_" + id + "/versions.dat";
		// use_v2 makes parseVersionsDat() build per-file URLs under /v2/repository on the same
		// host.
		parseVersionsDat (versionsdat, true);

		// Add versions.id in the list so that it gets downloaded at the same time
		UpdatedFile ufile = new UpdatedFile();
		ufile.remotefilename = "versions.id";
		ufile.md5sum = "";
		ufile.url = null;
		ufile.downloadedTempFile = m_tempDirectory + File.separator + "versions.id";
		ufile.downloadedLocalFile = oldversionidfile.getAbsolutePath();
		m_downloadFiles.add(ufile);

		// The id bytes already held in memory are staged now, and the install loop copies them
		// like any other entry.
		saveTempFile (versionidfile, ufile.downloadedTempFile);
		return true;
	}

	/** Download&parse a versions.dat file from the HTTP server */
	private void parseVersionsDat (String versionurl, boolean use_v2) throws UpdateException {

		// The lines from versions.dat are separated by the \n or \r
		m_downloadTotal = 0;
		m_downloadDone = 0;
		DebugLog ("Retrieving the versions.dat file from "+versionurl);
		String versionfile = new String(downloadIntoArray(versionurl,false));

		DebugLog ("Parsing the versions.dat file");
		int fieldcount = 0;
		// Splitting on either \r or \n leaves empty strings between the two characters of CRLF
		// line endings; those are skipped.
		for (String line : versionfile.split("[\r\n]")) {
			if (line.length()==0) continue;
			// Each line holds a flag, an MD5, a file name and a size in bytes, separated by
			// spaces. Lines with fewer than four fields do not count as valid. A flag of "-" skips
			// the entry, but the line still counts toward fieldcount.
			String[] fields = line.split(" +");
			if (fields.length < 4) continue;
			fieldcount++;

			String remotefilename = fields[2];
			String localfilename = fields[2];
			String filemd5 = fields[1];
			String needed = fields[0];
			int filesize = Integer.parseInt(fields[3]);
			if (!needed.equals("-")) {
				if (remotefilename.equals("bdcore.so.android-x86")) localfilename="bdcore.so";
				boolean local_file_exists = false;
				File localFile = new File(m_localPath + localfilename);
				try {
					// The canonical path check rejects names such as "../x" that would resolve
					// outside the database directory.
					if (!isInsideDirectory(new File(m_localPath), localFile))
						throw new UpdateException (UpdateException.HTTPIOerror, "Invalid file name " + localfilename + " in versions.dat");
				} catch (IOException e) {
					throw new UpdateException (UpdateException.InvalidDatabasePath, "Cannot resolve the database file path " + localFile.getAbsolutePath() + ": " + e.getMessage());
				}
				String localmd5 = null;
				if (localFile.exists()) {
					// Skip the existing file if it already matches the server's MD5
					synchronized(this) {
						if (m_stopUpdate) { throw new UpdateException(UpdateException.Stopped, "Update stopped");	}
					}
					try {
						MessageDigest digester = getMD5digester();
						FileInputStream input = new FileInputStream(localFile);
						byte[] buffer = new byte[8192];
						for (;;) {
							int bytesRead = input.read(buffer);
							if (bytesRead <= 0) break;
							digester.update(buffer, 0, bytesRead);
						}
						input.close();
						localmd5 = getMD5(digester.digest());
						// The local file already matches the server MD5, so the rest of this line
						// is skipped and nothing is scheduled for it.
						if (localmd5.equalsIgnoreCase(filemd5)) continue;
						DebugLog("MD5 for existing file " + localfilename + " (" + localmd5 + ") did not match with the one from the server (" + filemd5 + ")" );
						// Set only when the file exists with a different MD5; it selects the log
						// wording and decides whether a patch URL is built.
						local_file_exists = true;
					} catch (FileNotFoundException e) {
						throw new UpdateException (UpdateException.InvalidDatabasePath,"Cannot open existing database file " + localFile.getAbsolutePath() + ": " + e.getMessage());
					} catch (IOException e) {
						e.printStackTrace();
						throw new UpdateException (UpdateException.InvalidDatabasePath,"Cannot read existing database file " + localFile.getAbsolutePath() + ": " + e.getMessage());
					}
				}

				DebugLog ("File " + localFile.getAbsolutePath() + " (" + (filesize/1024) + "kb) is " + (local_file_exists?"changed":"missing")+", scheduled to download");
				// Add the file to the list of the updates waiting
				UpdatedFile ufile = new UpdatedFile();
				ufile.remotefilename = remotefilename;
				ufile.md5sum = filemd5;
				if (use_v2) {
					String fileName = remotefilename;
					try {
						// Path separator - support the directories in the database path
						int index = fileName.indexOf('/');
						if (index != -1)
							fileName = fileName.substring(index+1);
						URL url = new URL(m_url);
						// Patching
						if (m_patchesEnabled && local_file_exists) {
							// The patch URL keeps the protocol, host and port of m_url, shards by
							// the first four characters of the old MD5, then names the old and new
							// MD5s and the file. For example, old "ABCD…", new "ef01…" and a.dat
							// give "/v1/patches/A/B/C/D/abcd…-ef01…-a.dat.gzip".
							ufile.patchurl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/v1/patches/").toString();
							for (int k=0;k<4;k++)
								ufile.patchurl += localmd5.toUpperCase().charAt(k) + "/";
							ufile.patchurl += localmd5.toLowerCase() + "-" + filemd5.toLowerCase() + "-" + fileName + ".gzip";
						}
						// Full installation
						ufile.url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/v2/repository/").toString();
						for (int k=0;k<4;k++)
							ufile.url += filemd5.toUpperCase().charAt(k) + "/";
						ufile.url += fileName.toLowerCase() + "." + filemd5 + ".gzip";
					} catch (MalformedURLException e) {
						throw new UpdateException (UpdateException.InvalidURL, "Invalid remote URL " + m_url + ": " + e.getMessage());
					}
				} else {
					// Non-versioned servers serve gzipped files under "avx/", relative to the base
					// URL.
					ufile.url = m_url + "avx/" + remotefilename + ".gzip";
				}
				File fname = new File(localfilename);
				// The staging name is the base name plus the expected MD5, for example
				// "a.dat.EF01…", which keeps the temp directory flat.
				ufile.downloadedTempFile = m_tempDirectory + File.separator + fname.getName() + "." + filemd5;
				ufile.downloadedLocalFile = localFile.getAbsolutePath();
				ufile.downloadFullSize = filesize;
				m_downloadFiles.add(ufile);
				// The total uses uncompressed sizes, which matches the decompressed bytes that
				// download() counts.
				m_downloadTotal += filesize;
			}
		}
		// A manifest with no line of at least four fields, including an empty body, is treated as
		// a failed download.
		if (fieldcount==0) throw new UpdateException (UpdateException.HTTPIOerror, "Failed to download versions.dat file");
	}

	/** Clean up temporary files */
	private void cleanup() {
		// Cleanup the temporary files
		if (m_downloadFiles != null) {
			// Deletion failures are only logged, not thrown. The directory delete below succeeds
			// only once the directory is empty.
			for (UpdatedFile ufile : m_downloadFiles) {
				File f = new File(ufile.downloadedTempFile);
				if (f.exists()) {
					DebugLog("Deleting the temporary file " + f.getAbsolutePath());
					if (!f.delete()) DebugLog("Failed to delete the temporary file "+f.getAbsolutePath());
				}
			}
		}
		m_downloadFiles = null;
		// Delete the temp directory where we've downloaded the files
		if (m_tempDirectory != null) {
			DebugLog ("Deleting the temporary directory " + m_tempDirectory.getAbsolutePath());
			if (!m_tempDirectory.delete()) DebugLog("Failed to delete the temporary directory "+m_tempDirectory.getAbsolutePath());
		}
		m_tempDirectory = null;
	}


	/** Download a resource into memory */
	private byte[] downloadIntoArray(String url, boolean gunzip_on_the_fly) throws UpdateException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		download (url, output, gunzip_on_the_fly);
		return output.toByteArray();
	}

	/** Downloads the given URL and stores it directly into the target output stream,
	 *  which it closes, performing the progress callback along the way.
	 *  Throws an exception on error.
	 */
	private void download(String urlstring, OutputStream out, boolean gunzip_on_the_fly) throws UpdateException {
		DebugLog ("Requesting " + (gunzip_on_the_fly?"and auto-gunzip ":"") + "the remote URL " + urlstring);

		HttpURLConnection conn;
		try {
			URL url = new URL(urlstring);
			if (m_sslIgnoreCerts && url.getProtocol().equalsIgnoreCase("https")) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new X509TrustManager[]{new X509TrustManager(){
					public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {}
					public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {}
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}}}, new SecureRandom());
				HttpsURLConnection conns = (HttpsURLConnection) url.openConnection();
				conns.setSSLSocketFactory(context.getSocketFactory());
				conns.setHostnameVerifier(new HostnameVerifier() { public boolean verify(String hostname, SSLSession session) { return true; }});
				conn = conns;
			} else {
				conn = (HttpURLConnection)url.openConnection();
			}
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept","*/*");
			conn.setInstanceFollowRedirects(true);
			// From debug level 2 upward the request line is logged before connecting.
			if (m_debugLevel>1) {
				DebugLog ("Request: "+conn.getRequestMethod()+" "+conn.getURL().toString());
				conn.getRequestProperties();
			}
		} catch (MalformedURLException e) {
			throw new UpdateException (UpdateException.InvalidURL, "Invalid remote URL: " + e.getMessage());
		} catch (IOException e) {
			throw new UpdateException (UpdateException.HTTPIOerror, "HTTP I/O error when opening the connection: " + e.getMessage());
		} catch (Exception e) {
			throw new UpdateException (UpdateException.PlatformError, "error: " + e.getMessage());
		}

		try {
			// HTTP error statuses do not fail here; getInputStream() below throws IOException for
			// them, which is mapped to HTTPIOerror.
			conn.connect();
			if (m_debugLevel>1) {
				DebugLog ("Response: HTTP/"+conn.getResponseCode()+" "+conn.getResponseMessage());
				conn.getHeaderFields();
			}
		} catch (IOException e) {
			throw new UpdateException (UpdateException.HTTPIOerror, "Could not connect to the HTTP server: " + e.getMessage());
		}

		// Calculate the hash of the original file while downloading
		MessageDigest digest = getMD5digester();
		m_downloadSize = 0;
		m_downloadMD5 = "";

		InputStream in = null;
		try {
			// Get the stream and read the data
			if (gunzip_on_the_fly) in = new GZIPInputStream(conn.getInputStream());
			else in = conn.getInputStream();
			byte[] buffer = new byte[16384];
			int len;
			for (;;) {
				len = in.read(buffer);
				if (len<=0) break;
				// Progress is reported only when a file name is set and a listener is registered.
				// The done count is clamped, so with a total of 1000, reading 1200 bytes reports
				// 1000 of 1000.
				if (m_callbackFile != null) {
					if (m_callbackiface != null) {
						m_downloadDone += len;
						if (m_downloadDone > m_downloadTotal)
							m_downloadDone = m_downloadTotal;
						if (m_debugLevel>2) DebugLog ("Calling the interface callback: filename="+m_callbackFile+", bytesdownloaded=" + m_downloadDone + ", bytestotal="+m_downloadTotal);
						m_callbackiface.downloadingFile(m_callbackFile,m_downloadDone,m_downloadTotal);
						if (m_debugLevel>2) DebugLog ("Returned from the interface callback");
					}
				}
				// Stop is checked for every chunk of up to 16 KB before that chunk is written, so
				// a stopped download leaves a partial output, which the finally block closes.
				synchronized(this) {
					if (m_stopUpdate) { DebugLog ("Stopping the update as requested"); throw new UpdateException(UpdateException.Stopped, "Update stopped");	}
				}
				digest.update(buffer, 0, len);
				out.write(buffer, 0, len);
				m_downloadSize += len;
			}
			// A body that ends without a single byte is rejected, and m_downloadMD5 then stays
			// empty.
			if (len == -1 && m_downloadSize == 0) throw new UpdateException(UpdateException.HTTPIOerror, "Failed to read the original file: zero length returned");
			m_downloadMD5 = getMD5(digest.digest());
			DebugLog ("Successfully downloaded " + m_downloadSize + " bytes, MD5 " + m_downloadMD5);
		} catch (IOException e) {
			throw new UpdateException (UpdateException.HTTPIOerror, "HTTP I/O error: " + e.getMessage());
		} finally {
			// Both streams are closed here, so every caller passes a fresh stream and must not
			// reuse it afterwards; errors on close are ignored.
			try {
				if (in != null) in.close();
				out.close();
			} catch (IOException e) {
				// the data has been read or the error is already thrown
			}
			conn.disconnect();
		}
	}

	/** Save a byte array into a file */
	private void saveTempFile(byte[] buffer, String filename) throws UpdateException {
		try {
			FileOutputStream fout = new FileOutputStream (filename);
			fout.write(buffer);
			fout.close();
		} catch (FileNotFoundException e) {
			throw new UpdateException (UpdateException.InvalidTempPath, "Cannot create temporary file " + filename + ": " + e.getMessage());
		} catch (IOException e) {
			throw new UpdateException (UpdateException.InvalidTempPath, "Cannot write temporary file " + filename + ": " + e.getMessage());
		}
	}

	/** Copy a file from the temporary directory into the destination file */
	private void copyFile(String tempfile, String localFile) throws UpdateException {
		FileInputStream input;
		try {
			input = new FileInputStream (tempfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.InvalidTempPath, "Cannot open temporary file " + tempfile + ": " + e.getMessage());
		}

		// Create any subdirectories that may be needed
		File destfile = new File(localFile);
		// Missing parent directories are created so that manifest names with subdirectories can be
		// installed into new folders.
		File parentDir = destfile.getParentFile();
		if (parentDir != null && !parentDir.exists()) {
			if (!parentDir.mkdirs()) {
				throw new UpdateException(UpdateException.InvalidDatabasePath, "Cannot create the destination directory " + parentDir.getAbsolutePath());
			}
		}

		// Open the destination
		FileOutputStream output;
		try {
			// Opening a FileOutputStream truncates the existing database file and overwrites it in
			// place.
			output = new FileOutputStream(localFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.InvalidDatabasePath, "Cannot create the destination file " + localFile + ": " + e.getMessage());
		}

		// Copy over the data
		byte[] buffer = new byte[8192];
		try {
			for (;;) {
				int bytesRead = input.read(buffer);
				if (bytesRead <= 0) break;
				output.write(buffer, 0, bytesRead);
			}
			output.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.InvalidDatabasePath, "Cannot write the destination file "+localFile+": " + e.getMessage());
		}
	}

	/** Check whether the file resolves to a location inside the given directory */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator prevents prefix matches on siblings; for example, base "/data/db"
		// would otherwise accept "/data/db2/x".
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/** Get an instance of the digester */
	public static MessageDigest getMD5digester() throws UpdateException {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new UpdateException (UpdateException.PlatformError, "MD5 not supported: " + e.getMessage());
		}
	}

	/** Convert a digest byte array to a string */
	private String getMD5(byte[] digest) {
		// Builds two uppercase hex digits per byte, and the 0xFF mask stops sign extension, so
		// byte -1 becomes "FF" and a 16-byte MD5 becomes 32 characters. Callers compare the result
		// with equalsIgnoreCase, so the case used in the manifest does not matter.
		String out = "";
		for (byte aDigest : digest)
			out = out + String.format("%02X", aDigest & 0xFF);
		return out;
	}

	/** Call the debug callback interface that was registered (if it was registered) */
	private void DebugLog(String out) {
		if (m_debugiface != null) m_debugiface.addLog(out);
	}

	/**
	 * One work-list entry: url is null for files already staged, patchurl is null when no patch
	 * should be tried, downloadedTempFile is the staging path and downloadedLocalFile is the
	 * install target.
	 */
	class UpdatedFile {
		public String    remotefilename, downloadedTempFile, downloadedLocalFile, md5sum, url, patchurl;
		public int       downloadFullSize;
	}

	/** Sample main function for SDK debugging */
	public static void main(String[] args) throws Exception {
		// Takes the database directory and the server URL as arguments and stages in /tmp. The
		// listener prints only when the file name changes, so each file produces a single line
		// showing its first progress value.
		if (args.length == 2) {
			Updater updater = new Updater();
			updater.setPath(args[0]);
			updater.setURL(args[1],null);
			updater.setTempPath("/tmp");
			updater.setProgressListener(new UpdaterProgressInterface() { String lastfile="";
				public void downloadingFile(String filename, int bytesdownloaded, int bytestotal) {
					if (!lastfile.equals(filename)) {
						lastfile = filename;
						System.out.printf ("Downloading %s: %d of %d\n", filename,bytesdownloaded,bytestotal);
					}
				}
			});
			updater.setDebugListener(new DebuggingLogInterface(){ 
				public void addLog(String logstring) { System.out.printf("[DEBUG]: %s\n",logstring); }
			});
			updater.execute();
		} else {
			System.out.println("Usage: update <database directory> <URL>\n" );
		}
	}
}
