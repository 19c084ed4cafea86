/*
 * Runs OAuth authorization-code sign-in through the AppAuth library, and also runs a browser step
 * for a device code. Interactive login queues initializeAppAuth and then doAuth on one worker
 * thread. The first builds the auth state and request and prepares a Custom Tabs intent, counting
 * down authIntentLatch. The second waits on that latch and starts the browser activity. The
 * activity result returns through setUserAuthResultFromActivity, which exchanges the code for
 * tokens and reports to the consumer stored by initiateLogIn. processDeviceCode verifies a user
 * code over HTTP, opens the device endpoint in the browser and reports a DeviceCodeResultStatus,
 * while AuthStateManager holds the AuthState shared by every step.
 */
package com.lorlevik.frontline.auth.appauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.util.Consumer;

import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AppAuthAuthenticationService implements AuthenticationServiceProvider.AuthenticationService {

    private static final FrontlineLogger log = new FrontlineLogger(AppAuthAuthenticationService.class);

    private static AppAuthAuthenticationService service;
    /**
     * Counted down once a Custom Tabs intent exists for the current authorizationService; it is
     * replaced by a fresh one-count latch whenever a new intent is about to be prepared.
     */
    private CountDownLatch authIntentLatch = new CountDownLatch(1);
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService executorService = DPUtilities.newSingleThreadExecutor("AppAuthAuthenticationService.executorService");
    private AuthorizationRequest authorizationRequest;
    private final ConfigService configService;
    private AuthorizationService authorizationService;
    private CustomTabsIntent customTabsIntent;
    private final AuthStateManager authStateManager;
    /**
     * Set by processDeviceCode and read by the HTTP verification callback and by the device-code
     * activity result; null until processDeviceCode is first called.
     */
    private Consumer<AuthenticationServiceProvider.DeviceCodeResultStatus> deviceCodeFlowResultConsumer;
    /**
     * Set by initiateLogIn; every success and error path of the interactive flow reports through
     * it.
     */
    private BiConsumer<Boolean, Boolean> userAuthenticatedConsumer;

    public static AppAuthAuthenticationService getInstance() {
        if (service == null) {
            service = new AppAuthAuthenticationService();
        }
        return service;
    }

    /**
     * Gives 1 while an intent is being prepared or after a reset, and 0 once warmUpBrowser has
     * built the intent.
     */
    public long getAuthIntentLatchCount() {
        return authIntentLatch.getCount();
    }

    public void resetAuthIntentLatch() {
        this.authIntentLatch = new CountDownLatch(1);
    }

    /**
     * Only wires up the config, the auth state and a new AuthorizationService; no request or
     * intent exists until initializeClient runs.
     */
    private AppAuthAuthenticationService() {
        configService = ConfigService.getInstance();
        authStateManager = AuthStateManager.getInstance();
        recreateAuthorizationService();
    }

    /**
     * Reuses endpoints already stored in the auth state; only when none are stored does it build
     * and persist a configuration from ConfigService's auth and token endpoints before preparing
     * the client.
     */
    private void initializeAppAuth() {
        AuthState authState = authStateManager.getCurrent();
        if (authState.getAuthorizationServiceConfiguration() != null) {
            initializeClient();
        } else {
            AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                    configService.getAuthEndpointUri(), configService.getTokenEndpointUri(), null);
            authStateManager.replace(new AuthState(serviceConfiguration));
            initializeClient();
        }
    }

    /**
     * Disposes the previous service first, then clears the request and intent built against it so
     * that they are rebuilt for the new service.
     */
    private void recreateAuthorizationService() {
        if (authorizationService != null) {
            authorizationService.dispose();
        }
        authorizationService = createAuthorizationService();
        authorizationRequest = null;
        customTabsIntent = null;
    }

    private AuthorizationService createAuthorizationService() {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();

        // Overriding browsers list
        builder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        // The library's default HTTP connection builder is used for the token exchange request.
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        return new AuthorizationService(FrontlineApplication.getContext(), builder.build());
    }

    private void initializeClient() {
        String clientId = configService.getClientId();
        // An empty client id leaves authorizationRequest unset and the latch uncounted, which is
        // why doAuth checks the client id before waiting.
        if (!TextUtils.isEmpty(clientId)) {
            createAuthRequest();
            warmUpBrowser(authorizationRequest.toUri());
        }
    }

    private void createAuthRequest() {
        AuthState authState = authStateManager.getCurrent();
        // The request asks for a code response at the configured redirect URI, and prompt "login"
        // asks the server to show its login page even when a session already exists.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                authState.getAuthorizationServiceConfiguration(),
                configService.getClientId(),
                ResponseTypeValues.CODE,
                configService.getRedirectUri()
        ).setScope(configService.getScope())
                .setPrompt("login");

        authorizationRequest = authRequestBuilder.build();
    }

    private CustomTabsIntent warmUpBrowser(Uri uri) {
        resetAuthIntentLatch(); // sync AuthorizationService against CustomTabsIntent
        CustomTabsIntent.Builder intentBuilder = authorizationService.createCustomTabsIntentBuilder(uri);
        customTabsIntent = intentBuilder.build();
        // Releases doAuth, which blocks on this latch until the intent is ready.
        authIntentLatch.countDown();
        return customTabsIntent;
    }

    private void doAuth() {
        // Without a client id no request was prepared and the latch is never counted down, so the
        // sign-in fails at once.
        if (TextUtils.isEmpty(configService.getClientId())) {
            new Handler(Looper.getMainLooper()).post(this::setUserAuthenticationError);
            return;
        }
        try {
            // Wait for customTabsIntent to refresh against authorizationService
            authIntentLatch.await();
        } catch (InterruptedException e) {
            log.log(Log.ERROR, e, "Error initializing config service");
        }
        int requestCode = PermissionType.REQUEST_APP_SIGN_IN.requestCode;
        Intent intent;
        // Head-mounted devices open the app's own BrowserActivity wrapped by AppAuth's management
        // activity instead of a Custom Tab.
        if(FrontlineUtils.isOnHeadMountedTabletDevice()) {
            intent = getAuthorizationRequestIntent(authorizationRequest);
        }
        else {
            intent = authorizationService.getAuthorizationRequestIntent(authorizationRequest, customTabsIntent);
        }
        Activity currentActivity = FrontlineApplication.getCurrentActivity();
        // With no activity in front, the request is not launched.
        if (currentActivity != null) {
            currentActivity.startActivityForResult(intent, requestCode);
        }
    }

    public Intent getAuthorizationRequestIntent(AuthorizationRequest request) {
        Intent authIntent = prepareAuthorizationRequestIntent(request);

        // Wrapping the intent in AuthorizationManagementActivity lets AppAuth catch the redirect
        // and hand the response back as this activity's result.
        return AuthorizationManagementActivity.createStartForResultIntent(
                FrontlineApplication.getContext(), request, authIntent);
    }

    /**
     * Explicitly targets the app's BrowserActivity, passing the full request URI as data.
     */
    private Intent prepareAuthorizationRequestIntent(AuthorizationRequest request) {
        Uri requestUri = request.toUri();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(FrontlineApplication.getContext(), BrowserActivity.class);
        intent.setData(requestUri);
        return intent;
    }

    private void initiateToken(Intent data) {
        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // Records the response or the error in the stored state even when no code follows.
        if (response != null || ex != null) {
            authStateManager.updateAfterAuthorization(response, ex);
        }

        // Only a response carrying an authorization code leads to a token exchange; an error, or
        // neither response nor error, shows the login-failed message and reports false.
        if (response != null && response.authorizationCode != null) {
            // authorization code exchange
            authStateManager.updateAfterAuthorization(response, ex);
            exchangeAuthorizationCode(response);
        } else if (ex != null) {
            log.log(Log.ERROR, ex,"Authorization flow failed");
            setUserAuthenticationError();
        } else {
            log.log(Log.ERROR, "No authorization state retained - re-authorization required");
            setUserAuthenticationError();
        }
    }

    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                (tokenResponse, authException) -> handleCodeExchangeResponse(tokenResponse, authException));
    }

    /**
     * If the stored state names a client authentication method the library does not support, the
     * flow ends as a login error and no network request is made.
     */
    private void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStateManager.getCurrent().getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            setUserAuthenticationError();
            return;
        }

        authorizationService.performTokenRequest(request, clientAuthentication, callback);
    }

    private void handleCodeExchangeResponse(TokenResponse tokenResponse,
                                            AuthorizationException authException) {

        authStateManager.updateAfterTokenResponse(tokenResponse, authException);
        // Reports authorized only if the token response was stored without an error; the false
        // second flag marks a login that went through the browser.
        userAuthenticatedConsumer.accept(authStateManager.getCurrent().isAuthorized(), false);
    }

    private void setUserAuthenticationError() {
        // Shows the error on whichever activity is current, then reports not authenticated to the
        // stored consumer.
        FrontlineUtils.showError(FrontlineApplication.getCurrentActivity(), -1, R.string.login_failed_error_message);
        userAuthenticatedConsumer.accept(false, false);
    }

    /**
     * Drops tokens but keeps the endpoint configuration and any registration response, so a later
     * login can reuse the same endpoints.
     */
    private void clearAuthState() {
        AuthState currentState = authStateManager.getCurrent();
        AuthState clearedState =
                new AuthState(currentState.getAuthorizationServiceConfiguration());
        if (currentState.getLastRegistrationResponse() != null) {
            clearedState.update(currentState.getLastRegistrationResponse());
        }
        authStateManager.replace(clearedState);
    }

    /**
     * Maps the verification HTTP status: 200 continues to browser sign-in, 400 means already
     * authorized, 404 means the code cannot be verified. No answer (-1) or any other status is a failure.
     */
    private void startDeviceCodeFlowAuthorization(String deviceCode) {
        new VerifyUserCodeTask(responseCode -> {
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // Once the code is verified, the browser step is scheduled on the main thread
                    // rather than run on the callback's thread.
                    makeAuth(deviceCode);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    deviceCodeFlowResultConsumer.accept(
                        AuthenticationServiceProvider.DeviceCodeResultStatus.ALREADY_AUTHORIZED);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    deviceCodeFlowResultConsumer.accept(
                        AuthenticationServiceProvider.DeviceCodeResultStatus.CANNOT_VERIFY_CODE);
                    break;
                default:
                    deviceCodeFlowResultConsumer.accept(
                        AuthenticationServiceProvider.DeviceCodeResultStatus.FAILED);
            }
        }).execute(configService.getDeviceAuthVerifyEndPoint(deviceCode));
    }

    private void makeAuth(String deviceCode) {
        // Runs RecreateAuthRequestTask on the main looper after 500 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new RecreateAuthRequestTask(deviceCode), 500);
    }

    /**
     * The device authorization endpoint becomes the authorization endpoint of the browser request
     * built in doDeviceCodeAuth.
     */
    private AuthorizationServiceConfiguration getDeviceCodeAuthorizationServiceConfiguration() {
        return new AuthorizationServiceConfiguration(
                configService.getDeviceAuthEndPoint(),
                Uri.parse("https://unused.dummy.uri"), null);
    }

    private void doDeviceCodeAuth(String deviceCode, CustomTabsIntent customTabsIntent) {
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                getDeviceCodeAuthorizationServiceConfiguration(),
                configService.getClientId(),
                ResponseTypeValues.CODE,
                configService.getRedirectUri());

        // The user code and a native user-agent value are added as extra query parameters
        // alongside the client id, code response type and redirect URI.
        Map<String, String> additionalParameters = new HashMap<>();
        additionalParameters.put("user_code", deviceCode);
        additionalParameters.put("user_agent", "native");

        builder.setAdditionalParameters(additionalParameters);
        AuthorizationRequest request = builder.build();

        Intent intent = authorizationService.getAuthorizationRequestIntent(request, customTabsIntent);
        Activity currentActivity = FrontlineApplication.getCurrentActivity();
        if (currentActivity != null) {
            // The result arrives with REQUEST_DEVICE_CODE_SIGN_IN, which
            // setUserAuthResultFromActivity maps straight to SUCCESS or FAILED without exchanging
            // any token.
            currentActivity.startActivityForResult(intent,
                PermissionType.REQUEST_DEVICE_CODE_SIGN_IN.requestCode);
        }
    }

    /**
     * Rebuilds the sign-in request, prepares a Custom Tabs intent for the device endpoint and
     * opens the device-code page.
     */
    private final class RecreateAuthRequestTask implements Runnable {

        private final String deviceCode;

        /**
         * Checked at the start of run, so a task cancelled before it fires does nothing.
         */
        private final AtomicBoolean mCanceled = new AtomicBoolean();

        RecreateAuthRequestTask(String deviceCode) {
            this.deviceCode = deviceCode;
        }

        @Override
        public void run() {
            if (mCanceled.get()) {
                return;
            }

            createAuthRequest();
            // The intent is prepared for the device endpoint URI and passed straight on;
            // warmUpBrowser also stores it in the shared customTabsIntent field and recounts the
            // latch.
            CustomTabsIntent tabsIntent = warmUpBrowser(ConfigService
                    .getInstance().getDeviceAuthEndPoint());
            doDeviceCodeAuth(deviceCode, tabsIntent);
        }

        public void cancel() {
            mCanceled.set(true);
        }
    }

    @Override
    public void getToken(Consumer<String> onTokenReceived) {
        AuthState authState = authStateManager.getCurrent();
        // performActionWithFreshTokens first refreshes an expired access token with the stored
        // refresh token; any failure reaches the consumer as null rather than as an exception.
        authState.performActionWithFreshTokens(authorizationService, (accessToken, idToken, ex) -> {
            if (ex != null) {
                onTokenReceived.accept(null);
            } else {
                onTokenReceived.accept(accessToken);
            }
        });
    }

    @Override
    public boolean isUserAuthenticated() {
        // True once the stored state holds an access or ID token and no later authorization error
        // was recorded.
        if (authStateManager != null) {
            return authStateManager.getCurrent().isAuthorized();
        }
        return false;
    }

    @Override
    public void initiateLogIn(boolean interactiveLogin, BiConsumer<Boolean, Boolean> userAuthenticatedConsumer,
                              Activity oAuthActivity) {

        this.userAuthenticatedConsumer = userAuthenticatedConsumer;

        // An already authorized user gets (true, true) and no browser is opened.
        if (authStateManager.getCurrent().isAuthorized()) {
            userAuthenticatedConsumer.accept(true, true);
            return;
        }

        if (interactiveLogin) {
            // Prepare the auth request and launch the login intent off the calling thread, in order
            executorService.submit(this::initializeAppAuth);
            executorService.submit(this::doAuth);
        } else {
            // A non-interactive login never opens a browser, so without stored tokens it reports
            // (false, false).
            userAuthenticatedConsumer.accept(false, false);
        }
    }

    @Override
    public void logoutUser(Consumer<Boolean> signOutCallback) {
        // Clears the saved protocol first, so getAuthenticationService returns null until a
        // protocol is chosen again.
        AuthenticationServiceProvider.getInstance().
                setSelectedAuthProtocol(null, FrontlineApplication.getContext());
        log.log(Log.INFO, "Logging out user");
        UserInfoService.getInstance().clearUserInfo();
        // Tokens are removed from memory and storage; the authorization server is not contacted.
        clearAuthState();
        signOutCallback.accept(true);
    }

    @Override
    public void setUserAuthResultFromActivity(int requestCode, boolean resultOk, Intent intent) {
        // Request codes that match neither flow are ignored.
        if(Objects.equals(requestCode, PermissionType.REQUEST_APP_SIGN_IN.requestCode)) {
            if(resultOk) {
                initiateToken(intent);
            }
            else {
                setUserAuthenticationError();
            }
        }
        else if(Objects.equals(requestCode, PermissionType.REQUEST_DEVICE_CODE_SIGN_IN.
                requestCode)) {

            // Only resultOk matters here; the returned intent is not read in the device-code flow.
            deviceCodeFlowResultConsumer.accept(resultOk ?
                AuthenticationServiceProvider.DeviceCodeResultStatus.SUCCESS :
                AuthenticationServiceProvider.DeviceCodeResultStatus.FAILED);
        }

    }

    @Override
    public void resetConfig() {
        // Builds a fresh state from the current ConfigService endpoints, so replacing it below
        // discards any tokens held in the old state.
        AuthorizationServiceConfiguration serviceConfiguration =
                new AuthorizationServiceConfiguration(
                        configService.getAuthEndpointUri(), configService.getTokenEndpointUri(),
                        null);
        if (authStateManager != null) {
            authStateManager.replace(new AuthState(serviceConfiguration));
            // Prepares a new request and intent only when a client id is configured.
            initializeClient();
            resetAuthIntentLatch(); // no sign-in is under way, so deep links are handled again
        }

    }

    public void processDeviceCode(String deviceCode,
                                  Consumer<AuthenticationServiceProvider.DeviceCodeResultStatus>
                                          deviceCodeFlowResultConsumer) {
        // Stored before the asynchronous verification starts so its callback can find it; a later
        // call replaces the consumer of any flow still running.
        this.deviceCodeFlowResultConsumer = deviceCodeFlowResultConsumer;
        startDeviceCodeFlowAuthorization(deviceCode);
    }
}
