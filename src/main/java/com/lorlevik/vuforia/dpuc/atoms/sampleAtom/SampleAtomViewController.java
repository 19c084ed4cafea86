/*
 * Drives a small 2D overlay that shows the current step index and a QCC string, and forwards next
 * and previous button taps as messages to a named game object. The constructor inflates the view
 * without attaching it, and addUX and removeUX attach or detach it. Each public method posts its
 * work to the UI thread, so callers may use any thread, and the posted updates run in the order
 * they were posted.
 */
package com.lorlevik.vuforia.dpuc.atoms.sampleAtom;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevik.vuforia.dpuc.R;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.SafeAreaHandler;

public final class SampleAtomViewController {
    private static final String LOG_TAG = SampleAtomViewController.class.getSimpleName();
    private int stepIndex;
    private final Activity activity;
    private final View view;
    private final ViewGroup parentViewGroup;
    private final TextView stepIndexLabel;
    private final TextView qccLabel;

    /**
     * Build, but do not immediately display the View Controller's UX.
     */
    public SampleAtomViewController(String gameObjectName, Activity runningActivity) {

        activity = runningActivity;

        parentViewGroup = activity.findViewById(R.id.dalton_player_atom_2d_uis);
        // Inflated against the parent for layout params but with attachToRoot false, so it stays
        // hidden until addUX runs.
        view = LayoutInflater.from(activity).inflate(R.layout.dp_sample_atom_layout, parentViewGroup, false);

        SafeAreaHandler.keepWithinSafeArea(view);

        // Forward button clicks as messages to the named game object.
        view.findViewById(R.id.nextStep).setOnClickListener((View view) -> {
            Log.i(LOG_TAG, "next step clicked");
            // Only sends the message; the label changes only when movedToStep is called later.
            DPUtilities.sendMessage(gameObjectName, "GoToNextStepMessage", "");
        });

        view.findViewById(R.id.previousStep).setOnClickListener((View view) -> {
            Log.i(LOG_TAG, "previous step clicked");
            DPUtilities.sendMessage(gameObjectName, "GoToPreviousStepMessage", "");
        });

        stepIndexLabel = view.findViewById(R.id.stepIndex);
        qccLabel = view.findViewById(R.id.qccTextView);

        // Posts an update so the label reads 0 once the UI thread runs it.
        movedToStep(0);
    }

    public void addUX() {
        activity.runOnUiThread(() -> {
            // The guard makes repeated addUX calls harmless; adding a view that already has a
            // parent would throw IllegalStateException.
            if (view.getParent() == null) {
                parentViewGroup.addView(view);
            }
        });
    }

    public void removeUX() {
        activity.runOnUiThread(() -> {
            if (view.getParent() != null) {
                parentViewGroup.removeView(view);
            }
        });
    }

    public void movedToStep(int newStepIndex) {
        activity.runOnUiThread(() -> {
            // stepIndex is only written here, on the UI thread.
            stepIndex = newStepIndex;
            // Formatted with the app's locale so the digits follow it; in most locales 3 renders
            // as "3".
            stepIndexLabel.setText(String.format(DPUtilities.getLocale(activity), "%d", stepIndex));
        });
    }

    public void setQCC(String qcc) {
        activity.runOnUiThread(() -> {
            qccLabel.setText(qcc);
        });
    }
}
