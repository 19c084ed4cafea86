/*
 * Names the offline procedure asset table and its columns, and holds the SQL that creates and
 * drops it.
 */
package com.lorlevik.frontline.core.database;

import android.provider.BaseColumns;

public interface OfflineProcedureAssetContract {

    String TABLE = "offlineProcedureAssets";

    /**
     * There is one row per user, local directory and local file name, so two procedures may each
     * hold a file of the same name. userId, localFileName and orgId are required.
     */
    String CREATE_TABLE_SQL =
            "create table " + TABLE + " ("
                    + OfflineProcedureAssetContract.Columns.USER_ID + " text NOT NULL,"
                    + OfflineProcedureAssetContract.Columns.LOCAL_FILE_NAME + " text NOT NULL,"
                    + OfflineProcedureAssetContract.Columns.ORG_ID + " text NOT NULL,"
                    + OfflineProcedureAssetContract.Columns.REMOTE_ASSET_URL + " text,"
                    + OfflineProcedureAssetContract.Columns.EXPERIENCE_URL + " text,"
                    + OfflineProcedureAssetContract.Columns.DOWNLOAD_STATUS + " text,"
                    + OfflineProcedureAssetContract.Columns.LOCAL_DIR_NAME + " text,"
                    + "CONSTRAINT offlineProcedureAssets_primary_key PRIMARY KEY("
                    + OfflineProcedureAssetContract.Columns.USER_ID + ", "
                    + OfflineProcedureAssetContract.Columns.LOCAL_DIR_NAME + ", "
                    + OfflineProcedureAssetContract.Columns.LOCAL_FILE_NAME + ")"
                    + ")";

    /**
     * Has no IF EXISTS, so it fails when the table is missing. The helper runs it when upgrading
     * from version 1 or 2.
     */
    String ADD_DROP_TABLE_SQL = "DROP TABLE " + TABLE;

    /**
     * BaseColumns adds the _ID name, yet the create statement defines no column by that name.
     */
    interface Columns extends BaseColumns {

        String USER_ID = "userId";

        /**
         * Status is stored as free text, and the schema places no limit on its values.
         */
        String DOWNLOAD_STATUS = "downloadStatus";
        String LOCAL_FILE_NAME = "localFileName";
        String ORG_ID = "orgId";
        String REMOTE_ASSET_URL = "remoteAssetUrl";
        String EXPERIENCE_URL = "experienceUrl";
        String LOCAL_DIR_NAME = "localDirName";
    }
}
