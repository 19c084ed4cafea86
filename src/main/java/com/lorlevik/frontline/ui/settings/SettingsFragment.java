/*
 * Settings screen that shows the signed-in user's name, role, organization and email from
 * SettingsViewModel LiveData, along with the app version and an optional custom tenant name. It
 * also offers actions to sign in an eyewear device, sign out after confirmation, switch
 * organization and open the privacy policy. The eyewear action opens the device-code dialog as a
 * child fragment, and sign-out goes through the authentication service before the login screen is
 * started. User data is reloaded when the fragment is shown again after being hidden. Dialogs,
 * errors and navigation use the application's current activity rather than the fragment's host.
 */
package com.lorlevik.frontline.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.IntentFactory;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.frontline.ui.login.OrgListFragment;

public class SettingsFragment extends Fragment {
    private SettingsViewModel settingsViewModel;
    private static final FrontlineLogger log = new FrontlineLogger(SettingsFragment.class);

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to this fragment, so the model and its data outlive a view recreation, and the
        // observers below reattach to it.
        settingsViewModel =
                new ViewModelProvider(this).get(SettingsViewModel.class);

        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        final TextView userNameTextView = root.findViewById(R.id.user_name);
        final TextView userRoleTextView = root.findViewById(R.id.user_role);
        final TextView orgNameTextView = root.findViewById(R.id.user_org_name);
        final TextView userEmailTextView = root.findViewById(R.id.user_email);

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed
        // instead of updating detached text views.
        settingsViewModel.getUserName().observe(getViewLifecycleOwner(),
                userNameTextView::setText);
        settingsViewModel.getUserRole().observe(getViewLifecycleOwner(),
                userRoleTextView::setText);
        settingsViewModel.getUserOrg().observe(getViewLifecycleOwner(),
                orgNameTextView::setText);
        settingsViewModel.getUserEmail().observe(getViewLifecycleOwner(),
                userEmailTextView::setText);

        String version = FrontlineUtils.getVersion();
        TextView versionTextview = root.findViewById(R.id.versionText);
        versionTextview.setText(FrontlineUtils.getString(getCurrentActivity(), R.string.version, version));

        TextView customTenantTextView = root.findViewById(R.id.customTenantTextView);
        String customTenantName = ConfigService.getInstance().getCustomTenantName();
        // GONE, not INVISIBLE, so a missing tenant name takes no space in the layout.
        customTenantTextView.setVisibility(customTenantName != null ? View.VISIBLE : View.GONE);
        customTenantTextView.setText(customTenantName == null ? "" : customTenantName);

        root.findViewById(R.id.sign_in_to_eyewear).setOnClickListener(view -> showDeviceCodeDialog());
        TextView signOutTextView = root.findViewById(R.id.sign_out);
        signOutTextView.setOnClickListener((view) -> {
            AlertDialog dialog = new AlertDialog.Builder(getCurrentActivity(), R.style.AppTheme_Dialog)
                    .setTitle(FrontlineUtils.getString(getCurrentActivity(), R.string.sign_out_question))
                    .setMessage(FrontlineUtils.getString(getCurrentActivity(), R.string.sign_out_confirmation_message))
                    .setPositiveButton(FrontlineUtils.getString(getCurrentActivity(), R.string.sign_out), (d, i) -> {
                        // Logout completes through a callback. On success the login screen is
                        // started and the current activity finished, so Back does not return here.
                        // On failure an error is logged and a generic error is shown with -1 for
                        // both resource ids.
                        AuthenticationServiceProvider.getInstance().getAuthenticationService()
                                .logoutUser(logoutResult -> {
                                    if (logoutResult) {
                                        getCurrentActivity().startActivity(IntentFactory.createLoginActivityIntent(getCurrentActivity()));
                                        getCurrentActivity().finish();
                                    } else {
                                        log.log(Log.ERROR, "Unable to logout user due to error");
                                        FrontlineUtils.showError(getCurrentActivity(), -1, -1);
                                    }
                                });
                    })
                    .setNegativeButton(FrontlineUtils.getString(getCurrentActivity(), R.string.cancel), null)
                    .create();
            FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(dialog);
            dialog.show();
        });
        Button switchOrgBtn = root.findViewById(R.id.switch_org);
        switchOrgBtn.setOnClickListener((view) -> {
            OrgListFragment.spawnOrgSelectionDialog(getCurrentActivity(),
                    getLayoutInflater(), settingsViewModel);
        });
        // Shown only when the user belongs to more than one organization; with one, it is
        // INVISIBLE and still keeps its layout space.
        switchOrgBtn.setVisibility(UserInfoService.getInstance()
                .getLoggedInUserOrgList().size() > 1 ? View.VISIBLE : View.INVISIBLE);
        TextView privacyPolicyTextView = root.findViewById(R.id.privacy_policy);
        // Opens the fixed policy address with ACTION_VIEW in whichever app handles it.
        privacyPolicyTextView.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://www.vendor.example/en/documents/policies/privacy");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs when a fragment transaction shows this fragment again, not on first creation. When
        // offline, the cached data stays and an error is shown instead of a reload.
        if (!hidden) {
            if (!FrontlineUtils.isNetworkAvailable()) {
                FrontlineUtils.showError(getCurrentActivity(), -1, R.string.network_currently_unavailable);
            } else {
                settingsViewModel.reloadUserData();
            }
        }
    }

    private void showDeviceCodeDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        DeviceCodeFlowVerificationDialogFragment deviceCodeFlowVerificationDialogFragment = new DeviceCodeFlowVerificationDialogFragment();
        // Not cancelable by Back or an outside tap, so it closes through its close button. On
        // phones the frameless app theme combines with the dialog's full-screen window size.
        deviceCodeFlowVerificationDialogFragment.setCancelable(false);
        if (!FrontlineUtils.isTabletDevice(getResources())) {
            deviceCodeFlowVerificationDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
        }
        // The child fragment manager ties the dialog's lifetime to this fragment.
        deviceCodeFlowVerificationDialogFragment.show(fragmentManager, "deviceCodeFlowVerificationDialogFragment");
    }

    private Activity getCurrentActivity() {
        return FrontlineApplication.getCurrentActivity();
    }
}
