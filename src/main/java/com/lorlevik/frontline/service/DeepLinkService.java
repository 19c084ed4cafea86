/*
 * Routes app links to their actions. handleDeepLinkAction parses a link through URLService and
 * dispatches on its command to log sharing, procedure viewing, server setup through ConfigService,
 * or the visual-debug toggle. Results go back through an optional consumer: true when the link was
 * acted on, even if only by showing a message, and false when it was invalid. A view link that
 * arrives while no one is signed in is kept in urlToProcessAfterLogin until
 * resetUrlToProcessAfterLogin clears it.
 */
package com.lorlevik.frontline.service;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.frontline.ProcedureFoundDialogFactory;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.SplashActivity;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.appauth.AppAuthAuthenticationService;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.core.LogConfigurator;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;

import java.io.File;
import java.util.Collection;

public final class DeepLinkService {
    private static final FrontlineLogger log = new FrontlineLogger(DeepLinkService.class);
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final DeepLinkService deepLinkService = new DeepLinkService();
    /**
     * Holds the last view link received while signed out; a newer link overwrites it.
     */
    private String urlToProcessAfterLogin;

    public static DeepLinkService getInstance() {
        return deepLinkService;
    }

    private DeepLinkService() {
    }

    public String getUrlToProcessAfterLogin() {
        return urlToProcessAfterLogin;
    }

    public void resetUrlToProcessAfterLogin() {
        urlToProcessAfterLogin = null;
    }

    /**
     * Several early exits never call the consumer: a null uri, a SplashActivity caller, a link
     * that does not parse, and a sign-in dialog in progress. That last case is detected by an auth
     * latch count other than 1, and it finishes the receiving activity.
     */
    public void handleDeepLinkAction(AppCompatActivity activity, Uri dataUri, Consumer<Boolean> consumer) {
        log.log(Log.INFO, "handleDeepLinkAction: %s %s", activity.getLocalClassName(), dataUri);
        if (dataUri == null) return;

        if (activity instanceof SplashActivity) {
            return;
        }
        if (AppAuthAuthenticationService.getInstance().getAuthIntentLatchCount() != 1) {
            log.log(Log.INFO, "handleDeepLinkAction is not processed while the sign in dialog is present");
            activity.finish();
            return;
        }
        final URLService urlService = new URLService();
        URLService.AppLinkCommandAndData parsedDataUrl = urlService.parseDeepLinkUri(dataUri, activity);
        if (parsedDataUrl != null) {
            switch (parsedDataUrl.getCommand()) {
                case shareLogs:
                    shareLogs(activity, consumer);
                    break;
                case viewProcedure:
                case viewExperience:
                    // A view link without an http(s) url is not valid.
                    if (parsedDataUrl.getData() == null) {
                        FrontlineUtils.showError(activity, -1, R.string.invalid_url, () -> {
                            if (consumer != null) consumer.accept(false);
                        });
                    } else {
                        processViewExperience(activity, dataUri, parsedDataUrl.getData(), consumer);
                    }
                    break;
                case setSaasService:
                    // The consumer reports true at once, even though ConfigService may still show
                    // a confirmation dialog or an error of its own.
                    ConfigService.getInstance().setExternalConfiguration(parsedDataUrl.getData());
                    if (consumer != null) consumer.accept(true);
                    break;
                case switchToDevAnalyticsServer:
                    switchAnalyticsToDevServer(activity, consumer);
                    break;
                case toggleVisualDebug:
                    toggleVisualDebug(activity, consumer);
                    break;
                // Any other parsed command is treated as an invalid link.
                default:
                    FrontlineUtils.showError(activity, -1, R.string.invalid_url);
                    if (consumer != null) consumer.accept(false);
            }
        }
    }

    public void switchAnalyticsToDevServer(AppCompatActivity activity, Consumer<Boolean> consumer) {
        // Runs on the UI thread because it shows a toast.
        activity.runOnUiThread(() -> {
            AnalyticsMessenger.switchToDevServer();
            Toast.makeText(activity, activity.getResources().getString(R.string.deeplink_switch_analytics_dev_server), Toast.LENGTH_SHORT).show();
            if (consumer != null) consumer.accept(true);
        });
    }

