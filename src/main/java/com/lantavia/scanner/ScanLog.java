/*
 * Queues log lines from any thread and has one background thread append them to events.0.txt in a
 * scanlog folder under the app's files directory, moving older content down to events.9.txt. init
 * builds the single instance, which computes the folder path and starts the writer thread; write
 * only enqueues. The writer prepares the ten file slots, opens the current file in append mode,
 * then takes lines one at a time, dropping them when free space is low and rotating once the byte
 * count passes the size cap. MeasureOutputStream carries that byte count, seeded with the file's
 * existing length.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bd.android.connect.BDUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.DateTimeUtils;

/**
 * <p>
 * Writes scan log lines to a set of rotating text files in the
 * application's files directory, using a background writer thread.
 */
public class ScanLog {
    private static final String TAG = "ScanLog";
    private static final boolean DEBUG = BDUtils.DEBUG;
    public static final String SCANLOG_FOLDER = "scanlog";

    /**
     * A queued message equal to this ends the writer loop; it goes through the normal write path
     * first, and the file is closed after the loop ends.
     */
    public static final String STOP_THREAD = "STOP";
    private Thread logWriterThread;
    private BlockingQueue<String> logItems;
    /**
     * Number of rotation slots, events.0.txt through events.9.txt.
     */
    private final int fileCount = 10;
    /**
     * Size cap of 1,048,576 bytes (1 MiB), checked once at start and after each written line.
     */
    private final long maxSize = 1024 * 1024;
    /**
     * Lines are dropped while the volume has less than 256 MiB (268,435,456 bytes) free.
     */
    private final long minFreeSpace = 256 * 1024 * 1024;
    /**
     * 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000; the final 1000L makes the
     * product long, since it exceeds int range.
     */
    private final long maxFileAge = 30 * 24 * 60 * 60 * 1000L;
    private File baseLoggingDir;
    /**
     * Index 0 is the file being written; higher indexes hold older content.
     */
    private File[] files;
    /**
     * Only the writer thread touches this stream, through flush, closeFile and initOutputStream.
     */
    private MeasureOutputStream outs;

    /**
     * Set by init; getInstance throws while it is still null, and a later init replaces it with a
     * new instance that starts its own writer thread.
     */
    private static ScanLog ourInstance;


    /**
     * This function must be called once, somewhere
     * in the Application's onCreate method, in order
     * to initialize required data to be used for logging.
     */
    public static void init(Context applicationContext) {
        if (applicationContext == null) {
            return;
        }
        ourInstance = new ScanLog(applicationContext.getApplicationContext());
    }

    private ScanLog(Context applicationContext) {
        if (DEBUG) Log.d(TAG, "constructor");

        logItems = new LinkedBlockingQueue<>();

        // Only the path is built here; the folder itself is created on the writer thread by
        // initFilenames.
        baseLoggingDir = new File(applicationContext.getFilesDir().getPath() + File.separator + SCANLOG_FOLDER);
        if (DEBUG) Log.d(TAG, "logs will be created in " + baseLoggingDir.getPath());
        if (DEBUG) Log.d(TAG, "start the writer thread");
        tryCreateConsumerThread();
    }

    private static ScanLog getInstance() {
        if (ourInstance == null) {
            throw new RuntimeException("This class needs a context. Did you call init() in Application.onCreate()?");
        }
        return ourInstance;
    }

    public static void write(String message) {
        getInstance().writeToQueue(message);
    }

    private void writeToQueue(String message) {
        // The queue is unbounded, so offer does not wait for capacity and callers never wait on
        // file I/O.
        logItems.offer(message);
    }

    /**
     * Skips a stream already closed by closeFile and ignores flush errors, so one failed flush
     * does not end the loop.
     */
    private void flush() {
        if (outs != null) {
            try {
                if (!outs.isClosed()) {
                    outs.flush();
                }
            } catch (IOException e) {}
        }
    }

    private void tryCreateConsumerThread() {
        if (DEBUG) Log.d(TAG, "tryCreateConsumerThread");
        // A new thread is started only when none exists or the previous one has ended.
        if (logWriterThread == null || !logWriterThread.isAlive()) {
            if (DEBUG) Log.d(TAG, "actually creating the runnable");
            Runnable consumer = new Runnable() {
                @Override
                public void run() {
                    writeToFileLoop();
                }
            };

            logWriterThread = new Thread(consumer, "scanLogWriter");
            logWriterThread.start();
        }
    }

