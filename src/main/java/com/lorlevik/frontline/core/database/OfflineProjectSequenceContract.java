/*
 * Defines a table named nextProjectNumber with a single integer column, created on install and
 * left alone by every upgrade.
 */
package com.lorlevik.frontline.core.database;

import android.provider.BaseColumns;

public interface OfflineProjectSequenceContract {

    String TABLE = "nextProjectNumber";

    String CREATE_TABLE_SQL =
            "create table " + TABLE + " ("
                    + OfflineProjectSequenceContract.Columns.SEQUENCE_VALUE + " integer)";

    interface Columns extends BaseColumns {
        String SEQUENCE_VALUE = "sequenceValue";
    }
}
