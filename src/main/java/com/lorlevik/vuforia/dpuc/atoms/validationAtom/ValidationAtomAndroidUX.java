/*
 * Shows a short toast near the top of the Unity player's current activity with the given
 * response-code text, cancelling any earlier toast first so only the latest one is visible.
 * removeUX cancels the current one without showing another.
 */
package com.lorlevik.vuforia.dpuc.atoms.validationAtom;

import android.view.Gravity;
import android.widget.Toast;

import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.unity3d.player.UnityPlayer;

public final class ValidationAtomAndroidUX {

    private static final String LOG_TAG = ValidationAtomAndroidUX.class.getSimpleName();
    /**
     * Captured once when the object is built, so the activity current at that moment is used for
     * every toast.
     */
    private final DaltonPlayerActivity activity = (DaltonPlayerActivity) UnityPlayer.currentActivity;
    private Toast toast;

    public void removeUX() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    public void showHttpResponseCode(String httpResponseCodeString) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this.activity, httpResponseCodeString, Toast.LENGTH_SHORT);
        this.toast.setGravity(Gravity.TOP, 0, 50);
        this.toast.show();
    }
}