    /**
     * Returns false when the path is an ordinary file or cannot be created; otherwise fills the
     * ten slots and deletes existing files last modified more than 30 days ago. The folder and
     * existing files are made readable by all users and the folder searchable; failures there are
     * only logged.
     */
    private boolean initFilenames() {
        if (baseLoggingDir.exists() && !baseLoggingDir.isDirectory()) {
            if (DEBUG) Log.d(TAG, "logging dir is not a dir");
            return false;
        } else if (!baseLoggingDir.exists()){
            if (!baseLoggingDir.mkdirs()) {
                if (DEBUG) Log.d(TAG, "couldn't create logging directory");
                return false;
            }
        }

        if (baseLoggingDir.setReadable(true, false)) {
            if (DEBUG) Log.d(TAG, "made logging dir readable");
        }
        if (baseLoggingDir.setExecutable(true, false)) {
            if (DEBUG) Log.d(TAG, "made logging dir listable");
        }


        String textFileNameBase = baseLoggingDir.getPath() + File.separator + "events";

        files = new File[fileCount];
        long now = DateTimeUtils.currentTimeMillis();
        for (int i = 0; i < fileCount; ++i) {
            files[i] = new File(textFileNameBase + "." + i + ".txt");
            if (files[i].exists()) {
                if (files[i].setReadable(true, false)) {
                    if (DEBUG) Log.d(TAG, "made current file readable on init");
                }
                if (DEBUG) Log.d(TAG, "checking " + files[i].getPath() + " for logging");
                long age = now - files[i].lastModified();
                if ( age > maxFileAge) {
                    boolean deleted = files[i].delete();
                    if (DEBUG) Log.d(TAG, "deleting " + files[i].getPath() + ". Last modified " + (age) + "ms ago (too old): " + (deleted ? "success" : "failure"));
                }
            } else if (DEBUG) {
                Log.d(TAG, "new file for logging: " + files[i].getPath() + " added for possible future use");
            }
        }

        return true;
    }

    /**
     * The current file is closed before rotation renames it, and the stream then reopens on slot
     * 0, which after rotation no longer holds the old content.
     */
    private void findNextOutputFile() {
        if (DEBUG) Log.d(TAG, "finding next output");
        closeFile();
        rotateFiles();
        initOutputStream();
    }

