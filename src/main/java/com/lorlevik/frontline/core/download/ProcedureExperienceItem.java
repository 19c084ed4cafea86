/*
 * Describes one procedure for display and launch. Instances come from same-package code such as
 * ProcedureItemBuilder, since the constructor is package-private. Most fields are final; the
 * title, thumbnail URL, step count and progress can change, and only this package can set the
 * progress, the thumbnail and the downloaded folder name. The two path methods turn a folder under
 * OfflineProceduresHelper's offline projects directory into a file URI string, and they prefer
 * lastDownloadedDirectoryName over localDirectoryName.
 */
package com.lorlevik.frontline.core.download;

import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.database.OfflineProceduresDao;

import java.io.File;

public class ProcedureExperienceItem {
    private final int id;
    private final String description;
    private final String experienceUrl;
    private final String jsonUrl;
    private final String localDirectoryName;
    private final OfflineProceduresDao.ProcedureStatus procedureStatus;
    private final String resourceId;
    private final long totalMemory;
    /**
     * This is boxed, unlike the constructor's int, so setStepCount can later store null even
     * though every built item starts with a number.
     */
    private Integer stepCount;
    private final String eTag;
    private final String lastModified;
    private String title;
    private String thumbnailUrl;
    /**
     * Set by the builder and later through the package-private setProgressPercentage; no range is
     * enforced here.
     */
    private int progressPercentage;

    // When set, used in place of localDirectoryName to resolve local files.
    private String lastDownloadedDirectoryName;

    /**
     * The arguments are positional and several are Strings, so callers must keep this exact order;
     * ProcedureItemBuilder.build follows it.
     */
    ProcedureExperienceItem(int id,
                            String description,
                            String experienceUrl,
                            String jsonUrl,
                            String title,
                            String thumbnailUrl,
                            String localDirectoryName,
                            OfflineProceduresDao.ProcedureStatus procedureStatus,
                            int progressPercentage,
                            String resourceId,
                            long totalMemory,
                            int stepCount,
                            String eTag, String lastModified) {

        this.id = id;
        this.description = description;
        this.experienceUrl = experienceUrl;
        this.jsonUrl = jsonUrl;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.localDirectoryName = localDirectoryName;
        this.progressPercentage = progressPercentage;
        this.procedureStatus = procedureStatus;
        this.resourceId = resourceId;
        this.totalMemory = totalMemory;
        this.stepCount = stepCount;
        this.eTag = eTag;
        this.lastModified = lastModified;
    }

    public OfflineProceduresDao.ProcedureStatus getProcedureStatus() {
        return procedureStatus;
    }

    public String getExperienceUrl() {
        return experienceUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getJsonUrl() {
        return jsonUrl;
    }

    public String getResourceId() {
        return resourceId;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public Integer getStepCount() {
        return stepCount;
    }

    public String getLocalDirectoryName() {
        return localDirectoryName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public String geteTag() {
        return eTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getThumbnailUrlPath() {
        // Without a thumbnail name there is nothing to resolve, so null is returned instead of a
        // folder URI.
        if (thumbnailUrl == null) {
            return null;
        }

        String folderName = localDirectoryName;
        if (lastDownloadedDirectoryName != null) {
            folderName = lastDownloadedDirectoryName;
        }

        // The name is appended to the folder URI string as it is. File.toURI adds a trailing slash
        // only when the folder exists as a directory. For example, folder abc under /d with
        // thumbnail t.png gives file:/d/abc/t.png when abc exists, but file:/d/abct.png when it
        // does not.
        return new File(OfflineProceduresHelper.getInstance(FrontlineApplication.getContext()).getOfflineProjectsDir(), folderName).toURI().toString() + thumbnailUrl;
    }

    void setLastDownloadedDirectoryName(String lastDownloadedDirectoryName) {
        this.lastDownloadedDirectoryName = lastDownloadedDirectoryName;
    }

    public String getProcedureLaunchUrlPath() {
        // Unlike the thumbnail path, this has no fallback to localDirectoryName. It stays null
        // until setLastDownloadedDirectoryName is called, and then it points at the file named by
        // ProcedureItemBuilder.getJSONFileName inside that folder, with the same trailing-slash
        // rule as above.
        if (lastDownloadedDirectoryName != null) {
            return new File(OfflineProceduresHelper.getInstance(FrontlineApplication.getContext()).getOfflineProjectsDir(), lastDownloadedDirectoryName).toURI().toString() + ProcedureItemBuilder.getJSONFileName();
        } else {
            return null;
        }
    }

    void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setStepCount(Integer stepCount) {
        this.stepCount = stepCount;
    }

    void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }


}
