package com.lorlevik.frontline.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.appauth.AppAuthAuthenticationService;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.DeepLinkService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

/**
 * Super class of all Activities
 */
public class FrontlineActivity extends AppCompatActivity {
    private static final FrontlineLogger log = new FrontlineLogger(FrontlineActivity.class);

    protected ProgressBar progressSpinner;
    protected TextView progressBarTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The current activity is registered on create and again on resume, so the application
        // refers to whichever activity came to the front last.
        super.onCreate(savedInstanceState);

        ((FrontlineApplication)getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((FrontlineApplication)getApplication()).setCurrentActivity(this);
        // Any FrontlineActivity coming to the front clears the stored DaltonPlayerActivity.
        FrontlineApplication.setDaltonPlayerActivity(null);

        // launch a procedure if a deep link URI has been received
        if (getIntent().getData() != null) {
            // A deep-link URI takes priority. The NavigateToProcedure extra is ignored when the
            // Intent carries data.
            DeepLinkService.getInstance().handleDeepLinkAction(this, getIntent().getData(), null);
        }
        else {
            // launch a procedure if activity was started with NavigateToProcedure Intent extra
            String procedureId = getIntent().getStringExtra("NavigateToProcedure");

            if (procedureId != null) {
                String procedureTitle = getIntent().getStringExtra("ProcedureName");
                AnalyticsService.ProcedureNavigationOrigin origin = (AnalyticsService.ProcedureNavigationOrigin) getIntent().getSerializableExtra("NavigateOrigin");

                // The one-second wait runs off the UI thread. The target activity is read only
                // after the wait, so it may differ from this one or be null.
                DPUtilities.newSingleThreadExecutor("FrontlineActivity.waitAndLaunchProcWorker")
                    .execute(() -> {
                        // wait for a second to allow the current activity to finish
                        try {
                            Thread.sleep(1000);

                            ProcedureService.launchProcedure(procedureId, procedureTitle, origin,
                                FrontlineApplication.getCurrentActivity());
                        } catch (InterruptedException ex) {
                            log.log(Log.ERROR, ex,"Error while waiting to close an Activity for launching a procedure");
                        }
                    });
            }
        }

        // don't re-process the Intent
        setIntent(new Intent());
    }

    /**
     * Subclasses must assign progressSpinner before this or displayProgressBar runs.
     * progressBarTextView may stay null.
     */
    public boolean isProgressBarVisible() {
        return this.progressSpinner.getVisibility() == View.VISIBLE;
    }

    public void displayProgressBar(boolean show)
    {
        displayProgressBar(show, null);
    }

    public void displayProgressBar(boolean show, String progressText)
    {
        // Posted to the UI thread so callers may be on any thread. On the UI thread itself it runs
        // at once.
        runOnUiThread(() -> {
            this.progressSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
            if (this.progressBarTextView != null) {
                this.progressBarTextView.setVisibility(show && progressText != null ? View.VISIBLE : View.GONE);
                // The text is cleared on null so an earlier message does not reappear with the
                // next spinner.
                this.progressBarTextView.setText(progressText == null ? "" : progressText);
            }
        });
    }

    /**
     * A progress bar will be displayed only if the given Fragment is currently being
     * displayed. Otherwise, the request to display the progress bar is ignored.
     * @param show True to display progress bar; false to hide it
     * @param progressText Optional text to display below the progress spinner
     * @param callerFragment Fragment requesting the progress bar. If this fragment and all of its
     * parents are currently visible, this method goes ahead and displays the progress bar.
     * Otherwise, it returns without doing anything.
     */
    @CallSuper
    public void displayProgressBar(boolean show, String progressText, Fragment callerFragment) {
        // Visibility is checked when the runnable runs, not when requested. A hide request from a
        // fragment no longer shown is ignored too.
        runOnUiThread(() -> {
            // Only perform the operation if the fragment requesting the progress bar is currently being shown.
            if (isFragmentShown(callerFragment)) {
                displayProgressBar(show, progressText);
            }
        });
    }

    /** @param fragment fragment whose visibility will be examined
     * @return true if the given Fragment and all of its parents (using Fragment.getParentFragment())
     * all have .isVisible() == true
     */
    private static boolean isFragmentShown(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        // Walks up to the root fragment. Any invisible ancestor makes the result false.
        for (Fragment f = fragment; true; f = f.getParentFragment()) {
            if (!f.isVisible()) {
                return false;
            }
            if (f.getParentFragment() == null) {
                break;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Expects OAuth sign in process to initiate AppAuth flows (AuthStateManager/AuthorizationService).
        if (requestCode == PermissionType.REQUEST_APP_SIGN_IN.requestCode
                || requestCode == PermissionType.REQUEST_DEVICE_CODE_SIGN_IN.requestCode) {
            // Only the two sign-in request codes are handled here. Only RESULT_OK counts as
            // success, and cancel or any other code is reported as failure.
            AuthenticationServiceProvider.AuthenticationService authService =
                AuthenticationServiceProvider.getInstance().getAuthenticationService();
            if (authService != null) {
                // We should clear the previous authorization intent latch
                AppAuthAuthenticationService.getInstance().resetAuthIntentLatch();
                authService.setUserAuthResultFromActivity(requestCode,
                    resultCode == Activity.RESULT_OK, data);
            }
        }
    }
}
