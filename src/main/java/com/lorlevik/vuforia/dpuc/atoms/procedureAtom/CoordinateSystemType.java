/*
 * Lists the coordinate system kinds and converts names or ordinals to them, mapping unrecognized
 * input to Unknown.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

import android.util.Log;

public enum CoordinateSystemType {
	ImageTarget, VuMark, StandardModelTarget, AdvancedModelTarget, AreaTarget, TagAlong, Unknown;

	private static final String LOG_TAG = CoordinateSystemType.class.getSimpleName();

	/**
	 * Name lookup is exact and case-sensitive. Null input yields null rather than Unknown, while
	 * an unmatched name is logged and yields Unknown.
	 */
	static CoordinateSystemType toCoordinateSystemType(String cstString) {
		if (cstString == null) {
			return null;
		}
		
		try {
			return CoordinateSystemType.valueOf(cstString);
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, "Unknown CoordinateSystemType requested: " + cstString);
			return CoordinateSystemType.Unknown;
		}
	}

	/**
	 * The int is an ordinal, so reordering the constants changes the mapping. For example, 1 gives
	 * VuMark, while -1 or 7 gives Unknown.
	 */
	public static CoordinateSystemType toCoordinateSystemType(int cstValue) {
		CoordinateSystemType[] values = values();
		if (cstValue >= 0 && cstValue < values.length) {
			return values[cstValue];
		}

		return CoordinateSystemType.Unknown;
	}	
}
