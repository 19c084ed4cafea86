package com.lorlevik.frontline.core;

import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Delete the given files and, if any of them are directories, recursively
     * delete their contents.
     * @param log FrontlineLogger which is used for logging the success or lack thereof
     * of the delete operations.
     * @param files Files to be deleted
     */
    public static void deleteFiles(FrontlineLogger log, File[] files) {
        // A null array is ignored. File.listFiles() returns null for an unreadable directory.
        if (files != null) {
            for (File file : files)
                deleteFile(log, file);
        }
    }

    /** Delete the given File and, if it's a directory, recursively delete its contents.
     * @param log FrontlineLogger which is used for logging the success or lack thereof
     * of the delete operations.
     * @param file File to be deleted
     */
    private static void deleteFile(FrontlineLogger log, File file) {
        boolean isDirectory = file.isDirectory();
        if (isDirectory) {
            // Children go first because File.delete() fails on a non-empty directory.
            deleteFiles(log, file.listFiles());
        }
        String label = isDirectory ? "directory" : "file";
        // A failed delete is only logged and the remaining files are still processed. The caller
        // is not told.
        if (file.delete()) {
            log.log(Log.DEBUG, "Deleted %s: %s", label, file);
        } else {
            log.log(Log.ERROR, "Failed to delete %s: %s", label, file);
        }
    }
}
