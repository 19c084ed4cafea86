/*
 * Dialog that signs an eyewear device in with an eight-digit activation code typed by the user. It
 * moves through three view states. resetDeviceCodeUI sets up the entry state, the Continue click
 * sets up the waiting state, and processDeviceCodeResult sets up the result state. The result's
 * status name is kept in a field and saved in the instance bundle, so after a rotation
 * onViewCreated rebuilds the result state instead of the entry state. The authentication service
 * is fetched in onCreateView and cast to AppAuthAuthenticationService when the code is submitted.
 */
package com.lorlevik.frontline.ui.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.appauth.AppAuthAuthenticationService;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;

public class DeviceCodeFlowVerificationDialogFragment extends DialogFragment {

    private AuthenticationServiceProvider.AuthenticationService authenticationService;
    private EditText userCodeEditText;
    private TextView statusTextView;
    private Button actionButton;
    private ImageView statusImage;
    private ProgressBar progressSpinner;
    /**
     * Kept so the next reset can remove this watcher before adding a new one.
     */
    private TextWatcher userCodeWatcher;

    // Used for maintaining state on screen orientation change.
    private String deviceCodeResultStatusString;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only looked up when missing, so a retained fragment instance reuses the service across
        // view recreation.
        if (authenticationService == null) {
            AuthenticationServiceProvider authenticationServiceProvider = AuthenticationServiceProvider.getInstance();
            authenticationService = authenticationServiceProvider.getAuthenticationService();
        }
        return inflater.inflate(R.layout.device_code_dialog, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        // On tablets the window is a fixed 440dp by 452dp. On phones it takes the full display
        // size in pixels. This is applied in onResume, when the dialog's window exists, and again
        // each time the dialog returns to the foreground.
        final int height = FrontlineUtils.isTabletDevice(getResources()) ? FrontlineUtils
                .convertDipToPixels(requireActivity()
                        .getResources(), 440) : displayMetrics.heightPixels;
        final int width = FrontlineUtils.isTabletDevice(getResources()) ? FrontlineUtils
                .convertDipToPixels(requireActivity()
                        .getResources(), 452) : displayMetrics.widthPixels;
        requireDialog().getWindow()
                .setLayout(width, height);
    }

    /**
     * Prepare some view elements for later use.
     * Check to see if device code result was already received and if so refresh UI elements accordingly.
     */
    @Override
    public void onViewCreated(View inflatedView, Bundle savedInstanceState) {
        super.onViewCreated(inflatedView, savedInstanceState);
        View closeButton = inflatedView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(view -> DeviceCodeFlowVerificationDialogFragment.this.dismiss());
        userCodeEditText = inflatedView.findViewById(R.id.user_code);
        statusTextView = inflatedView.findViewById(R.id.statusTextMessage);
        actionButton = inflatedView.findViewById(R.id.openButton);
        statusImage = inflatedView.findViewById(R.id.statusImage);
        progressSpinner = inflatedView.findViewById(R.id.progressSpinner);
        // The saved value is an enum name written by onSaveInstanceState, which valueOf below maps
        // back to the status.
        if (savedInstanceState != null) {
            deviceCodeResultStatusString = savedInstanceState.getString("deviceCodeResultStatusString");
        }
        if (deviceCodeResultStatusString != null) {
            processDeviceCodeResult(AuthenticationServiceProvider.DeviceCodeResultStatus.valueOf(deviceCodeResultStatusString));
        } else {
            resetDeviceCodeUI();
        }
    }

    private void resetDeviceCodeUI() {
        // Clearing the status means a rotation after Try again restores the entry state, not the
        // previous result.
        this.deviceCodeResultStatusString = null;
        progressSpinner.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        statusTextView.setText(R.string.enter_8_digit_activation_code_shown_on_your_eyewear_device);
        actionButton.setText(R.string.continue_text);
        // Stays disabled until the watcher below sees exactly eight digits.
        actionButton.setEnabled(false);
        actionButton.setVisibility(View.VISIBLE);
        // Submits the typed code with a callback into processDeviceCodeResult. That method posts
        // its view work to the UI thread, so the callback may arrive on any thread.
        actionButton.setOnClickListener(view -> {
            ((AppAuthAuthenticationService) authenticationService).processDeviceCode(userCodeEditText.getText()
                            .toString(),
                    // Create callback to be executed following the completion of device code verification / authorization.
                    deviceCodeResultStatus -> processDeviceCodeResult(deviceCodeResultStatus));
            // The spinner stands in for the button until a result replaces this waiting state.
            actionButton.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.VISIBLE);
            statusTextView.setText(R.string.signing_in_to_your_eyewear_device);
            // Uses the application's current activity and is skipped if that activity is
            // destroyed.
            FrontlineUtils.runOnUiThreadIfNotDestroyed(FrontlineApplication.getCurrentActivity(), () -> {
                userCodeEditText.setVisibility(View.GONE);
                FrontlineUtils.hideKeyboard(requireDialog());
            });
        });

        userCodeEditText.setVisibility(View.VISIBLE);
        userCodeEditText.setText("");
        // The watcher of an earlier reset is replaced, so one watcher checks each keystroke.
        userCodeEditText.removeTextChangedListener(userCodeWatcher);
        userCodeWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, "12345678" enables the button, while "1234567" or "1234567a"
                // disables it.
                boolean userCodeMatchesExpectedPattern = s.toString()
                        .matches("^[0-9]{8}$");
                actionButton.setEnabled(userCodeMatchesExpectedPattern);
            }
        };
        userCodeEditText.addTextChangedListener(userCodeWatcher);
    }

    private void processDeviceCodeResult(AuthenticationServiceProvider.DeviceCodeResultStatus deviceCodeResultStatus) {
        // Stored before the UI work is posted, so a save that happens in between still records the
        // result.
        this.deviceCodeResultStatusString = deviceCodeResultStatus.name();
        FrontlineUtils.runOnUiThreadIfNotDestroyed(getActivity(), () -> {
            progressSpinner.setVisibility(View.GONE);
            actionButton.setText(R.string.try_again);
            actionButton.setEnabled(true);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(view -> resetDeviceCodeUI());
            userCodeEditText.setVisibility(View.GONE);
            statusImage.setVisibility(View.VISIBLE);
            // The failure icon is the default. SUCCESS replaces it and hides the button, while the
            // three failure statuses keep a Try again button that returns to the entry state.
            statusImage.setBackgroundResource(R.drawable.ic_failure);
            switch (deviceCodeResultStatus) {
                case CANNOT_VERIFY_CODE:
                case FAILED:
                case ALREADY_AUTHORIZED:
                    statusTextView.setText(R.string.sign_in_failed_please_check_your_activation_code_and_try_again);
                    break;
                case SUCCESS:
                    statusTextView.setText(R.string.you_are_signed_into_your_eyewear_device);
                    actionButton.setVisibility(View.GONE);
                    statusImage.setBackgroundResource(R.drawable.ic_success);
                    break;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only present after a result arrives; without it, onViewCreated shows the entry state.
        if (this.deviceCodeResultStatusString != null) {
            outState.putString("deviceCodeResultStatusString", this.deviceCodeResultStatusString);
        }
        super.onSaveInstanceState(outState);
    }
}
