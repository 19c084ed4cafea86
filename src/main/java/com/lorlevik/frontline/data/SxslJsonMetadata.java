/*
 * Immutable holder of a name, description, url, thumbnail URL, uniqueId and sxslURL, all set once
 * in the constructor and exposed through getters.
 */
package com.lorlevik.frontline.data;

import java.net.URL;

public class SxslJsonMetadata {
    private final String name;
    private final String description;
    private final String url;
    private final String thumbnailUrl;
    private final String uniqueId;
    /**
     * Kept as a java.net.URL, while url and thumbnailUrl stay plain strings; none of them is
     * validated or null-checked here.
     */
    private final URL sxslURL;

    public SxslJsonMetadata(String name, String description, String url, String thumbnailUrl, String uniqueId, URL sxslURL) {
        this.name = name;
        this.description = description;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.uniqueId = uniqueId;
        this.sxslURL = sxslURL;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public URL getSxslURL() {
        return sxslURL;
    }
}
