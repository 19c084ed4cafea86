/*
 * Helpers for the model constructors. Null or empty lists become Collections.emptyList(). Other
 * lists are copied into a new unmodifiable list, so later changes to the caller's list do not show
 * through. Null URI strings become null.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Util {
    static <T> List<T> newImmutableCopy(List<T> list) {
        if ((list == null) || list.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    static Uri toUri(String uriString) {
        return ((uriString != null) ? Uri.parse(uriString) : null);
    }

}
