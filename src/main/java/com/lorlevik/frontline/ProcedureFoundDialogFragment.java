/*
 * Shows a dialog for a procedure reached through an experience URL and lets the user open it. init
 * stores the activity, URL, navigation origin and completion callback, and must run before show so
 * that onViewCreated has a URL to work with. onViewCreated binds the views, shows the spinner and
 * asks ProcedureService for the procedure's metadata. A success fills the card on the UI thread,
 * and a failure is mapped to a message and shown as an error. The open button checks the URL
 * against the user's organizations before launching the player, and cancel and error paths close
 * through dismissExistingProcedureDialog, which also runs the completion callback.
 */
package com.lorlevik.frontline;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.Organization;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ProcedureService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.ThumbnailUtils;
import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;

import java.util.Objects;

public class ProcedureFoundDialogFragment extends DialogFragment {
    private static final FrontlineLogger log = new FrontlineLogger(ProcedureFoundDialogFragment.class);
    private AppCompatActivity activity;
    private AnalyticsService.ProcedureNavigationOrigin navigateOrigin;
    private Runnable completionListener;
    private String experienceURL;
    private TextView procedureName;
    private FrameLayout procedureFound;
    private Button openButton;
    private ImageView thumbnailImageView;
    private ImageView heroImageView;
    private ProgressBar loadingProgressBar;
    private RelativeLayout imageProgressBarLayout;

