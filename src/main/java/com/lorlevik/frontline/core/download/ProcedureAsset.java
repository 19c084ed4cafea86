/*
 * Tracks one downloadable asset as a remote URL, a local file path and an AssetStatus from
 * OfflineProceduresDao; the path and the status can be replaced through setters, while the URL
 * cannot.
 */
package com.lorlevik.frontline.core.download;

import com.lorlevik.frontline.core.database.OfflineProceduresDao;

public class ProcedureAsset {
    private String localFilePath;
    /**
     * This is the only field without a setter, so the path and status may change but this URL
     * stays as it was constructed.
     */
    private final String remoteUrl;
    private OfflineProceduresDao.AssetStatus assetStatus;

    public ProcedureAsset(String localFilePath, String remoteUrl, OfflineProceduresDao.AssetStatus assetStatus) {
        this.localFilePath = localFilePath;
        this.remoteUrl = remoteUrl;
        this.assetStatus = assetStatus;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public OfflineProceduresDao.AssetStatus getAssetStatus() {
        return assetStatus;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public void setAssetStatus(OfflineProceduresDao.AssetStatus assetStatus) {
        this.assetStatus = assetStatus;
    }
}
