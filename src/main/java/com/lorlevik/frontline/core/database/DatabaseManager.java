package com.lorlevik.frontline.core.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;

/**
 * Creates and manages access to a shared database instance
 */

public class DatabaseManager {

    private static DatabaseManager instance;

    private static SQLiteOpenHelper mDatabaseHelper;

    // Access only via shared database
    private SQLiteDatabase mDatabase;

    /**
     * Counts open SharedDB handles. The database closes when the count returns to zero.
     */
    private int mOpenCounter;

    /**
     * Must be called before first use of instance
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // Later calls are ignored, so the first helper stays in use.
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * The only way to access the database; the database stays open while any instance is open
     */
    SharedDB getSharedDatabase() {
        // Each call opens a handle that must be closed exactly once.
        return new SharedDB();
    }

    private synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;

        // Opened lazily and reused until the count drops to zero.
        if (mDatabase == null)
            mDatabase = mDatabaseHelper.getWritableDatabase();
        return mDatabase;
    }

    private synchronized void closeDatabase() {
        // Closes must balance opens, or the count no longer reaches zero at the right time.
        mOpenCounter--;

        if (mOpenCounter == 0) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Access the shared database single instance via this inner class
     */
    final class SharedDB implements Closeable {

        private SQLiteDatabase mDB;

        private SharedDB() {
            mDB = openDatabase();
        }

        SQLiteDatabase getDB() {
            return mDB;
        }

        /*
         * Must be called to avoid a leak
         */
        @Override
        public void close() {
            closeDatabase();
            // After close, getDB returns null.
            mDB = null;
        }
    }
}
