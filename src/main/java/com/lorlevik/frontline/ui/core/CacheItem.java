/*
 * Holds one mutable boolean flag, deleteLocally, which subclasses such as FilterViewItem inherit
 * along with its getter and setter.
 */
package com.lorlevik.frontline.ui.core;

public class CacheItem {
    protected boolean deleteLocally;

    public boolean isDeleteLocally() {
         return deleteLocally;
    }

    public void setDeleteLocally(boolean deleteLocally) {
        this.deleteLocally = deleteLocally;
    }
}
