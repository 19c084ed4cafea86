/*
 * Holds the data for each favourite that the adapters read: the step count, the id, and the
 * resolved thumbnail URL or null. Two items are equal only when all three fields match, and a null
 * thumbnail matches only another null.
 */
package com.lorlevik.frontline.ui.myprocedures.module.favourites;

import com.lorlevik.frontline.ui.core.CacheItem;

import java.util.Objects;

public class FavouritesItem extends CacheItem {
    public final int stepCount;
    public final int favouriteId;
    public final String thumbnailUrlString;

    public FavouritesItem(int stepCount, int favouriteId, String thumbNailUrl) {
        this.stepCount = stepCount;
        this.favouriteId = favouriteId;
        this.thumbnailUrlString = thumbNailUrl;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check also makes a null argument return false.
        if (!(obj instanceof FavouritesItem)) {
            return false;
        }

        FavouritesItem item = (FavouritesItem) obj;

        // The int fields are boxed for Objects.equals, so they are compared by value.
        return Objects.equals(item.favouriteId, this.favouriteId)
                && Objects.equals(item.stepCount, this.stepCount)
                && Objects.equals(item.thumbnailUrlString, this.thumbnailUrlString);
    }
}
