/*
 * Maps names or ordinals to resource types, falling back to Unknown for values that match nothing.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

public enum ResourceType {
    Image, Video, Tracker, Context, Unknown;

    /**
     * Null gives null. An unmatched or differently cased name, such as "image", gives Unknown.
     */
    static ResourceType toResourceType(String string) {
        if (string == null) {
            return null;
        }
        try {
            return valueOf(string);
        } catch (IllegalArgumentException e) {
            return Unknown;
        }
    }

    /**
     * Out-of-range ordinals map to Unknown: with the five constants, -1 or 5 gives Unknown and 1
     * gives Video. Reordering the constants changes this mapping.
     */
    public static ResourceType toResourceType(int ordinal) {
        ResourceType[] values = ResourceType.values();
        return ((ordinal >= 0) && (ordinal < values.length)) ? values[ordinal] : Unknown;
    }
}
