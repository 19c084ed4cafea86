/*
 * Starts SplashActivity under Robolectric and checks its first permission request is for storage.
 * startAndAnswer feeds back a granted or refused answer. Granted, the next activity is
 * LoginActivity after exactly one second and the splash finishes. Refused, a dialog appears whose
 * positive button opens the app's details settings page.
 */
package com.lorlevik.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.PermissionType;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the launcher asks for storage; granted it opens LoginActivity, refused it offers settings. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs the full lifecycle, clears the permission dialog launch, and passes the answer back
     * through onRequestPermissionsResult with the storage request code.
     */
    private SplashActivity startAndAnswer(int answer) {
        // The test application must be FrontlineApplication, which the app's start-up is built on.
        assertTrue(RuntimeEnvironment.getApplication() instanceof FrontlineApplication);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // the system's permission dialog
        shadowOf(splash).getNextStartedActivity();
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting before the callback keeps the app's permission state in line with the
            // answer passed next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The request code must be REQUEST_STORAGE_WRITE's, the code the splash matches the result
        // against.
        splash.onRequestPermissionsResult(PermissionType.REQUEST_STORAGE_WRITE.requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {answer});
        return splash;
    }

    @Test
    public void grantedStorageOpensLoginAfterOneSecond() {
        SplashActivity splash = startAndAnswer(PackageManager.PERMISSION_GRANTED);
        // After 999 ms nothing has started, and one more millisecond starts LoginActivity, so the
        // delay is exactly 1000 ms.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes so going back does not return to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedStorageShowsDialogThatOpensAppSettings() {
        SplashActivity splash = startAndAnswer(PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, which starts the settings activity.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" followed by the app's package name, which opens this app's
        // settings page.
        assertEquals("package:" + splash.getPackageName(), settings.getData().toString());
    }
}
