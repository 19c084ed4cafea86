/*
 * Chooses which sign-in service the app uses, and keeps that choice and a config URL in a private
 * shared-preferences file. The selected protocol is held in memory. When it is missing, the next
 * getAuthenticationService call reloads it from preferences and then returns the device-code or
 * AppAuth singleton. Saving a new config URL tells both services to reset their configuration. The
 * nested AuthenticationService interface is the contract both services implement: login, token
 * fetch, logout and activity-result handling.
 */
package com.lorlevik.frontline.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.auth.appauth.AppAuthAuthenticationService;
import com.lorlevik.frontline.auth.devicecode.DeviceCodeAuthenticationService;
import com.lorlevik.frontline.core.FrontlineApplication;

import java.util.function.BiConsumer;

/**
 * Provides the instance of the authentication service i.e Device Code or Web Login
 * based on the authorization protocol selected by user (device code/ authorization code)
 */
public class AuthenticationServiceProvider {
    /**
     * Stores the chosen protocol's enum name, which getAuthenticationService turns back with
     * AuthProtocol.valueOf; a saved name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String AUTH_PROTOCOL_KEY = "authProtocol";
    private static final String STORED_PREF_FILE_NAME = "frontline_pref_file";
    private static final String CONFIG_URL_KEY = "configUrlKey";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static AuthenticationServiceProvider serviceProvider;
    /**
     * Null means no protocol has been chosen yet or the user logged out; null triggers a
     * preferences read in getAuthenticationService.
     */
    private AuthProtocol selectedAuthProtocol;

    public enum AuthProtocol {
        DEVICE_CODE,
        APP_AUTH
    }

    public enum DeviceCodeResultStatus {
        SUCCESS,
        CANNOT_VERIFY_CODE,
        ALREADY_AUTHORIZED,
        FAILED
    }

    public static AuthenticationServiceProvider getInstance() {
        if (serviceProvider == null) {
            serviceProvider = new AuthenticationServiceProvider();
        }
        return serviceProvider;
    }

    /**
     * Both services are told to reset, whichever protocol is currently selected.
     */
    private void resetConfig() {
        DeviceCodeAuthenticationService.getInstance(FrontlineApplication.getContext()).resetConfig();

        AppAuthAuthenticationService.getInstance().resetConfig();
    }

    public AuthenticationService getAuthenticationService() {
        Context context = FrontlineApplication.getContext();
        if(selectedAuthProtocol == null) {
            String selectedAuthProtocolString =
                    getSharedPreference(context).getString(AUTH_PROTOCOL_KEY, null);
            if(selectedAuthProtocolString != null) {
                selectedAuthProtocol = AuthProtocol.valueOf(selectedAuthProtocolString);
            }
        }

        if(selectedAuthProtocol != null) {
            switch (selectedAuthProtocol) {
                case DEVICE_CODE:
                    return DeviceCodeAuthenticationService.getInstance(context);
                case APP_AUTH:
                    return AppAuthAuthenticationService.getInstance();
            }
        }

        // No protocol stored or chosen, for example after logoutUser cleared it, so callers must
        // handle a null service.
        return null;
    }

    public void setSelectedAuthProtocol(AuthProtocol selectedAuthProtocol, Context context) {
        this.selectedAuthProtocol = selectedAuthProtocol;
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        // Passing null removes the stored key, so after a restart the preferences read also yields
        // no service.
        if(selectedAuthProtocol != null) {
            editor.putString(AUTH_PROTOCOL_KEY, selectedAuthProtocol.name());
        }
        else {
            editor.remove(AUTH_PROTOCOL_KEY);
        }

        // apply() persists asynchronously, but the field set above is what
        // getAuthenticationService sees immediately.
        editor.apply();
    }

    public void  setConfigUrlString(String configUrlString) {
        SharedPreferences.Editor editor = getSharedPreference(FrontlineApplication.getContext()).edit();
        editor.putString(CONFIG_URL_KEY, configUrlString);
        editor.apply();
        // apply() updates the in-memory preferences at once, so getConfigUrlString already returns
        // the new URL while the services reset.
        resetConfig();
    }

    public String getConfigUrlString() {
        // Returns null when no URL has ever been saved.
        return getSharedPreference(FrontlineApplication.getContext()).getString(CONFIG_URL_KEY, null);
    }

    private SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(STORED_PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    public interface AuthenticationService {
        /**
         * The default ignores activity results; services that launch an activity for sign-in
         * override it.
         */
        default void setUserAuthResultFromActivity(int requestCode, boolean resultOk, Intent intent) {
        }
        void getToken(Consumer<String> onTokenReceived);
        boolean isUserAuthenticated();

        /**
         * In the AppAuth implementation, the consumer's second flag is true only when the user was
         * already authorized before login began.
         */
        void initiateLogIn(boolean interactiveLogin, BiConsumer<Boolean, Boolean> userAuthenticatedConsumer,
                           Activity oAuthActivity);

        void logoutUser(Consumer<Boolean> consumer);

        default void resetConfig() {
            return;
        }
    }
}
