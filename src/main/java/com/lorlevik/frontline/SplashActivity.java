/*
 * Shows the splash screen with the app version and makes sure the app can write to external
 * storage. Once it can, it prepares logging and opens the login screen after a one-second delay,
 * passing on any URI from the launching intent. The check in onCreate either starts the app at
 * once or asks the system for the permission, whose answer comes to onRequestPermissionsResult.
 * When the user returns from elsewhere, such as the settings page opened by the error dialog,
 * onResume checks the permission again. Two flags keep onResume from acting on the first resume
 * and on the resume that follows the system permission dialog.
 */
package com.lorlevik.frontline;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.core.LogConfigurator;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;

import java.util.Arrays;

public class SplashActivity extends FrontlineActivity {

    private static final FrontlineLogger log = new FrontlineLogger(SplashActivity.class);

    /**
     * The launching intent, kept so its data can be handed to the login screen.
     */
    private Intent intent;
    /**
     * False until the first onResume, which only sets it; every later resume is a return to this
     * screen.
     */
    private boolean activityResume = false;
    /**
     * Set just before the system permission request so the resume it causes is skipped and
     * onRequestPermissionsResult handles the answer.
     */
    private boolean activityPausedWithSystemPermissionDialog = false;
    /** Holds the delayed start of the login screen. */
    private final Handler startHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        intent = getIntent();

        String version = FrontlineUtils.getVersion();
        ((TextView)findViewById(R.id.versionText2)).setText(FrontlineUtils.getString(this, R.string.version, version));

        if (!FrontlineUtils.isTabletDevice(getResources()) && !FrontlineUtils.isOnHeadMountedTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Granted leads straight to startApp; otherwise storageWritePermission asks the system for
        // the permission.
        FrontlineUtils.checkIfStorageWritePermissionIsAvailable(this, (hasPermission) -> {
            this.storageWritePermission(hasPermission);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!activityResume) {
            activityResume = true;
        } else {
            if (activityPausedWithSystemPermissionDialog) {
                activityPausedWithSystemPermissionDialog = false;
            } else {
                // A return from settings or anywhere else checks again: granted starts the app,
                // otherwise the error dialog is shown again.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    LogConfigurator.prepareLogging(getApplicationContext());
                    startApp();
                } else {
                    showWriteStoragePermissionError();
                }
            }
        }
    }

    private void storageWritePermission(boolean hasPermission) {
        if (hasPermission) {
            LogConfigurator.prepareLogging(getApplicationContext());
            startApp();
        } else {
            activityPausedWithSystemPermissionDialog = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PermissionType.REQUEST_STORAGE_WRITE.requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PermissionType.REQUEST_STORAGE_WRITE.requestCode) {
            // An empty result counts as a denial.
            if (grantResults.length == 0) {
                showWriteStoragePermissionError();
            } else {
                // check if user allowed all the permissions
                if (Arrays.stream(grantResults).anyMatch(permission -> permission != PackageManager.PERMISSION_GRANTED)) {
                    showWriteStoragePermissionError();
                    return;
                }

                LogConfigurator.prepareLogging(getApplicationContext());
                startApp();
            }
        }
    }

    private void showWriteStoragePermissionError() {
        // The dialog cannot be cancelled, so the Settings button is its only way out; coming back
        // from settings then reaches the check in onResume.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog).setTitle(FrontlineUtils.getString(this, R.string.write_storage_permission_error_title))
                .setMessage(FrontlineUtils.getString(this, R.string.write_storage_permission_error_message))
                .setPositiveButton(FrontlineUtils.getString(this, R.string.settings), (dialogInterface, i) -> {
                    FrontlineUtils.navigateToSettings(SplashActivity.this, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                })
                .setCancelable(false)
                .create();
        FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
        dialog.show();
    }

    private void startApp() {
        // A start still waiting is replaced, so the login screen opens once.
        startHandler.removeCallbacksAndMessages(null);
        // The login screen opens after 1000 ms, with the intent's data, possibly null, passed on
        // to LoginActivity.
        startHandler.postDelayed(() -> {
            log.log(Log.INFO, "Starting Login activity with %s", intent.getData());
            Intent nextActivity = IntentFactory.createNextActivityIntent(this, LoginActivity.class, intent.getData());
            startActivity(nextActivity);
            finish();
        }, 1000L);
    }

    @Override
    protected void onDestroy() {
        // A start still waiting is dropped once the splash screen is gone.
        startHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