    private void closeFile() {
        if (outs != null) {
            try {
                if (DEBUG) Log.d(TAG, "closing");
                outs.close();
                if (DEBUG) Log.d(TAG, "closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initOutputStream() {
        if (DEBUG) Log.d(TAG, "initializing output stream to " + files[0].getPath());
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Seeding the counter with the existing length makes the size check include earlier
            // writes; e.g. a 900,000-byte file passes the 1,048,576 cap after 148,577 more bytes.
            long len = files[0].exists() ? files[0].length() : 0;
            if (DEBUG) Log.d(TAG, "file length is " + len);
            // The true flag opens in append mode, so existing lines are kept.
            fos = new FileOutputStream(files[0], true);
            if (files[0].setReadable(true, false)) {
                if (DEBUG) Log.d(TAG, "made current file readable on open");
            }
            bos = new BufferedOutputStream(fos);
            outs = new MeasureOutputStream(bos, len);
        } catch (FileNotFoundException e) {
            if (DEBUG) Log.d(TAG, "can't init output, no file found");
        } catch (Exception ex) {
            // On other failures the partly opened streams are closed and outs keeps its previous
            // value.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException exc) {
            }
        }
    }

    /**
     * Walks from the last slot down so nothing is overwritten: slot 9 is deleted, then 8 becomes
     * 9, and so on until 0 becomes 1. A file untouched for 30 days is deleted instead of moved; a
     * missing file reports lastModified 0, so it also takes the delete branch. Returns whether
     * every delete and rename succeeded.
     */
    private boolean rotateFiles() {
        if (DEBUG) Log.d(TAG, "rotating files");
        boolean success = true;
        for (int i = fileCount - 1; i > 0; --i) {
            if (files[i].exists()) {
                if (DEBUG) Log.d(TAG, "deleting " + files[i].getPath() + " because it just got rotated out of existence");
                success &= files[i].delete();
            }
            long age = DateTimeUtils.currentTimeMillis() - files[i - 1].lastModified();
            if ( age < maxFileAge) {
                success &= files[i - 1].renameTo(files[i]);
                if (DEBUG) Log.d(TAG, "file renamed to " + files[i].getPath() + ". Last modified " + (age) + "ms ago");
            } else {
                if (DEBUG) Log.d(TAG, "deleting " + files[i - 1].getPath() + ". Last modified " + (age) + "ms ago (too old)");
                success &= files[i - 1].delete();
            }
        }
        return success;
    }

    private void writeToFileLoop() {
        if (DEBUG) Log.d(TAG, "initializing files and stuff");
        // Without the logging folder no stream is opened: outs stays null and lines are dropped.
        boolean filesReady = initFilenames();

        if (DEBUG) Log.d(TAG, "append to older or init a new file?");
        // At start, a current file already above 1 MiB is rotated away first; otherwise it is
        // appended to, or created when absent.
        if (filesReady && null != files[0] && files[0].exists() && files[0].length() > maxSize) {
            if (DEBUG) Log.d(TAG, "need a new file since the current one exceeds the maximum file length");
            findNextOutputFile();
        } else if (filesReady) {
            if (DEBUG) Log.d(TAG, "no need to rotate logs, first file in list will do");
            initOutputStream();
        }

        if (DEBUG) Log.d(TAG, "logging loop begins");

        String data = null;
        do {
            try {
                // take blocks until a line arrives. If interrupted, data keeps its previous value:
                // null on the first pass ends the loop, otherwise the loop waits again.
                data = logItems.take();
                if (DEBUG) Log.d(TAG, "consuming: " + data);
                // Free space is queried for every line; e.g. 200 MiB available is below the 256
                // MiB floor, so the line is dropped and 200 is logged.
                long avail = getFreeSpace(baseLoggingDir);
                if (avail < minFreeSpace) {
                    long mb = avail / 1024 / 1024;
                    if (DEBUG) Log.d(TAG, "not enough space available (" + mb + "MB). ignoring the logs");
                } else if (null != outs) {
                    outs.write(data.getBytes("UTF-8"));
                    outs.write("\n".getBytes());
                    // Flushing each line pushes it through the buffer to the file right away.
                    flush();
                    // Checked after writing, so a file can end over 1 MiB by up to the last line's
                    // length.
                    if (outs.getLength() > maxSize) {
                        if (DEBUG) Log.d(TAG, "over the top, search for a new one");
                        findNextOutputFile();
                    }
                } else {
                    if (DEBUG) Log.d(TAG, "not writing");
                }
            } catch (InterruptedException | IOException e) {
                if (DEBUG) Log.d(TAG, "interrupted");
                e.printStackTrace();
            }
        } while (null != data && !data.equals(STOP_THREAD));

        // Reached once the stop marker ends the loop; closing releases the current file.
        closeFile();
    }

    /**
     * Returns 0 when StatFs fails, which the caller treats as too little space. On older APIs the
     * int block size and count are widened to long before multiplying so large volumes do not
     * overflow int.
     */
    private static long getFreeSpace(File path) {
        long freeSpace = 0L;
        try {
            final StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                freeSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
        } catch (Exception e) {}
        return freeSpace;
    }


    /**
     * Passes bytes through to the wrapped stream and counts them; OutputStream.write(byte[])
     * delegates to the three-argument write, so whole arrays are counted there.
     */
    static class MeasureOutputStream extends OutputStream {
        OutputStream wrapped;
        long length;
        private boolean mClosed = false;

        public MeasureOutputStream(OutputStream os, long length) {
            wrapped = os;
            this.length = length;
        }

        public MeasureOutputStream(OutputStream os) {
            this(os, 0L);
        }

        @Override
        public void write(int oneByte) throws IOException {
            wrapped.write(oneByte);
            ++length;
        }

        @Override
        public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
            wrapped.write(buffer, offset, count);
            length += count;
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
            // The flag is set only after the wrapped close returns; if that throws, isClosed stays
            // false.
            mClosed = true;
        }

        @Override
        public void flush() throws IOException {
            wrapped.flush();
        }

        public long getLength() {
            return length;
        }

        boolean isClosed() {
            return mClosed;
        }
    }
}
