/*
 * Collects procedure fields through chained setters and passes them to ProcedureExperienceItem's
 * package-private constructor in build. Fields that are never set keep Java defaults, so the id,
 * progress, memory and step count are 0 and the object fields are null. Nothing is reset after
 * build, so one builder can produce several items that share earlier values. It also exposes fixed
 * local file names to the package through static getters.
 */
package com.lorlevik.frontline.core.download;

import com.lorlevik.frontline.core.database.OfflineProceduresDao;

public class ProcedureItemBuilder {
    private int id;
    private String description;
    private String experienceUrl;
    private String jsonUrl;
    private String localDirectoryName;
    private String title;
    private String resourceId;
    private String thumbnailUrl;
    private int progressPercentage;
    private long totalMemory;
    private int stepCount;
    private OfflineProceduresDao.ProcedureStatus procedureStatus;
    private String eTag;
    private String lastModified;

    /**
     * Each static getter below returns one of these constants;
     * ProcedureExperienceItem.getProcedureLaunchUrlPath appends the value from getJSONFileName to
     * the downloaded folder URI.
     */
    private static final String LOCAL_JSON_FILE_NAME = "experienceConfigFile";
    private static final String LOCAL_THUMBNAIL_FILE_NAME = "thumbnailFile";
    private static final String LOCAL_PROCEDURE_FILE_NAME = "procedureFile";


    public ProcedureItemBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public ProcedureItemBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public ProcedureItemBuilder setResourceId(String resourceId){
        this.resourceId = resourceId;
        return this;
    }

    public ProcedureItemBuilder setExperienceUrl(final String experienceUrl) {
        this.experienceUrl = experienceUrl;
        return this;
    }

    public ProcedureItemBuilder setJsonUrl(final String jsonUrl) {
        this.jsonUrl = jsonUrl;
        return this;
    }

    /**
     * Fills localDirectoryName, which ProcedureExperienceItem uses for the thumbnail path when no
     * last downloaded folder name has been set.
     */
    public ProcedureItemBuilder setDirectoryName(final String localDirectoryName) {
        this.localDirectoryName = localDirectoryName;
        return this;
    }

    public ProcedureItemBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public ProcedureItemBuilder setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    public ProcedureItemBuilder setProcedureStatus(final OfflineProceduresDao.ProcedureStatus procedureStatus) {
        this.procedureStatus = procedureStatus;
        return this;
    }

    public ProcedureItemBuilder setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
        return this;
    }

    public ProcedureItemBuilder setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
        return this;
    }

    /**
     * Stored as an int, so the built item's boxed step count always starts non-null, and is 0 when
     * never set.
     */
    public ProcedureItemBuilder setStepCount(int stepCount) {
        this.stepCount = stepCount;
        return this;
    }

    public ProcedureItemBuilder seteTag(String eTag) {
        this.eTag = eTag;
        return this;
    }

    public ProcedureItemBuilder setLastModified(String lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Each call creates a new item from the current values. The argument order must match the
     * constructor's, because swapping two String arguments would still compile.
     */
    public ProcedureExperienceItem build() {
        return new ProcedureExperienceItem(
                this.id,
                this.description,
                this.experienceUrl,
                this.jsonUrl,
                this.title,
                this.thumbnailUrl,
                this.localDirectoryName,
                this.procedureStatus,
                this.progressPercentage,
                this.resourceId,
                this.totalMemory,
                this.stepCount,
                this.eTag,
                this.lastModified
        );

    }

    /**
     * Package-private, so only classes in this package can read these names.
     */
    static String getJSONFileName() {
        return LOCAL_JSON_FILE_NAME;
    }

    static String getLocalThumbnailFileName() {
        return LOCAL_THUMBNAIL_FILE_NAME;
    }

    static String getProcedureFileName() {
        return LOCAL_PROCEDURE_FILE_NAME;
    }
}
