/*
 * Copies logcat output into a text file in a folder named after the app under the public Documents
 * directory on external storage. prepareLogging checks the storage write permission and skips the
 * work if a capture task is still running. Once the current file passes the size cap, it moves
 * that file into a single archive slot. It then makes sure the current file exists and submits a
 * LogCatRunnable to a one-thread executor. logCatRunner is the shared state that keeps a second
 * capture from starting, and getLogFiles reports whichever of the two files exist.
 */
package com.lorlevik.frontline.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.lorlevik.frontline.R;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for configuring capture of logcat output into a log file.
 */
public final class LogConfigurator {
    /**
     * Logger for this class
     */
    private static final FrontlineLogger log = new FrontlineLogger(LogConfigurator.class);

    /**
     * 1 MiB, that is 1,048,576 bytes; it is checked only when prepareLogging runs, so the file
     * keeps growing past it while a capture is running.
     */
    private static final long MAX_LOG_FILE_SIZE = 1 * 1024 * 1024;

    private static final String LOG_FILE_NAME = "logfile.txt";

    private static final String ARCHIVE_LOG_FILE_NAME = "logfile-previous.txt";

    /**
     * Future of the most recently submitted capture; null until the first submission, and read and
     * written only in prepareLogging.
     */
    private static Future<?> logCatRunner;

    /**
     * One thread and an unbounded queue, so capture tasks run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService threadPool =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    DPUtilities.getNamedThreadFactory("LogCatCollector"));

    public static void prepareLogging(Context context) {
        // Without the permission nothing is started; a later call after the permission is granted
        // starts the capture.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (logCatRunner != null && !logCatRunner.isDone()) {
            // The logging thread is still running.
            return;
        }

        File logFile = getLogFile(context);
        if (logFile == null) {
            return;
        }

        // Archive the logfile once it has grown too large.
        if (logFile.length() > MAX_LOG_FILE_SIZE) {
            // The old archive is deleted first so that the rename can take its name, which means
            // at most one previous file is kept and an older archive is lost.
            File archiveLogFile = LogConfigurator.getArchiveFile(context);
            if (archiveLogFile != null) {
                archiveLogFile.delete();
                logFile.renameTo(archiveLogFile);
                // Inform the media scanner we have a new archived log file.
                new SingleFileMediaScanner(context, archiveLogFile.getAbsolutePath());
            }
        }

        // Check if the log file exists before we create it.
        boolean logFileExists = logFile.exists();

        // Have now archived the old file (if needed). Now open/create the current log file.
        try {
                // Opening in append mode and closing at once creates a missing file without
                // truncating an existing one.
                new FileOutputStream(logFile, true).close();

            // Inform the media scanner we have a new log file.
            if (!logFileExists) {
                new SingleFileMediaScanner(context, logFile.getAbsolutePath());
            }
        } catch (IOException e) {
            log.e("Failed to create or open log file", e);
            // Restores the thread's interrupt flag if the IOException is a non-timeout
            // InterruptedIOException.
            FrontlineUtils.interruptThreadIfAppropriate(e);
            return;
        }

        log.d("Log capture starting...");

        logCatRunner = threadPool.submit(new LogCatRunnable(logFile));
    }

    /**
     * Null when external storage is not mounted or the Documents directory cannot be obtained.
     */
    static File getLogFile(Context context) {
        File output = getApplicationOutputDirectory(context);
        if (output == null) {
            return null;
        }
        return new File(output, LOG_FILE_NAME);
    }

    static File getArchiveFile(Context context) {
        File output = getApplicationOutputDirectory(context);
        if (output == null) {
            return null;
        }
        return new File(output, ARCHIVE_LOG_FILE_NAME);
    }

    /**
     * Retrieve any/all log files.
     *
     * @param context  The context to use as the basis.
     * @return A non-null collection of valid (existing) log files.
     */
    public static Collection<File> getLogFiles(Context context) {
        // Holds the current file first, then the archive, so the list has between zero and two
        // entries.
        ArrayList<File> logFiles = new ArrayList<>(2);
        File candidates[] = new File[2];
        candidates[0] = getLogFile(context); // the current one
        candidates[1] = getArchiveFile(context); //the previous one
        for (int i = 0; i < candidates.length; i++) {
            File candidate = candidates[i];
            if ((candidate != null) && candidate.exists()) {
                logFiles.add(candidate);
            }
        }
        return logFiles;
    }

    private static File getApplicationOutputDirectory(Context context) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            log.e("getApplicationOutputDirectory: External storage is not currently mounted");
            return null;
        }
        File documentsDirectory;
        try {
            documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } catch (Exception e) {
            log.e("Failed to get external storage public directory", e);
            return null;
        }
        // The folder name comes from the localized app_name string; mkdirs creates the folder if
        // it is missing and leaves an existing one as it is.
        String appName = FrontlineUtils.getString(context, R.string.app_name);
        File mediaStorageDir = new File(documentsDirectory, appName);
        mediaStorageDir.mkdirs();
        return mediaStorageDir;
    }


    /**
     * Runs the logcat command and appends every non-empty line to the output file until logcat's
     * output stream ends.
     */
    private static final class LogCatRunnable implements Runnable {
        private final File outputFile;

        /**
         * Indexed by the state in run. For example, if exec throws, state is 1, so the message
         * logged is "Cannot start logcat process".
         */
        private static final String errorMessages[] = {
                "Cannot open log output stream",
                "Cannot start logcat process",
                "Cannot open logcat input stream",
                "Error while reading from logcat",
                "Cannot close logcat input stream",
                "Cannot close log output stream"
        };

        LogCatRunnable(File outputFile) {
            this.outputFile = outputFile;
        }

        @Override
        public void run() {
            // Index into errorMessages describing the stage reached so far.
            int state = 0;
            try {
                try (final FileOutputStream fileOutputStream = new FileOutputStream(outputFile, true)) {
                    state = 1;
                    try (final PrintStream outputStream = new PrintStream(fileOutputStream)) {
                        final Process process = Runtime.getRuntime().exec(new String[]{"logcat"});
                        state = 2;
                        try (final InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream())) {
                            try (final BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                                log.d("Log capture started");
                                state = 3;
                                String line;
                                // Without -d, logcat keeps streaming, so this loop normally blocks
                                // for the life of the process and ends only when the stream
                                // closes.
                                while ((line = bufferedReader.readLine()) != null) {
                                    if (line.length() > 0) {
                                        outputStream.println(line);
                                    }
                                }
                                state = 4;
                            }
                        }
                        // Reaching 5 means the reader closed cleanly, so a later failure can only
                        // come from closing the output streams.
                        state = 5;
                    }
                }
            } catch (Exception e) {
                log.e(errorMessages[state], e);
            }

        }
    }

}