    /**
     * These values are plain instance fields, not fragment arguments, so a fragment rebuilt by the
     * system comes back without them.
     */
    void init(AppCompatActivity activity, String experienceUrl, AnalyticsService.ProcedureNavigationOrigin navigateOrigin, Runnable completionListener) {
        this.activity = activity;
        this.experienceURL = experienceUrl;
        this.navigateOrigin = navigateOrigin;
        this.completionListener = completionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.log(Log.DEBUG, "onCreateView");
        // A transparent window background lets the rounded-corner card drawable set in onResume be
        // the visible frame instead of the default dialog background.
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return inflater.inflate(R.layout.procedure_found_layout, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (procedureFound != null) {
            procedureFound.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.background_color));
            // The drawable is resolved again on every resume, so it uses the day or night
            // resources of the current configuration.
            procedureFound.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.day_night_round_corner_box));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a URL (a dialog restored after its activity was recreated) no views are bound,
        // so the empty dialog is closed. This is also why onResume checks procedureFound for null.
        if (experienceURL == null) {
            log.log(Log.DEBUG, "experience url is found null in ProcedureFoundDialogFragment::onViewCreated");
            dismiss();
            return;
        }

        log.log(Log.DEBUG, "onViewCreated: experienceUrl string : %s", experienceURL);

        procedureFound = view.findViewById(R.id.procedureLayout);
        procedureName = view.findViewById(R.id.procedureNameTextView);
        thumbnailImageView = view.findViewById(R.id.thumbnail_image);
        heroImageView = view.findViewById(R.id.hero_image_view);
        imageProgressBarLayout = view.findViewById(R.id.imageProgressSpinnerLayout);
        loadingProgressBar = view.findViewById(R.id.procedure_loading_progress_bar);
        openButton = view.findViewById(R.id.open_button);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        // Cancel goes through dismissExistingProcedureDialog rather than dismiss so that the
        // completion listener also runs.
        cancelButton.setOnClickListener((buttonView) -> dismissExistingProcedureDialog());

        // The spinner stays up and the card stays hidden until the metadata callback chooses
        // between showing the card and showing an error.
        showProgress();
        extractProcedureMetaData(experienceURL);
    }

    private void showProgress() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        procedureFound.setVisibility(View.GONE);
    }

    private void showProcedureCard(SxslJsonMetadata result) {
        log.log(Log.DEBUG, "Show procedure card : %s", result.getName());

        procedureName.setText(result.getName());
        String thumbnailUrl = result.getThumbnailUrl();
        // A new image manager is built for each card and uses the shared UI worker executor and
        // HTTP header service to fetch the thumbnail.
        DPImageManager dpImageManager = new DPImageManager(activity, true, FrontlineUtils.getUiWorkerExecutor(), FrontlineUtils.getHttpHeaderService());

        // A null or whitespace-only URL such as "  " counts as no thumbnail. In that case the
        // image spinner is hidden, the thumbnail is cleared and the hero image is shown instead.
        if (thumbnailUrl == null || Objects.equals(thumbnailUrl.trim(), "")) {
            imageProgressBarLayout.setVisibility(View.GONE);
            thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            thumbnailImageView.setImageBitmap(null);
            heroImageView.setVisibility(View.VISIBLE);
            log.log(Log.VERBOSE, "Thumbnail is undefined for a procedure.");
        } else {
            ThumbnailUtils.loadThumbnailImage(thumbnailUrl, imageProgressBarLayout, thumbnailImageView, heroImageView, dpImageManager, null);
        }
        // The button opens the URL from the metadata result, not the URL that was passed to init.
        openButton.setOnClickListener(buttonView ->
                checkProcedureUrl(result.getUrl(), result.getName()));
        openButton.setVisibility(View.VISIBLE);
        procedureFound.setVisibility(View.VISIBLE);
    }

    /**
     * Matching works by substring. If the URL contains the current organization id, the experience
     * launches at once. Otherwise the first organization in the user's list whose id occurs in the
     * URL triggers a prompt to switch: OK makes it current and launches, while Cancel closes this
     * dialog and runs the completion listener. If no organization matches, nothing happens and the
     * dialog stays open.
     */
    public void checkProcedureUrl(String experienceUrl, String name) {
        String userOrgId = UserInfoService.getInstance().getLoggedInUserOrgId();

        // With no current organization id, only the organization-switch path can launch the
        // procedure.
        if ((userOrgId != null) && (experienceUrl.contains(userOrgId))) {
            launchDaltonPlayerExperience(experienceUrl, name);
            return;
        }

        for (Organization organization : UserInfoService.getInstance().getLoggedInUserOrgList()) {
            if (experienceUrl.contains(organization.id)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

                builder.setMessage( String.format(requireContext().getResources().getString(R.string.procedure_found_org_alert_body), organization.name))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, id) -> {
                            UserInfoService.getInstance().setLoggedInUserOrgId(organization.id);
                            launchDaltonPlayerExperience(experienceUrl, name);
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {
                            dismissExistingProcedureDialog();
                            dialog.cancel();
                        });

                AlertDialog alert = builder.create();

                alert.setTitle(R.string.procedure_found_org_alert_title);

                alert.show();
                // The loop stops at the first matching organization, so only one alert appears
                // even if several ids occur in the URL.
                break;
            }
        }
    }

    /**
     * An existing player activity registered with the application is reused by loading the URL
     * into it. Otherwise the procedure starts through ProcedureService with the stored origin and
     * activity. Either way the dialog closes without running the completion listener.
     */
    private void launchDaltonPlayerExperience(String experienceUrl, String name) {
        DaltonPlayerActivity dpActivityInstance = FrontlineApplication.getDaltonPlayerActivity();
        if (dpActivityInstance != null) {
            dpActivityInstance.loadExperience(experienceUrl);
        } else {
            ProcedureService.launchProcedure(experienceUrl, name, navigateOrigin, activity);
        }

        dismiss();
    }

    private void extractProcedureMetaData(String url) {
        log.log(Log.DEBUG, "extractProcedureMetaData");
        // The callbacks are not assumed to run on the UI thread, so every view change is posted
        // with runOnUiThread.
        ProcedureService.extractProcedureMetadata(url, null, (result) -> {
            log.log(Log.DEBUG, "experience config request success");
            activity.runOnUiThread(() -> loadingProgressBar.setVisibility(View.GONE));

            if (result == null) {
                log.log(Log.DEBUG, "experience config request's result is null");
                // A null result is treated as a failure, and closing the error dismisses this
                // dialog and runs the completion listener.
                FrontlineUtils.showError(activity, -1, -1, this::dismissExistingProcedureDialog);
            } else {
                log.log(Log.DEBUG, "experience config request: Show procedure card for %s", result.getName());
                activity.runOnUiThread(() -> showProcedureCard(result));
            }
        }, (e) -> {
            activity.runOnUiThread(() -> loadingProgressBar.setVisibility(View.GONE));
            // The message is chosen in three steps: the generic load failure, replaced by
            // network-unavailable when offline, then overridden by any specific case in the
            // switch. For example, INVALID_URL while offline still shows invalid_qrcode.
            int message = R.string.unable_to_load_procedure;
            if (!FrontlineUtils.isNetworkAvailable()) {
                message = R.string.network_currently_unavailable;
            }

            switch (e) {
                case INVALID_URL:
                    message = R.string.invalid_qrcode;
                    break;
                case PROCEDURE_NOT_FOUND:
                    message = R.string.procedure_not_found;
                    break;
                case USER_NOT_AUTHENTICATED:
                case USER_NOT_AUTHORIZED:
                    message = R.string.you_are_not_authorized_to_view_this_procedure;
                    break;
                case PAGE_NOT_FOUND:
                    message = R.string.unable_to_load_procedure;
                    break;
                default:
                    break;
            }

            log.log(Log.DEBUG, "experience config request error: %s", getResources().getString(message));
            FrontlineUtils.showError(activity, -1, message, this::dismissExistingProcedureDialog);
        });
    }

    /**
     * The dialog is dismissed before the listener runs, so the listener sees it already closing.
     */
    void dismissExistingProcedureDialog() {
        dismiss();
        log.log(Log.DEBUG, "Dismiss procedure found");
        if (completionListener != null) {
            log.log(Log.DEBUG, "completion listener is called");
            completionListener.run();
        }
    }

    public void show(AppCompatActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        show(activity.getSupportFragmentManager(), "procedureFoundFragment");
        // Running the pending transactions makes the show commit take effect right away, so the
        // fragment is in the manager when this method returns.
        fragmentManager.executePendingTransactions();
    }
}
