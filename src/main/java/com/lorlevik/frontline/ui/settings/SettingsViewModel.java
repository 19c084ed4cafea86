/*
 * Holds the user's name, role, organization and email as LiveData copied from UserInfoService for
 * SettingsFragment to observe. The constructor fills them right away from whatever the service
 * holds. reloadUserData shows those values first and copies again after a load succeeds, or shows
 * an error chosen by network state. Every write goes through updateUserData, which posts to the
 * current activity's UI thread, because setValue must run on the main thread while the load's
 * completion may arrive on another thread.
 */
package com.lorlevik.frontline.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.UserInfoService;

public class SettingsViewModel extends ViewModel {

    private final MutableLiveData<String> mUserName ;
    private final MutableLiveData<String> mUserRole ;
    private final MutableLiveData<String> mUserOrg ;
    private final MutableLiveData<String> mUserEmail ;

    public SettingsViewModel() {
        mUserName = new MutableLiveData<>();
        mUserRole = new MutableLiveData<>();
        mUserOrg = new MutableLiveData<>();
        mUserEmail = new MutableLiveData<>();
        updateUserData();
    }

    public void reloadUserData() {
        updateUserData();
        UserInfoService.getInstance()
                .loadUserInfo(true)
                .whenComplete((aVoid, throwable) -> {
                    if (throwable == null) {
                        updateUserData();
                    } else {
                        // For example, with a connection but a failed load the message is the
                        // account-information error; offline, it is the network-unavailable
                        // message.
                        int errorText = FrontlineUtils.isNetworkAvailable() ? R.string.error_retrieving_account_information : R.string.network_currently_unavailable;
                        FrontlineUtils.showError(FrontlineApplication.getCurrentActivity(), -1, errorText);
                    }
                });
    }

    private void updateUserData() {
        // Skipped when the current activity is destroyed, leaving the previous values in place.
        FrontlineUtils.runOnUiThreadIfNotDestroyed(FrontlineApplication.getCurrentActivity(), () -> {
            UserInfoService userInfo = UserInfoService.getInstance();
                mUserName.setValue(userInfo.getLoggedInUserFullName());
                mUserRole.setValue(userInfo.getLoggedInUserRole());
                mUserOrg.setValue(userInfo.getLoggedInUserOrgName());

                mUserEmail.setValue(userInfo.getLoggedInUserEmail());
        });
    }

    /**
     * Exposed as read-only LiveData, so only this class can change the values.
     */
    LiveData<String> getUserName() {
        return mUserName;
    }

    LiveData<String> getUserRole() {
        return mUserRole;
    }

    LiveData<String> getUserOrg() {
        return mUserOrg;
    }

    LiveData<String> getUserEmail() {
        return mUserEmail;
    }
}
