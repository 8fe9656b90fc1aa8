/*
 * Holds the result of an update check: whether an update exists, whether it is forced, and the
 * version name, download URL and an extension string.
 */
package com.teltarix.sdk.model;

public class UpdateInfo {

    /**
     * Both flags default to false, so a fresh instance reports no update and no forced update; the
     * string fields start as null.
     */
    private boolean mUpdated = false;
    private boolean mForced = false;
    private String mVersionName;
    private String mDownloadUrl;
    private String mExtension;

    public boolean isUpdated() {
        return mUpdated;
    }

    public void setUpdated(boolean updated) {
        this.mUpdated = updated;
    }

    public boolean isForced() {
        return mForced;
    }

    public void setForced(boolean forced) {
        this.mForced = forced;
    }


    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        this.mExtension = extension;
    }
}
