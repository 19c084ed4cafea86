/*
 * Holds an offline procedure's config JSON string, asset map, step count and thumbnail, which are
 * fixed at construction, plus a last-modified date that is set afterwards.
 */
package com.lorlevik.frontline.core.download;

import java.util.Map;

public class OfflineProcedureMetadata {
    public final Map<String, String> assetMapping;
    public final String updatedProcedureConfigJSON;
    public final String thumbnail;
    public final int stepCount;



    /**
     * Boxed, so it stays null until setLastModifiedDate is called.
     */
    private Long lastModifiedDate;

    /**
     * The map reference is stored as passed, so later changes the caller makes to that map show up
     * here.
     */
    public OfflineProcedureMetadata(String updatedProcedureConfigJSON, Map<String, String> assetMapping,int stepCount, String offlineThumbnail) {
        this.updatedProcedureConfigJSON = updatedProcedureConfigJSON;
        this.assetMapping = assetMapping;
        this.stepCount = stepCount;
        this.thumbnail=offlineThumbnail;
    }


    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }
}
