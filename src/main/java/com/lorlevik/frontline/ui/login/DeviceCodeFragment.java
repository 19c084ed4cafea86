/*
 * Drives the device-code sign-in screen from the state held in an activity-scoped
 * DeviceCodeViewModel. The fragment observes three LiveData values: the user code it shows, the
 * seconds left before that code expires, and the authentication state, whose changes decide the
 * next step. UNAUTHENTICATED fetches a code, and CODE_RETURNED and AUTH_PENDING each request a
 * token poll, so polling repeats until the state moves on. AUTHENTICATED navigates to the token
 * response screen. Errors show a dialog given navigateToLogin as its callback, and cancel calls
 * navigateToLogin directly. Each network step first checks connectivity and shows an error when
 * offline.
 */
package com.lorlevik.frontline.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.devicecode.DeviceCodeAuthenticationService;
import com.lorlevik.frontline.core.FrontlineActivity;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;

public class DeviceCodeFragment extends Fragment {
    private static final FrontlineLogger log = new FrontlineLogger(DeviceCodeFragment.class);
    private DeviceCodeViewModel viewModel;
    private TextView activationCodeTextView;
    private TextView expiresInTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text views are kept in fields because the observers registered in onViewCreated
        // write to them.
        final View view = inflater.inflate(R.layout.fragment_device_code, container, false);

        this.activationCodeTextView = view.findViewById(R.id.tv_activation_code);
        this.expiresInTextView = view.findViewById(R.id.tv_expires_in);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View cancelButton = view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(v -> navigateToLogin());

        // Scoping to the activity lets the ViewModel, with its timer and code, outlive this view;
        // a recreated view observes again and receives the current values.
        viewModel = new ViewModelProvider(requireActivity()).get(DeviceCodeViewModel.class);

        // Observe the code to display
        viewModel.userCode.observe(getViewLifecycleOwner(), code -> {
            String displayedCode = code;
            // Only eight-character codes are split, so ABCD1234 is shown as ABCD 1234; any other
            // length is shown unchanged.
            if (code.length() == 8) {
                displayedCode = String.format("%s %s", code.substring(0, 4), code.substring(4, 8));
            }
            activationCodeTextView.setText(displayedCode);
        });

        // Observe the code expiration time and update the display
        viewModel.codeExpiresInSeconds.observe(getViewLifecycleOwner(), expiresInSeconds -> {
            expiresInTextView.setText(FrontlineUtils.getString(getActivity(), R.string.activation_code_expires_in, expiresInSeconds));
            // A countdown that reaches zero means the code has lapsed, so a new code is requested
            // without user action.
            if (expiresInSeconds == 0) {
                // Automatically fetch a new code
                log.log(Log.DEBUG, "Fetching new code");
                fetchCode();
            }
        });

        // Observe authentication state
        viewModel.authState.observe(getViewLifecycleOwner(), authState -> {
            // Every state change hides the progress bar; fetchCode is the only step here that
            // shows it again.
            showProgressBar(false);
            switch (authState) {
                case UNAUTHENTICATED:
                    log.log(Log.DEBUG, "UNAUTHENTICATED");
                    fetchCode();
                    break;

                case CODE_RETURNED:
                    log.log(Log.DEBUG, "CODE_RETURNED");
                    // fetchToken schedules one delayed poll. Its answer sets AUTH_PENDING or
                    // another state, and AUTH_PENDING lands in the next case, which polls again.
                    fetchToken();
                    break;

                case AUTH_PENDING:
                    log.log(Log.DEBUG, "AUTH_PENDING");
                    fetchToken();
                    break;

                case TOKEN_EXPIRED:
                    log.log(Log.DEBUG, "TOKEN_EXPIRED");
                    // Only the expiry text changes here; this branch requests no new code.
                    expiresInTextView.setText(R.string.token_expired);
                    break;

                case AUTHENTICATED:
                    log.log(Log.DEBUG, "AUTHENTICATED");
                    navigateToTokenResponse();
                    break;

                case AUTH_ERROR:
                    log.log(Log.DEBUG, "Error getting token.");
                    showError(R.string.signed_in_error);
                    break;
            }
        });
    }

    /**
     * Does nothing when the host is not a FrontlineActivity, including when the fragment is
     * detached and getActivity returns null.
     */
    public void showProgressBar(boolean status) {
        Activity activity = getActivity();
        if (activity instanceof FrontlineActivity) {
            FrontlineActivity frontlineActivity = (FrontlineActivity) activity;
            frontlineActivity.displayProgressBar(status);
        }
    }

    /**
     * Showing the error is a side effect of this check, so callers only skip their request when it
     * returns false.
     */
    private boolean isNetworkAvailable() {
        if (FrontlineUtils.isNetworkAvailable()) {
            return true;
        } else {
            showError(R.string.network_currently_unavailable);
            return false;
        }
    }

    private void fetchCode() {
        if (isNetworkAvailable()) {
            showProgressBar(true);
            viewModel.fetchCode();
        }
    }
    private void fetchToken() {
        if (isNetworkAvailable()) {
            viewModel.fetchToken();
        }
    }

    private void showError(int resourceId) {
        // A value of -1 means no specific message and falls back to the generic sign-in error;
        // both branches pass navigateToLogin as the dialog's callback.
        if (resourceId != -1) {
            FrontlineUtils.showError(getActivity(), -1, resourceId, this::navigateToLogin);
        } else {
            FrontlineUtils.showError(getActivity(), -1, R.string.signed_in_error, this::navigateToLogin);
        }
    }

    private void navigateToLogin() {
        // The ViewModel is stopped first, so no countdown or waiting poll keeps updating state
        // after the screen is left.
        viewModel.onStop();
        AuthenticationServiceProvider.AuthenticationService authenticationService = AuthenticationServiceProvider.getInstance().getAuthenticationService();
        // Only a DeviceCodeAuthenticationService receives the failed result; other authentication
        // services are left untouched.
        if (authenticationService instanceof DeviceCodeAuthenticationService) {
            DeviceCodeAuthenticationService service = (DeviceCodeAuthenticationService) authenticationService;
            service.setAuthenticationResult(false);
        }

        Activity activity = getActivity();
        // Finishing is skipped when there is no activity or it is already destroyed.
        if (activity != null && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    private void navigateToTokenResponse() {
        // Stopping the timer and any waiting poll keeps the expired-code refetch and further polls
        // from firing after navigation.
        viewModel.onStop();
        NavHostFragment.findNavController(this).navigate(R.id.action_device_code_to_token_response);
    }
}
