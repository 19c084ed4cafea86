/*
 * Supplies every server and sign-in address the app uses. Each one is built from a bundled JSON
 * config, which four query parameters of a setup link (host, clientId, tenantId, tenantName) can
 * override. getInstance builds the single instance on first use: the constructor parses the raw
 * resource into jsonConfig, then replays any setup link the authentication provider saved earlier.
 * A new link goes to setExternalConfiguration, which asks the user to confirm before
 * updateConfiguration stores the overrides and saves the link for later starts. Each getter uses
 * its override field when one is set and otherwise reads the JSON value.
 */
package com.lorlevik.frontline.service;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FLException;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.core.MiscUtils;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigService {

    private static final FrontlineLogger log = new FrontlineLogger(ConfigService.class);

    /**
     * Path segment placed between the API server and the org id in the bookmark and last-visited
     * URLs.
     */
    private final String MY_PROCEDURE_API_CONTEXT = "/mystuff";
    /**
     * Parsed bundled config, used as the fallback by every getter whose override field is null; it
     * is not changed after construction.
     */
    private JSONObject jsonConfig;
    private static ConfigService configService = null;
    /**
     * Override fields stay null until a setup link is applied, and resetExternalConfiguration sets
     * them back to null so the getters fall back to jsonConfig.
     */
    private String apiHostName;
    private String clientId;
    private String tenantId;
    private String tenantName;

    private static final String AUTH_DEVICE_FLOW_PATH = "/auth/device";
    /**
     * Grant type string handed out by getDeviceCodeGrantType for the device-code token request.
     */
    private static final String DEVICE_CODE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:device_code";

    /**
     * Lazily creates the shared instance. If the constructor throws, the failure is only logged
     * and null is returned, so the next call tries again.
     */
    public static ConfigService getInstance() {
        if (configService == null) {
            try {
                log.log(Log.INFO, "Creating new ConfigService instance");
                configService = new ConfigService();
            } catch (FLException e) {
                log.log(Log.ERROR, "Error in creating new ConfigService instance");
            }
        }
        return configService;
    }

    private ConfigService() throws FLException {
        InputStream rawResourceInputStream = FrontlineApplication.getContext().getResources().openRawResource(R.raw.config);
        try {
            loadConfiguration(rawResourceInputStream);
            // A saved link is replayed with updatingOnStart true. The host is then read from the
            // link itself, and the link is not saved again, analytics is not switched and no
            // screen is refreshed.
            String customUrlString = AuthenticationServiceProvider.getInstance().getConfigUrlString();
            if (customUrlString != null) {
                updateConfiguration(convertToUri(customUrlString), null, true);
            }
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Unable to parse config file");
            // Unparsable JSON aborts construction, which getInstance turns into a null result.
            throw new FLException(ErrorCode.UNKNOWN_ERROR);
        }
    }

    private void loadConfiguration(final InputStream configFileStream) throws JSONException {
        String configString;
        try {
            // Reads as many bytes as available() reports and decodes them as UTF-8; the finally
            // block closes the stream whether or not the read succeeded.
            configString = DPUtilities.readAsUtf8String(null, configFileStream, configFileStream.available(), null);
        } catch (IOException e) {
            log.log(Log.ERROR, "IOException while reading configuration file", e);
            return;
        } finally {
            try {
                configFileStream.close();
            } catch (IOException e) {
                log.log(Log.ERROR, "Error while reading configuration file", e);
            }
        }

        // Throws JSONException for malformed content, which the constructor handles.
        jsonConfig = new JSONObject(configString);
    }

    /**
     * Clears every override and the saved link string, so all getters return bundled values again,
     * including after a restart.
     */
    private void resetExternalConfiguration() {
        clientId = null;
        apiHostName = null;
        tenantId = null;
        tenantName = null;
        AuthenticationServiceProvider.getInstance().setConfigUrlString(null);
    }

    private Activity getActivity() {
        return FrontlineApplication.getCurrentActivity();
    }

    /**
     * Handles a setup link in a fixed order. Changes are refused while a user is signed in. A
     * reset parameter, whatever its value, clears the overrides. A missing host shows an error
     * toast, and a host equal to the current override only shows an info message. Otherwise a
     * confirmation dialog appears, and nothing changes until the user picks yes.
     */
    void setExternalConfiguration(final String configUrl) {
        if (AuthenticationServiceProvider.getInstance().getAuthenticationService() != null) {
            FrontlineUtils.showError(getActivity(), null, R.string.updating_saas_environment_disabled_message);
            return;
        }

        final Uri configUri = convertToUri(configUrl);
        String reset = configUri.getQueryParameter("reset");
        if (reset != null) {
            resetExternalConfiguration();
            return;
        }
        final String hostName;
        try {
            hostName = extractAndValidateInputParam(configUri,"host");
        }
        catch (FLException e) {
            MiscUtils.showToast(getActivity(), R.string.unknown_error_message, Toast.LENGTH_LONG);
            log.log(Log.ERROR, e, "Error while extracting host name");
            return;
        }

        // Compares against the override field, not the bundled host, so a link naming the bundled
        // host still asks for confirmation.
        if (Objects.equals(apiHostName, hostName)) {
            FrontlineUtils.showError(getActivity(), R.string.info, R.string.procedure_experience_service_already_set_to_this_url);
            return;
        }

        FrontlineUtils.runOnUiThreadIfNotDestroyed(getActivity(), () -> {
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(),
                    R.style.AppTheme_Dialog)
                    .setTitle(R.string.set_expert_capture_saas_environment_title)
                    .setMessage(FrontlineUtils.getString(getActivity(), R.string.set_expert_capture_saas_environment_message, hostName))
                    .setPositiveButton(FrontlineUtils.getString(getActivity(), R.string.yes), (dialog, which) -> {
                                // The host was already validated above, so it is passed in
                                // directly, and updatingOnStart false makes the link get saved.
                                updateConfiguration(configUri, hostName, false);
                                dialog.dismiss();
                            }
                    ).setNegativeButton(FrontlineUtils.getString(getActivity(), R.string.no), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create();

            // The dialog is built inside the UI-thread task, and it is shown only if the current
            // activity has not been destroyed by then.
            if (!getActivity().isDestroyed()) {
                FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
                alertDialog.show();
            }

        });
    }

    /**
     * All four parameters are read before any field is written, so a link missing any one of them
     * leaves the previous configuration intact and only shows a toast. When updatingOnStart is
     * false it also switches analytics to the tenant, saves the link for the next start and
     * refreshes the host name shown on the login screen.
     */
    private void updateConfiguration(Uri configUri, String hostName, boolean updatingOnStart) {
        try {
            hostName = updatingOnStart ? extractAndValidateInputParam(configUri, "host") : hostName;
            final String clientIdParam = extractAndValidateInputParam(configUri, "clientId");
            final String tenantIdParam = extractAndValidateInputParam(configUri, "tenantId");
            final String tenantNameParam = extractAndValidateInputParam(configUri, "tenantName");

            apiHostName = hostName;
            clientId = clientIdParam;
            tenantId = tenantIdParam;
            tenantName = tenantNameParam;
            if (!updatingOnStart) {
                AnalyticsService.switchToAnalyticsServerBasedOnTenant(tenantNameParam);
                AuthenticationServiceProvider.getInstance().setConfigUrlString(configUri.toString());
                Activity activity = getActivity();
                if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).displayCustomHostName();
                }
            }
        }
        catch (FLException e) {
            MiscUtils.showToast(getActivity(), R.string.unknown_error_message, Toast.LENGTH_LONG);
            log.log(Log.ERROR, "Unable to set custom configuration");
        }
    }

    /**
     * Only an absent parameter counts as invalid; a parameter present with no value is returned as
     * it is.
     */
    private String extractAndValidateInputParam(Uri dataUri, String param) throws FLException {
        String paramValue = dataUri.getQueryParameter(param);
        if (paramValue == null) {
            log.log(Log.ERROR, "Invalid " + param + " is set in configuration");
            throw (new FLException(ErrorCode.INVALID_URL));
        }
        return (paramValue);
    }

    public String getAPIServer() {
        return "https://" + getHostName();
    }

    public String getHostName() {
        // optString returns an empty string, not null, when the key is missing from the bundled
        // config.
        return apiHostName == null ? jsonConfig.optString("API_HOST_NAME") : apiHostName;
    }

    public String getRedirectUriString() {
        return jsonConfig.optString("REDIRECT_URI");
    }

    public String getB2cPolicy() {
        return jsonConfig.optString("B2C_POLICY");
    }

    private String getOrgId() {
        return UserInfoService.getInstance().getLoggedInUserOrgId();
    }

    public List<String> getScopes() {
        String scopeStart = "https://" + getB2CTenantName() + "/" + getAudience();
        List<String> scopes = new ArrayList<>();
        scopes.add(scopeStart + "/ec-cms");
        scopes.add(scopeStart + "/document.read");
        scopes.add(scopeStart + "/document.published.read");
        scopes.add(scopeStart + "/enterprise.member.read");
        scopes.add(scopeStart + "/user.profile.read");
        scopes.add("offline_access");
        return scopes;
    }

    /**
     * The org id comes from the logged-in user, so this and the other org-based URLs return null
     * until that user's org id is available.
     */
    String getLibraryUrl() {
        String orgId = getOrgId();
        if (orgId == null) return null;
        return getAPIServer() + "/ExperienceService/" + orgId + "/id-resolution/resolutions?key=urn:vuforia:nokey";
    }

    String getDeviceFlowCodeUrl() {
        return getAPIServer() + AUTH_DEVICE_FLOW_PATH + "/code";

    }

    String getDeviceFlowTokenUrl() {
        return getAPIServer() + AUTH_DEVICE_FLOW_PATH + "/token";
    }

    String getDeviceFlowRefreshUrl() {
        return getAPIServer() + AUTH_DEVICE_FLOW_PATH + "/refresh";
    }

    String getFavouriteListUrl() {
        String orgId = getOrgId();
        if (orgId == null) return null;
        return getAPIServer() + MY_PROCEDURE_API_CONTEXT + "/" + orgId + "/" + "bookmarks";
    }

    String getRecentsListUrl() {
        String orgId = getOrgId();
        if (orgId == null) return null;
        return getAPIServer() + MY_PROCEDURE_API_CONTEXT + "/" + orgId + "/" + "lastvisited";
    }

    String getProcedureInfoUrl() {
        String orgId = getOrgId();
        if (orgId == null) return null;
        return getAPIServer() + "/ExperienceService/" + orgId + "/cms/projects/_default/published/get-properties";
    }

    String getProceduresStatusUrl() {
        String orgId = getOrgId();
        if (orgId == null) return null;
        return getAPIServer() + "/ExperienceService/" + orgId + "/cms/projects/_default/published/stalecheck";
    }

    /**
     * Builds an authority for any given policy from the tenant name, whereas getAuthEndpoint uses
     * the tenant id and the configured policy.
     */
    public String getAuthorityFromPolicyName(final String policyName) {
        return "https://" + getB2CHostName() + "/" +
                "tfp" + "/" +
                getB2CTenantName() + "/" +
                policyName + "/";
    }

    public String getClientId() {
        return clientId == null ? jsonConfig.optString("CLIENT_ID") : clientId;
    }

    public String getAudience() {
        return jsonConfig.optString("AUDIENCE");
    }

    private String getTenantId() {
        return tenantId == null ? jsonConfig.optString("TENANT_ID") : tenantId;
    }

    public String getTenantName() {
        return tenantName == null ? jsonConfig.optString("TENANT_NAME") : tenantName;
    }

    /**
     * Both B2C names come from getTenantName, so a tenantName override changes the scopes, the
     * authority and the auth endpoints together.
     */
    private String getB2CTenantName() {
        return getTenantName()+ ".onmicrosoft.com";
    }

    private String getB2CHostName() {
        return getTenantName() + ".b2clogin.com";
    }

    String getUserInfoEndpoint() {
        return getAPIServer() + "/account-service/v2/users/logged-in";
    }

    String getEntitlementsEndpoint(String orgId) {
        return getAPIServer() + "/entitlement/products/expert-capture/accounts/" + orgId;
    }

    public Uri getRedirectUri() {
        return convertToUri(getRedirectUriString());
    }

    /**
     * Joins getScopes with single spaces: the first scope replaces the empty builder and each
     * later one is appended after a space, so scopes x and y give "x y".
     */
    public String getScope() {
        StringBuilder fullScope = new StringBuilder();
        for (String scope : getScopes()) {
            if (Objects.equals(fullScope.toString(), "")) {
                fullScope = new StringBuilder(scope);
            } else {
                fullScope.append(" ").append(scope);
            }
        }
        return fullScope.toString();
    }

    public Uri getAuthEndpointUri() {
        return convertToUri(getAuthEndpoint() + "/authorize");
    }

    public Uri getTokenEndpointUri() {
        return convertToUri(getAuthEndpoint() + "/token");
    }

    private String getAuthEndpoint() {
        return "https://" + getB2CHostName() + "/" +
                "tfp" + "/" +
                getTenantId() + "/" +
                getB2cPolicy() + "/" +
                "oauth2/v2.0";
    }

    // Device authorization flow endpoints
    public Uri getDeviceAuthEndPoint() {
        return convertToUri(getAPIServer()+AUTH_DEVICE_FLOW_PATH+"/authorize");
    }

    /**
     * Returned as a plain string, unlike getDeviceAuthEndPoint, which returns a Uri.
     */
    public String getDeviceAuthVerifyEndPoint(String userCode) {
        return getAPIServer()+AUTH_DEVICE_FLOW_PATH+"/verify?user_code="+userCode;
    }

    private Uri convertToUri(String data) {
        return Uri.parse(data);
    }

    /**
     * Unlike getTenantName, this returns only the override, so null means no setup link is in
     * effect.
     */
    public String getCustomTenantName() {
        return tenantName;
    }

    public String getDeviceCodeGrantType() {
        return DEVICE_CODE_GRANT_TYPE;
    }
}
