/*
 * Keeps one shared instance that tracks the most recently shown procedure-found dialog fragment.
 * Each show call clears the stored after-login deep link, then creates, initializes and shows a
 * fresh, non-cancelable fragment and replaces the tracked reference.
 * dismissExistingProcedureDialog acts only on that latest fragment, and only while it is added.
 */
package com.lorlevik.frontline;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.DeepLinkService;

public class ProcedureFoundDialogFactory{
    private static ProcedureFoundDialogFactory procedureFoundDialogFactory;
    private ProcedureFoundDialogFragment procedureFoundDialogFragment;
    private static final FrontlineLogger log = new FrontlineLogger(ProcedureFoundDialogFactory.class);

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ProcedureFoundDialogFactory getInstance(){
        if (procedureFoundDialogFactory == null){
            procedureFoundDialogFactory = new ProcedureFoundDialogFactory();
        }
        return procedureFoundDialogFactory;
    }

    public void dismissExistingProcedureDialog(){
        // Nothing happens if no dialog was shown yet or it has already been removed.
        if (procedureFoundDialogFragment != null && procedureFoundDialogFragment.isAdded()){
            log.log(Log.INFO, "Previous procedure dialog is found to be dismissed");
            procedureFoundDialogFragment.dismissExistingProcedureDialog();
        }
    }

    public void showProcedureFoundDialog(AppCompatActivity activity, String procedureUrl, AnalyticsService.ProcedureNavigationOrigin origin, Runnable completionListener) {
        // Clears the stored after-login URL before showing, so a pending deep link raises its
        // dialog only once.
        DeepLinkService.getInstance().resetUrlToProcessAfterLogin();
        log.log(Log.INFO, "Creating new procedure found dialog");
        // Any earlier fragment is not dismissed here; only the newest one remains reachable
        // through dismissExistingProcedureDialog.
        procedureFoundDialogFragment = new ProcedureFoundDialogFragment();
        procedureFoundDialogFragment.init(activity, procedureUrl, origin, completionListener);
        // Non-cancelable, so back presses and outside touches do not close the dialog.
        procedureFoundDialogFragment.setCancelable(false);
        procedureFoundDialogFragment.show(activity);
    }
}
