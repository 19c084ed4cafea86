/*
 * Pairs a resource list with a thumbnail. The list is copied into an unmodifiable list, or becomes
 * an empty list when it is null or empty, and a null thumbnail string gives a null Uri.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import android.net.Uri;

import java.util.List;

public final class Asset {
    public final List<Resource> resources;
    public final Uri thumbnail;

    public Asset(List<Resource> resources, String thumbnail) {
        this.resources = Util.newImmutableCopy(resources);
        this.thumbnail = Util.toUri(thumbnail);
    }

    @Override
    public String toString() {
        return "Asset{" +
                "resources=" + resources +
                ", thumbnail=" + thumbnail +
                '}';
    }

}
