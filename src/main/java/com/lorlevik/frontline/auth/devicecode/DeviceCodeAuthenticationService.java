/*
 * Implements device-code authentication state on top of the token that StorageService persists.
 * getToken, isUserAuthenticated and initiateLogIn all start from the stored token; an expired
 * token is renewed by posting the client id and refresh token through APIService, and a successful
 * response is written back as the new stored token. initiateLogIn keeps its callback so that
 * setAuthenticationResult can report an outcome later, for example after the device-code screen it
 * may open. logoutUser deletes the token, clears user info and resets the selected auth protocol.
 */
package com.lorlevik.frontline.auth.devicecode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.UserInfoService;

import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Device code authentication service.
 */
public class DeviceCodeAuthenticationService implements AuthenticationServiceProvider.AuthenticationService {

    private static final FrontlineLogger log = new FrontlineLogger(DeviceCodeAuthenticationService.class);

    private BiConsumer<Boolean, Boolean> userAuthenticatedConsumer;
    private Context context;
    /**
     * Lazily created shared instance; it keeps only the application context taken from the first
     * caller.
     */
    private static DeviceCodeAuthenticationService deviceCodeAuthenticationService;

    /**
     * Gets the singleton instance of the DeviceCodeAuthenticationService
     * @param context the Android context.
     * @return the singleton instance.
     */
    public static DeviceCodeAuthenticationService getInstance(Context context) {
        // Only the first call's context is used, reduced to the application context so no activity
        // is retained; later calls ignore their argument.
        if (deviceCodeAuthenticationService == null) {
            deviceCodeAuthenticationService = new DeviceCodeAuthenticationService();
            deviceCodeAuthenticationService.context = context.getApplicationContext();
        }

        return deviceCodeAuthenticationService;
    }

    /**
     * Gets device flow token.
     *
     * @param tokenConsumer the callback.
     */
    @Override
    public void getToken(androidx.core.util.Consumer<String> tokenConsumer) {

        // Three outcomes: a missing or empty access token yields null at once, an expired one is
        // refreshed asynchronously, and otherwise the stored access token is returned at once.
        DeviceCodeToken token = StorageService.readToken(context);
        if (token == null || !token.isValid()) {
            log.log(Log.ERROR, "getToken is not valid");
            tokenConsumer.accept(null);
            return;
        }

        // On this path the consumer is called later, from the completion of the APIService
        // request, not before getToken returns.
        if (token.isExpired()) { // refresh access token
            log.log(Log.ERROR, "getToken, refreshing token..");
            getAccessTokenWithRefreshToken(tokenConsumer);
            return;
        }

        tokenConsumer.accept(token.getAccessToken());
    }

    /**
     * Is user authenticated.
     *
     * @return the boolean.
     */
    @Override
    public boolean isUserAuthenticated() {
        DeviceCodeToken token = StorageService.readToken(context);
        if (token == null || !token.isValidAndNotExpired()) {
            log.log(Log.ERROR, "isUserAuthenticated token is invalid or expired");
            return false; 
        }
        return true; 
    }

    /**
     * Sets authentication result.
     *
     * @param result the result.
     */
    public void setAuthenticationResult(boolean result) {
        // Reports with false as the second flag, whereas every report made from initiateLogIn
        // passes true.
        if (userAuthenticatedConsumer != null) {
            userAuthenticatedConsumer.accept(result, false);
        }
    }

    /**
     * Initiate logIn.
     *
     * @param enableInteractiveLogin interactive login.
     * @param userAuthenticatedConsumer the user authenticated consumer.
     * @param activity the activity owning that call.
     */
    @Override
    public void initiateLogIn(boolean enableInteractiveLogin, BiConsumer<Boolean, Boolean> userAuthenticatedConsumer, Activity activity) {
        // Stored before any branch, so a later setAuthenticationResult reaches this callback even
        // when the device-code screen is opened instead of reporting.
        this.userAuthenticatedConsumer = userAuthenticatedConsumer;

        DeviceCodeToken token = StorageService.readToken(context);
        // A usable stored token reports success immediately without any network call.
        if (token != null && token.isValidAndNotExpired()) {
            userAuthenticatedConsumer.accept(true, true);
            return;
        }

        // Token does not exist or has expired, so interactive login may be invoked.
        refreshAccessToken(activity, isUserAuthenticated -> {
            // The device code screen opens only when the refresh yields no token and interactive
            // login is allowed; otherwise the refresh result is reported.
            if (!isUserAuthenticated && enableInteractiveLogin) {
                // No result is reported on this path; the callback only learns the outcome if
                // setAuthenticationResult is called later.
                Intent intent = new Intent(activity, DeviceCodeFlowActivity.class);
                activity.startActivity(intent);
            } else {
                userAuthenticatedConsumer.accept(isUserAuthenticated, true);
            }
        });
    }

    /**
     * Logout user.
     */
    @Override
    public void logoutUser(Consumer<Boolean> signOutCallback) {
        // The callback receives true after the token and user info are cleared, and before the
        // selected protocol is reset.
        StorageService.deleteToken(context);
        UserInfoService.getInstance().clearUserInfo();
        signOutCallback.accept(true);
        AuthenticationServiceProvider.getInstance().setSelectedAuthProtocol(null, context);
    }

    /**
     * Turns the refreshed token into a yes/no result (non-null means authenticated) and delivers
     * it on the UI thread of the given activity.
     */
    private void refreshAccessToken(Activity activity, Consumer<Boolean> authenticatedConsumer) {
        // obtain a new access token using the stored refresh token.
        getAccessTokenWithRefreshToken(token -> {
            boolean isAuthenticated = (token != null);
            FrontlineUtils.runOnUiThreadIfNotDestroyed(activity, () -> {
                authenticatedConsumer.accept(isAuthenticated);
            });
        });
    }

    private void getAccessTokenWithRefreshToken(Consumer<String> tokenConsumer) {
        DeviceCodeToken deviceCodeToken = StorageService.readToken(context);
        // Only a missing token is rejected here; whatever refresh token is stored is sent as is.
        if (deviceCodeToken == null) {
            tokenConsumer.accept(null);
            return;
        }

        String clientId = ConfigService.getInstance().getClientId();
        String refreshToken = deviceCodeToken.getRefreshToken();
        JSONObject payloadJson = null;
        String payload = null;
        try {
            // Builds a body such as {"client_id":"abc","refresh_token":"r1"}; a JSONException is
            // rethrown unchecked instead of being reported through the consumer.
            payloadJson = new JSONObject().put("client_id", clientId).put("refresh_token", refreshToken);
            payload = payloadJson.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // On success the response is parsed into a fresh token whose expiry is counted from now,
        // stored, and its access token returned; any failure yields null and leaves the stored
        // token untouched.
        APIService.getInstance().getDeviceFlowToken(true, payload).whenComplete((tokenJson, throwable) -> {
            if (throwable == null) {
                log.log(Log.DEBUG, "Token received using refresh token.");
                DeviceCodeToken newDeviceCodeToken = new DeviceCodeToken();
                newDeviceCodeToken.build(tokenJson);
                StorageService.writeToken(context, newDeviceCodeToken);
                tokenConsumer.accept(newDeviceCodeToken.getAccessToken());
            } else {
                log.e("Failed to obtain device flow token", throwable);
                tokenConsumer.accept(null);
            }
        });
    }
}
