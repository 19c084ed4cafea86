/*
 * Names the offline procedures table and its columns. It holds the SQL that creates the table,
 * indexes jsonUrl, adds the stepCount column to old schemas and drops the table. DatabaseHelper
 * runs these statements on install and upgrade.
 */
package com.lorlevik.frontline.core.database;

import android.provider.BaseColumns;

public interface OfflineProceduresContract {

    String TABLE = "offlineProcedures";

    /**
     * Used as the index name, not as SQL.
     */
    String CREATE_JSON_URL_INDEX = TABLE + "_jsonUrl_idx";

    /**
     * The primary key includes downloadStatus, so one user may hold several rows for the same URL
     * as long as their statuses differ.
     */
    String CREATE_TABLE_SQL =
            "create table " + TABLE + " ("
                    + Columns.USER_ID + " text NOT NULL,"
                    + Columns.URL + " text NOT NULL,"
                    + Columns.ORG_ID + " text NOT NULL,"
                    + Columns.RESOURCE_ID + " text,"
                    + Columns.TITLE + " text,"
                    + Columns.DESCRIPTION + " text,"
                    + Columns.LOCAL_DIR_NAME + " text,"
                    + Columns.JSON_URL + " text,"
                    + Columns.THUMBNAIL_URL + " text,"
                    + Columns.DOWNLOAD_STATUS + " text,"
                    + Columns.TOTAL_MEMORY + " integer,"
                    + Columns.STEP_COUNT + " integer,"
                    + Columns.PROCEDURE_ETAG + " text,"
                    + Columns.PROCEDURE_LAST_MODIFIED + " integer,"
                    + Columns.CREATION_DATE + " integer,"
                    + Columns.LAST_UPDATED + " integer,"
                    + "CONSTRAINT offlineProcedures_primary_key PRIMARY KEY("
                    + OfflineProceduresContract.Columns.USER_ID + ", "
                    + OfflineProceduresContract.Columns.URL + ", "
                    + OfflineProceduresContract.Columns.DOWNLOAD_STATUS + ")"
                    + ")";

    /**
     * IF NOT EXISTS makes rerunning this harmless when the table already has the index.
     */
    String CREATE_JSON_URL_INDEX_SQL = "create index if not exists "
            + CREATE_JSON_URL_INDEX
            + " on "
            + TABLE
            + "("
            + Columns.JSON_URL
            + ")";

    /**
     * SQLite rejects adding a column that already exists, so this fits only tables lacking
     * stepCount, as in the version 1 upgrade.
     */
    String ADD_UPDATE_STEP_COUNT_COLUMN_SQL =
            "ALTER TABLE "
                    + TABLE
                    + " ADD "
                    + Columns.STEP_COUNT
                    + " integer";

    /**
     * Has no IF EXISTS, so it fails if the table is absent.
     */
    String ADD_DROP_TABLE_SQL = "DROP TABLE " + TABLE;

    interface Columns extends BaseColumns {

        String USER_ID = "userId";

        String URL = "url";
        String ORG_ID = "orgId";
        String RESOURCE_ID = "resourceId";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String LOCAL_DIR_NAME = "localDirName";
        String JSON_URL = "jsonUrl";
        /**
         * Unlike the camelCase names, this column is stored as thumbnail_url.
         */
        String THUMBNAIL_URL = "thumbnail_url";
        String DOWNLOAD_STATUS = "downloadStatus";
        String TOTAL_MEMORY = "totalMemory";
        String STEP_COUNT = "stepCount";
        String PROCEDURE_ETAG = "procedureETag";
        String PROCEDURE_LAST_MODIFIED = "procedureLastModified";
        String CREATION_DATE = "creationDate";
        String LAST_UPDATED = "lastUpdated";
    }
}
