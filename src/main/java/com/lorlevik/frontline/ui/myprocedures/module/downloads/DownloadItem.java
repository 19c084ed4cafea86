/*
 * Immutable value for one row of the downloads list, holding its display data plus the stored
 * download status and progress; only code in this package can construct it.
 */
package com.lorlevik.frontline.ui.myprocedures.module.downloads;

import com.lorlevik.frontline.core.database.OfflineProceduresDao;

public class DownloadItem {
    public final String title;
    public final String procedureResourceId;
    public final OfflineProceduresDao.ProcedureStatus status;
    public final String localProcUrl;
    /**
     * totalSteps and progressPercent are boxed Integers, so either can be null.
     */
    public final Integer totalSteps;
    public final String thumbnailUrl;
    public final Integer progressPercent;

    DownloadItem(String title, String procedureResourceId, OfflineProceduresDao.ProcedureStatus status, String localProcUrl, Integer totalSteps,
                 String thumbnailUrl, Integer progressPercent) {
        this.title = title;
        this.procedureResourceId = procedureResourceId;
        this.status = status;
        this.localProcUrl = localProcUrl;
        this.totalSteps = totalSteps;
        this.thumbnailUrl = thumbnailUrl;
        this.progressPercent = progressPercent;
    }
}
