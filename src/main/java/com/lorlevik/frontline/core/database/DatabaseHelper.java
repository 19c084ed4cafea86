/*
 * Opens database.db through SQLiteOpenHelper at schema version 3. A fresh install gets the
 * procedure, project sequence and asset tables plus the jsonUrl index, and older schemas are
 * migrated on upgrade.
 */
package com.lorlevik.frontline.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "database.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(OfflineProceduresContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProjectSequenceContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProcedureAssetContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProceduresContract.CREATE_JSON_URL_INDEX_SQL);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Cases fall through: from version 1 both steps run, from 2 only the second. The sequence
        // table is never touched.
        switch (oldVersion) {
            case 1:
                db.execSQL(OfflineProceduresContract.ADD_UPDATE_STEP_COUNT_COLUMN_SQL);
            case 2:
                // Dropping and recreating discards every stored procedure and asset row.
                db.execSQL(OfflineProcedureAssetContract.ADD_DROP_TABLE_SQL);
                db.execSQL(OfflineProceduresContract.ADD_DROP_TABLE_SQL);

                db.execSQL(OfflineProceduresContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineProcedureAssetContract.CREATE_TABLE_SQL);
                // The index went away with its table, so it is built again.
                db.execSQL(OfflineProceduresContract.CREATE_JSON_URL_INDEX_SQL);
            default:
                // avoid fall through warning
        }
    }
}
