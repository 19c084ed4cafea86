/*
 * Runs a full-screen camera scanner that reads barcodes and acts on the links they carry. onCreate
 * gives the tracker factory a callback that hands each decoded value to handleUriLink, checks the
 * camera permission and, once it is granted, builds the detector and camera source. onResume then
 * starts the preview and also handles any link in the launching intent. While a link is handled,
 * changeBarcodeScanPageVisibility(false) sets the factory's do-not-scan flag and hides the
 * overlay, and the callback given to each follow-up dialog or command turns scanning back on. The
 * back arrow, the back gesture and the closing error paths all end in finish, which brings
 * MainActivity forward first.
 */
package com.lorlevik.frontline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.core.camera.BarcodeTrackerFactory;
import com.lorlevik.frontline.core.camera.CameraSourcePreview;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.DeepLinkService;
import com.lorlevik.frontline.service.URLService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;

import java.io.IOException;
import java.util.Arrays;

public class ScannerActivity extends FrontlineActivity implements LifecycleOwner {
    private static final FrontlineLogger log = new FrontlineLogger(ScannerActivity.class);
    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Null until createCameraSource builds it, and set back to null if the preview fails to start
     * with it, so every use checks for null first.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private BarcodeTrackerFactory barcodeTrackerFactory;
    private ImageView qrCodeImage;
    private TextView scanHintTextView;
    /**
     * Set to true only by the OK button of the first-time dialog, so that dialog's dismiss
     * listener does not close the scanner while the system permission request is shown.
     */
    private boolean launchingPermissionDialog;
    /**
     * Set by the cancel listener of the settings dialog so its dismiss listener skips opening the
     * app settings page; reset to false each time a dialog is built.
     */
    private boolean dialogCancelled;
    private ImageButton navigateBackButton;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_scan);

        mPreview = findViewById(R.id.preview);
        progressSpinner = findViewById(R.id.progressSpinner);
        qrCodeImage = findViewById(R.id.qr_code_image);
        scanHintTextView = findViewById(R.id.scanHintTextView);

        // Every decoded value reaches handleUriLink through this callback; the factory is kept in
        // a field because changeBarcodeScanPageVisibility toggles its do-not-scan flag.
        barcodeTrackerFactory = new BarcodeTrackerFactory(barCode -> onBarCodeDetected(barCode));

        // Phones are locked to portrait; tablets and head-mounted tablets keep rotating, which
        // onConfigurationChanged handles by restarting the camera.
        if (!FrontlineUtils.isTabletDevice(getResources()) && !FrontlineUtils.isOnHeadMountedTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        navigateBackButton = findViewById(R.id.backArrowButton);
        navigateBackButton.setOnClickListener(view -> finish());

        // Scanning is enabled before the camera exists, so the overlay is already visible behind
        // any permission dialog.
        showScanningScreen();

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before; the dialog then sends the user
            // to the settings page instead of asking again.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            showCameraAccessPermissionDialog(shouldShowRequestPermissionRationale);
        } else {
            // Only this branch builds the camera source here; when permission is asked for,
            // onRequestPermissionsResult builds it after a grant.
            createCameraSource();
        }

        // Sends the system back action through the overridden finish, the same way as the back
        // arrow.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // REORDER_TO_FRONT moves an existing MainActivity in the task to the top instead of
        // stacking a new one, and SINGLE_TOP avoids a second copy if it is already on top; the
        // scanner then closes itself.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        super.finish();
    }

    private void showCameraAccessPermissionDialog(boolean rationale) {
        runOnUiThread(() -> {
            int message = rationale
                    ? R.string.camera_access_settings_message
                    : R.string.camera_access_message;
            dialogCancelled = false;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(FrontlineUtils.getString(this, R.string.camera_access_title))
                .setMessage(FrontlineUtils.getString(this, message));
            // First-time path: Don't allow, or any other dismissal without the flag, closes the
            // scanner, while OK sets the flag and asks the system for the camera permission, whose
            // answer arrives in onRequestPermissionsResult.
            if (! rationale) {
                launchingPermissionDialog = false;
                dialogBuilder.setNegativeButton(FrontlineUtils.getString(this, R.string.dont_allow), null)
                        .setPositiveButton(FrontlineUtils.getString(this, R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                            launchingPermissionDialog = true;
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PermissionType.REQUEST_BARCODE.requestCode);
                        })
                        .setOnDismissListener(dialog -> {
                            if (!launchingPermissionDialog) finish();
                        });
            } else {
                // Settings path: any dismissal closes the scanner, and unless the dialog was
                // cancelled (back or outside touch) the app's system settings page is opened so
                // the camera can be allowed there.
                dialogBuilder.setPositiveButton(FrontlineUtils.getString(this, R.string.settings), null)
                        .setOnCancelListener(dialog -> dialogCancelled = true)
                        .setOnDismissListener(dialog -> {
                            finish();
                            if (!dialogCancelled)
                                FrontlineUtils.navigateToSettings(ScannerActivity.this, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        });
            }
            AlertDialog dialog = dialogBuilder.create();
            FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
            dialog.show();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        log.log(Log.INFO, "Scanner onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Returning with the share-logs request code turns scanning back on after handleUriLink
        // turned it off.
        if (requestCode == PermissionType.REQUEST_SHARE_LOGS.requestCode)
            changeBarcodeScanPageVisibility(true);
    }

    /**
     * Closes the scanner if any permission was denied, otherwise creates the camera source
     * once the camera permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check if user allowed all the permissions
        if (Arrays.stream(grantResults).anyMatch(permission -> permission != PackageManager.PERMISSION_GRANTED)) {
            finish();
            return;
        }

        if (requestCode == PermissionType.REQUEST_BARCODE.requestCode) {
            // The preview itself is started from startCameraSource, which runs in onResume and on
            // configuration changes.
            createCameraSource();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateLayout();
    }

    /**
     * Stops the running source and starts it again through the preview so it fits the new
     * configuration; with no camera source only the Play Services check runs.
     */
    private void updateLayout() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
        startCameraSource();
    }

    /**
     * Called when a barCode is detected and successfully decoded.
     */
    private void onBarCodeDetected(String barCode) {
        this.handleUriLink(barCode, AnalyticsService.ProcedureNavigationOrigin.QRCode);
    }

    private void handleUriLink(String barCode, AnalyticsService.ProcedureNavigationOrigin procedureNavigationOrigin) {
        log.log(Log.INFO, "barcode detected %s", barCode);
        // Scanning is paused first so further detections are ignored while this link is handled;
        // each branch below turns it back on through a command callback, the procedure dialog or
        // the error dialog.
        changeBarcodeScanPageVisibility(false);

        boolean completed = false;
        URLService urlService = new URLService();
        // Only correctly formatted links are parsed; a null parse result leaves completed false
        // and ends in the error dialog.
        if (urlService.hasCorrectFormat(barCode)) {
            URLService.AppLinkCommandAndData appLinkCommandAndData = urlService.parseDeepLinkUri(barCode, this);
            if (appLinkCommandAndData != null) {
                // Assumed handled unless a case below sets it back to false.
                completed = true;
                switch (appLinkCommandAndData.getCommand()) {
                    case viewExperience:
                    case viewProcedure:
                        // A view code without an http(s) url is not valid.
                        completed = appLinkCommandAndData.getData() != null;
                        // Example: a viewProcedure code whose data is null sets completed to false
                        // and falls through to the invalid-code error below.
                        if (completed) {
                            viewExperienceInProcedureFound(appLinkCommandAndData.getData(), procedureNavigationOrigin);
                        }
                        break;
                    case shareLogs:
                        // Each command reports back through its callback, which re-enables
                        // scanning whatever the outcome.
                        DeepLinkService.getInstance().shareLogs(this, (commandCompleted) -> changeBarcodeScanPageVisibility(true));
                        break;
                    case switchToDevAnalyticsServer:
                        DeepLinkService.getInstance().switchAnalyticsToDevServer(this, (commandCompleted) -> changeBarcodeScanPageVisibility(true));
                        break;
                    case toggleVisualDebug:
                        DeepLinkService.getInstance().toggleVisualDebug(this, (commandCompleted) -> changeBarcodeScanPageVisibility(true));
                        break;
                    case toggleAdvancedMenu:
                        DeepLinkService.getInstance().toggleAdvancedMenu(this, (commandCompleted) -> changeBarcodeScanPageVisibility(true));
                        break;
                    default:
                        // Any other command counts as an invalid code.
                        completed = false;
                }
            }
        }
        if (!completed) {
            // The error dialog's callback resumes scanning so another code can be tried.
            FrontlineUtils.showError(ScannerActivity.this, R.string.error, R.string.invalid_qrcode, () -> {
                changeBarcodeScanPageVisibility(true);
            });
        }
    }

    private void viewExperienceInProcedureFound(String uri, AnalyticsService.ProcedureNavigationOrigin procedureNavigationOrigin) {
        this.runOnUiThread(() -> {
            // showScanningScreen is handed to the dialog factory as its callback for turning
            // scanning back on.
            ProcedureFoundDialogFactory.getInstance().showProcedureFoundDialog(this, uri, procedureNavigationOrigin, this::showScanningScreen);
        });
    }

    private void showScanningScreen() {
        changeBarcodeScanPageVisibility(true);
    }

    /**
     * Creates the barcode detector and the camera source, or shows an error
     * if the detector is not operational.
     */
    private void createCameraSource() {
        int facing = CameraSource.CAMERA_FACING_BACK;
        Context context = getApplicationContext();

        // The detector is built with default settings, and the multi-processor feeds each detected
        // barcode to a tracker from barcodeTrackerFactory.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeTrackerFactory).build());

        //Check if it is operational
        if (!barcodeDetector.isOperational()) {
            // Report low storage if the device signals it, otherwise a generic error.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low-storage broadcast if
            // there is one, so a non-null result means the device reports low storage.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            int errorMsg = hasLowStorage ? R.string.low_memory : R.string.unknown_error_message;
            // The error dialog's callback closes the scanner, leaving mCameraSource unset.
            FrontlineUtils.showError(this, R.string.error, errorMsg, this::finish);
            return;
        }

        try {
            //create CameraSource
            mCameraSource =
                    new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                            .setFacing(facing)
                            .setRequestedPreviewSize(1920, 1080)
                            .setRequestedFps(15.0f)
                            .setAutoFocusEnabled(true)
                            .build();
        } catch (IllegalArgumentException e) {
            // A build failure is only logged and mCameraSource keeps its previous value, so
            // startCameraSource may have nothing to start.
            log.log(Log.ERROR, e, "Unable to start camera.");
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    @SuppressLint("MissingPermission")
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Without Play Services the camera is not started; the system error dialog is shown under
        // request code RC_HANDLE_GMS.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
            return;
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                // A source that fails to open is released and dropped, so later resumes skip it
                // until createCameraSource runs again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void changeBarcodeScanPageVisibility(boolean showBarcodeScanning) {
        // The tracker flag is set on the calling thread, and only the view changes are posted to
        // the UI thread; false hides the target image, hint and back arrow.
        barcodeTrackerFactory.setDoNotScanBarcode(!showBarcodeScanning);
        runOnUiThread(() -> {
            qrCodeImage.setVisibility(showBarcodeScanning ? View.VISIBLE : View.GONE);
            scanHintTextView.setVisibility(showBarcodeScanning ? View.VISIBLE : View.GONE);
            navigateBackButton.setVisibility(showBarcodeScanning ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Handles a pending deep link and restarts the camera. Scanning is shown again only when no
     * link was handled, as a handled link's dialog turns it back on when it closes.
     */
    @Override
    protected void onResume() {
        // A URI in the current intent is handled once, as a deep link, before the camera starts.
        boolean linkHandled = getIntent().getData() != null;
        if (linkHandled) {
            log.log(Log.DEBUG, "Intent data is not null. Calling ScannerActivity::handleUriLink()");
            handleUriLink(this.getIntent().getData().toString(), AnalyticsService.ProcedureNavigationOrigin.DeepLink);
            // Replacing the intent clears its data so the same link is not handled again on the
            // next resume.
            setIntent(new Intent());
        }

        super.onResume();
        // Starts the preview again each time the activity returns, after onPause stopped it.
        startCameraSource();

        if (!linkHandled) {
            showScanningScreen();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // mCameraSource stays in its field so onResume can start the preview with it again.
            mPreview.stop();
        }
    }

    /**
     * Releases the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }
}
