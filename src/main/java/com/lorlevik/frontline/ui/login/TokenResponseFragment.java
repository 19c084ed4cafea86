/*
 * After a device code login, shows the signed in email. On Continue, it marks the device code
 * authentication as successful and closes the hosting activity. The email comes from a
 * DeviceCodeViewModel scoped to the activity, so any part of that activity that sets userEmail
 * updates this text.
 */
package com.lorlevik.frontline.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.auth.devicecode.DeviceCodeAuthenticationService;

/**
 * Fragment for login flow with device code
 */
public class TokenResponseFragment extends Fragment {

    private TextView signedInMailTextView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_token_response, container, false);
        signedInMailTextView = view.findViewById(R.id.tv_signed_in_email);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View continueButton = view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(v -> navigateToMain());

        //set email text of the user
        DeviceCodeViewModel model = new ViewModelProvider(requireActivity()).get(DeviceCodeViewModel.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // text view is never set after onDestroyView.
        model.userEmail.observe(getViewLifecycleOwner(), userEmail -> signedInMailTextView.setText(userEmail));
    }

    private void navigateToMain() {
        AuthenticationServiceProvider.AuthenticationService authenticationService = AuthenticationServiceProvider.getInstance().getAuthenticationService();
        // Only a device code service receives the success flag; with any other service, the
        // activity is still finished.
        if (authenticationService instanceof DeviceCodeAuthenticationService) {
            ((DeviceCodeAuthenticationService) authenticationService).setAuthenticationResult(true);
        }

        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and an activity that is already
        // destroyed is not finished again.
        if (activity != null && !activity.isDestroyed()) {
            activity.finish();
        }
    }
}