    public void toggleVisualDebug(AppCompatActivity activity, Consumer<Boolean> consumer) {
        activity.runOnUiThread(() -> {
            final Resources resources = activity.getResources();
            // Flips the shared flag and chooses the message from the new value, so a flag that was
            // off becomes on and the "on" message is shown.
            final boolean visualDebugEnabled = !ProcedureService.enabledVisualDebug;
            final String message = resources.getString(visualDebugEnabled ?
                    R.string.deeplink_visual_debug_on : R.string.deeplink_visual_debug_off);
            ProcedureService.enabledVisualDebug = visualDebugEnabled;
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            if (consumer != null) consumer.accept(true);
        });
    }

    public void toggleAdvancedMenu(AppCompatActivity activity, Consumer<Boolean> consumer) {
        activity.runOnUiThread(() -> {
            final Resources resources = activity.getResources();
            // Same flip as toggleVisualDebug, applied to the advanced-menu flag.
            final boolean advancedMenuEnabled = !ProcedureService.enabledAdvancedMenu;
            final String message = resources.getString(advancedMenuEnabled ?
                    R.string.deeplink_advanced_menu_on : R.string.deeplink_advanced_menu_off);
            ProcedureService.enabledAdvancedMenu = advancedMenuEnabled;
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            if (consumer != null) consumer.accept(true);
        });
    }

    /**
     * With no log files, a dialog says so and the consumer gets true when the dialog is dismissed.
     * Otherwise all files are offered through a send chooser, started for a result with the
     * share-logs request code. That branch does not call the consumer.
     */
    public void shareLogs(AppCompatActivity activity, Consumer<Boolean> consumer) {
        activity.runOnUiThread(() -> {
            final Collection<File> logFiles = LogConfigurator.getLogFiles(activity);
            if (logFiles.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity,
                        R.style.AppTheme_Dialog)
                        .setTitle(FrontlineUtils.getString(activity, R.string.share_logs_failed_alert_title))
                        .setMessage(FrontlineUtils.getString(activity, R.string.share_logs_failed_no_logs_alert_message))
                        .setPositiveButton(FrontlineUtils.getString(activity, R.string.ok), null)
                        .setOnDismissListener((currentDialog) -> {
                            if (consumer != null) consumer.accept(true);
                        }).create();
                FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
                alertDialog.show();
            } else
                activity.startActivityForResult(IntentFactory.createSendFilesIntent(activity,
                        FrontlineUtils.getString(activity, R.string.share_logs_subject),
                        logFiles, "text/plain", FrontlineUtils.getString(activity, R.string.share_logs_chooser_title)),
                        PermissionType.REQUEST_SHARE_LOGS.requestCode);
        });
    }

    /**
     * Any open procedure dialog is dismissed first. When nobody is signed in, the url is kept and
     * the consumer is told only after the error is dismissed; when someone is signed in, the
     * consumer is told before the procedure dialog opens.
     */
    private void processViewExperience(AppCompatActivity activity, Uri dataUri, String url, Consumer<Boolean> consumer) {
        ProcedureFoundDialogFactory.getInstance().dismissExistingProcedureDialog();
        if (AuthenticationServiceProvider.getInstance().getAuthenticationService() == null) {
            urlToProcessAfterLogin = url;
            FrontlineUtils.showError(activity, -1, R.string.sign_in_to_view_procedure, () -> {
                if (consumer != null) consumer.accept(true);
            });
        } else {
            if (consumer != null) consumer.accept(true);
            showProcedureFragment(url);
        }
    }

    private void showProcedureFragment(String url) {
        // Uses the player activity as host for the dialog when it exists, otherwise the current
        // activity.
        AppCompatActivity activity = FrontlineApplication.getDaltonPlayerActivity();
        if (activity == null) {
            activity = FrontlineApplication.getCurrentActivity();
        }
        ProcedureFoundDialogFactory.getInstance().showProcedureFoundDialog(activity, url, AnalyticsService.ProcedureNavigationOrigin.DeepLink, null);
    }


}
