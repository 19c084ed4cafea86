/*
 * Carries one list entry. The display value, url and payload are fixed at construction. A mutable
 * group label and filter-icon flag are read by the list adapter when it binds a row.
 */
package com.lorlevik.frontline.ui.core;

import java.util.Objects;

public class FilterViewItem extends CacheItem {
    public final String value;
    public final String url;
    public final Object payload;
    public String group;
    public boolean showFilterIcon;

    public FilterViewItem(String value, String url, Object payload) {
        super();
        this.value = value;
        this.url = url;
        this.payload = payload;
    }

    /// Item will only be equal to another item
    /// if url, value, and payload are the same
    @Override
    public boolean equals(Object obj) {
        // Equality ignores group, showFilterIcon and the inherited deleteLocally flag, so items
        // that differ only there compare equal. A null argument fails instanceof and returns
        // false.
        if (!(obj instanceof FilterViewItem)) return false;

        FilterViewItem other = (FilterViewItem) obj;
        return Objects.equals(other.url, this.url) &&
                Objects.equals(other.value, this.value) &&
                Objects.equals(other.payload, this.payload);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal items always produce equal
        // hash codes.
        return Objects.hash(url, value, payload);
    }
}
