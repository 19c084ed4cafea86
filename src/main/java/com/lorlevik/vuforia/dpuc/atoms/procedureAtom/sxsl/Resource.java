/*
 * Describes one resource: a fixed URI, type and MIME type parsed from strings, plus mutable fields
 * set afterwards. Action.getMediaResources writes thumbnailUri; mediaIndex, isSelected and
 * isARContent are not written in this class.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import android.net.Uri;

public final class Resource {
    public final Uri uri;
    public final ResourceType resourceType;
    public final String mimeType;
    public Uri thumbnailUri;
    public int mediaIndex;
    public boolean isSelected;
    public boolean isARContent;

    public Resource(String uri, String resourceType, String mimeType) {
        this.uri = Util.toUri(uri);
        // A null type string leaves resourceType null, and an unrecognised name maps to Unknown.
        this.resourceType = ResourceType.toResourceType(resourceType);
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "uri=" + uri +
                ", resourceType=" + resourceType +
                ", type='" + mimeType + '\'' +
                '}';
    }
}
