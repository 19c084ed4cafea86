/*
 * Keeps the signed-in user's profile JSON, per-org entitlements and last chosen org in an
 * encrypted SharedPreferences store, and exposes them through one shared instance. loadUserInfo
 * fetches the profile from the server and drops cached entitlements for orgs the user has left. It
 * then requests every org's entitlements at once and merges the successful results into the cache.
 * The read methods fill their in-memory JSON from storage through the ensure…NoFetch helpers,
 * never from the network. Org selection lives in selectedOrgId and previousOrgId, which
 * setLoggedInUserOrgId, loadLastOrgIdNoFetch and hasUserChangedOrgs update together. Name and role
 * lookups go by position in the profile's "orgs" array, so they rely on each list being built from
 * that array in the same order.
 */
package com.lorlevik.frontline.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.Organization;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoService {
    private static final FrontlineLogger log = new FrontlineLogger(UserInfoService.class);

    private static final String PREFS_NAME = "userInfo";
    private static final String USER_INFO_KEY = "userInfoDataKey";
    private static final String ENTITLEMENTS_KEY = "entitlementsKey";

    /**
     * Created eagerly when the class loads, so the encrypted preferences are opened on first use
     * of the class; the private constructor leaves getInstance as the only way in.
     */
    private static final UserInfoService userInfoService = new UserInfoService();

    /**
     * Backing store for the user info, entitlements and org id keys; the load methods return false
     * when it is null.
     */
    private final SharedPreferences sharedPreferences;

    /**
     * Parsed profile; null means not loaded yet, which makes ensureUserJsonDataNoFetch try
     * storage.
     */
    private JSONObject userJsonData;
    /**
     * Org id mapped to the JSON array the server returned for that org's entitlements.
     */
    private JSONObject entitlementsJsonData;
    private String selectedOrgId;
    /**
     * Compared with selectedOrgId by hasUserChangedOrgs; also the value ensureLastOrgIdNoFetch
     * tests for a restored org.
     */
    private String previousOrgId;
    private static final String ORG_ID_KEY = "lastOrgIdKey";

    public static UserInfoService getInstance() {
        return userInfoService;
    }

    private UserInfoService() {
        sharedPreferences = EncryptService.getEncryptedSharedPreference(PREFS_NAME);
    }

    /**
     * Succeeds only with an authenticated session and with profile, entitlements and a valid
     * stored org all found in memory or storage, with no network call. The && chain stops at the
     * first failure, so the org check runs only once a profile is available to validate against.
     */
    public boolean initAndVerifyLoginState() {
        AuthenticationServiceProvider.AuthenticationService authenticationService = AuthenticationServiceProvider.getInstance().getAuthenticationService();
        if (authenticationService == null || !authenticationService.isUserAuthenticated()) {
            return false;
        }

        return ensureUserJsonDataNoFetch() && ensureEntitlementsInfoNoFetch() && ensureLastOrgIdNoFetch();
    }

    public DPCompletableFuture<Void> loadUserInfo() {
        return loadUserInfo(false);
    }

    public DPCompletableFuture<Void> loadUserInfo(boolean forceReload) {
        try {
            final DPCompletableFuture<Void> loadUserInfoFuture = new DPCompletableFuture<>();

            // With a usable cache the returned future completes at once, but execution goes on, so
            // the server fetch below still runs and refreshes the cache afterwards.
            if (!forceReload && loadUserInfoNoFetch() && loadEntitlementsInfoNoFetch()) {
                loadUserInfoFuture.complete(null);
            }

            // create the correlation id
            final AnalyticsService analyticsService = AnalyticsService.getInstance();
            // A fresh correlation UUID is stored on each call, before the user info request is
            // sent.
            analyticsService.storeAttribute(AnalyticsService.CorrelationIDAttributeKeys.SignInCorrelationUUIDKey.toString(), UUID.randomUUID());

            APIService.getInstance().getUserInfo().whenComplete(
                    (userJsonData, getUserInfoThrowable) -> {
                        if (getUserInfoThrowable == null) {
                            // The field is set before getLoggedInUserOrgIds below, because that
                            // call reads the org list from userJsonData.
                            UserInfoService.this.userJsonData = userJsonData;
                            saveUserInfo(userJsonData);
                            log.log(Log.INFO, "loaded user info from server: %s", UserInfoService.this.userJsonData);

                            final Set<String> loggedInUserOrgIds = getLoggedInUserOrgIds();

                            // if we have an existing entitlements map then remove obsolete entries
                            try {
                                // Pruning works on a copy that replaces the field only once it is
                                // complete. Example: cached {a:[…], b:[…]} and membership now {a,
                                // c} leaves {a:[…]}.
                                final JSONObject modifiedEntitlementsJsonData = getShallowCopyOrCreate(entitlementsJsonData);
                                final Iterator<String> it = modifiedEntitlementsJsonData.keys();
                                while (it.hasNext()) {
                                    final String orgId = it.next();
                                    if (!loggedInUserOrgIds.contains(orgId))  {
                                        log.log(Log.DEBUG, "Removing entitlements for org %s (user is not a member)", orgId);
                                        it.remove();
                                    }
                                }
                                entitlementsJsonData = modifiedEntitlementsJsonData;
                                saveEntitlements(modifiedEntitlementsJsonData);
                            } catch (JSONException e) {
                                log.e("Failed to remove entitlements for obsolete orgs", e);
                            }

                            // Now, request the entitlements of every org of the logged in user
                            final Map<String, DPCompletableFuture<JSONArray>> orgEntitlementFutures = new HashMap<>();
                            // One request per current org, all started together; keying by org id
                            // lets each result be put back under its org.
                            for (final String orgId : loggedInUserOrgIds) {
                                orgEntitlementFutures.put(orgId, APIService.getInstance().getOrgEntitlements(orgId));
                            }

                            // wait for all entitlements to be retrieved
                            DPCompletableFuture.allOf(orgEntitlementFutures.values().toArray(new DPCompletableFuture[0])).whenComplete((aVoid, entitlementThrowable) -> {
                                try {
                                    // Starts from the pruned map, so orgs whose request failed
                                    // keep their earlier entitlements instead of losing them.
                                    final JSONObject modifiedEntitlementsJsonData = getShallowCopyOrCreate(entitlementsJsonData);
                                    // now go through the retrieved entitlements list and add to the entitlementsJsonData object
                                    for (final Map.Entry<String, DPCompletableFuture<JSONArray>> entry : orgEntitlementFutures.entrySet()) {
                                        final DPCompletableFuture<JSONArray> future = entry.getValue();
                                        // if this entitlement failed, then don't update it (instead retain prior entitlements if any)
                                        if (!future.isCompletedExceptionally()) {
                                            final String orgId = entry.getKey();
                                            // The combined future has completed, so each org
                                            // future is already done and get does not wait.
                                            final JSONArray entitlementsArray = future.get();
                                            log.log(Log.INFO, "loaded entitlements for %s from server: %s", orgId, entitlementsArray);
                                            modifiedEntitlementsJsonData.put(orgId, entitlementsArray);
                                        }
                                    }
                                    entitlementsJsonData = modifiedEntitlementsJsonData;
                                    saveEntitlements(modifiedEntitlementsJsonData);

                                    // Successful orgs are saved first; a single failed org still
                                    // makes the whole load complete exceptionally.
                                    if (entitlementThrowable != null) {
                                        log.e("Failed to retrieve org entitlements", entitlementThrowable);
                                        loadUserInfoFuture.completeExceptionally(entitlementThrowable);
                                    } else {
                                        loadUserInfoFuture.complete(null);
                                    }
                                } catch (final Throwable t) {
                                    log.e("Failed to process getOrgEntitlements results", t);
                                    loadUserInfoFuture.completeExceptionally(t);
                                }
                            });
                        }
                        else {
                            log.e("Failed to get user info", getUserInfoThrowable);
                            loadUserInfoFuture.completeExceptionally(getUserInfoThrowable);
                        }
                    }
            );

            return loadUserInfoFuture;
        } catch (final Throwable t) {
            log.e("Unexpected error while loading user info", t);
            return DPCompletableFuture.failedFuture(t);
        }
    }

    /**
     * Null input gives an empty object, so the first load after a clear can build entitlements
     * from nothing.
     */
    private static JSONObject getShallowCopyOrCreate(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return new JSONObject();
        }

        return getShallowCopy(jsonObject);
    }

    /**
     * Only the top-level key set is independent; nested arrays stay shared with the original. That
     * is enough here, because callers only remove or replace top-level keys.
     */
    private static JSONObject getShallowCopy(final JSONObject jsonObject) throws JSONException {
        final JSONObject jsonObjectCopy = new JSONObject();
        final Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
           final String key = it.next();
           final Object value = jsonObject.get(key);
           jsonObjectCopy.put(key, value);
        }
        return jsonObjectCopy;
    }

    /**
     * Replaces userJsonData only when a stored string parses; on a parse error the old field value
     * stays and false is returned.
     */
    private boolean loadUserInfoNoFetch() {
        if (sharedPreferences != null) {
            final String userInfoDataString = sharedPreferences.getString(USER_INFO_KEY, null);
            if (userInfoDataString != null) {
                try {
                    userJsonData = new JSONObject(userInfoDataString);
                    log.log(Log.INFO, "loaded user info from storage: %s", userJsonData);
                    return true;
                } catch (JSONException e) {
                    log.log(Log.ERROR, e, "JSON Error while loading user info");
                }
            }
        }
        return false;
    }

    /**
     * True when entitlements are already in memory or a stored copy parses.
     */
    private boolean ensureEntitlementsInfoNoFetch() {
        return !(entitlementsJsonData == null && !loadEntitlementsInfoNoFetch());
    }

    private boolean loadEntitlementsInfoNoFetch() {
        if (sharedPreferences != null) {
            final String entitlementsDataString = sharedPreferences.getString(ENTITLEMENTS_KEY, null);
            if (entitlementsDataString != null) {
                try {
                    entitlementsJsonData = new JSONObject(entitlementsDataString);
                    log.log(Log.INFO, "loaded entitlements from storage: %s", entitlementsJsonData);
                    return true;
                } catch (JSONException e) {
                    log.log(Log.ERROR, e, "JSON Error while loading entitlements");
                }
            }
        }
        return false;
    }

    /**
     * Tests previousOrgId rather than selectedOrgId, so an org restored earlier in the session
     * counts even if this read clears the selection.
     */
    private boolean ensureLastOrgIdNoFetch() {
        return !(previousOrgId == null && !loadLastOrgIdNoFetch());
    }

    /**
     * selectedOrgId is always overwritten from storage first. A stored id that is absent or not among
     * the user's orgs is removed and selectedOrgId cleared, but previousOrgId keeps any earlier value.
     * The result reflects previousOrgId, not what was read.
     */
    public boolean loadLastOrgIdNoFetch() {
        if (sharedPreferences != null) {
            selectedOrgId = sharedPreferences.getString(ORG_ID_KEY, null);
            List<String> orgIdList = getLoggedInUserOrgIdList(userJsonData);
            // A missing stored id (null) never matches, because the list holds only strings: an
            // org without an id gives "".
            if(orgIdList.contains(selectedOrgId)) {
                previousOrgId = selectedOrgId;
                log.log(Log.INFO, "loaded last org ID from storage: %s", previousOrgId);
            } else {
                saveLastOrgID(null);
            }
        }
        return !(previousOrgId == null);
    }

    /**
     * Every profile reader goes through this; while nothing is stored, each call reads storage
     * again.
     */
    private boolean ensureUserJsonDataNoFetch() {
        return !(userJsonData == null && !loadUserInfoNoFetch());
    }

    /**
     * Through the null branches this also clears userJsonData, entitlementsJsonData and selectedOrgId.
     * previousOrgId is left as it is.
     */
    public void clearUserInfo() {
        saveUserInfo(null);
        saveEntitlements(null);
        saveLastOrgID(null);
    }

    /**
     * A non-null value is only written to storage and the caller assigns the field; null clears
     * both field and key. apply queues the write without waiting for it.
     */
    private void saveUserInfo(JSONObject userJsonObject) {
        final String userJsonDataString = userJsonObject != null ? userJsonObject.toString() : null;

        if (userJsonDataString != null) {
            sharedPreferences.edit().putString(USER_INFO_KEY, userJsonDataString).apply();
        }
        else {
            userJsonData = null;

            log.log(Log.INFO, "user info set to null");
            sharedPreferences.edit().remove(USER_INFO_KEY).apply();
        }
    }

    /**
     * Same split as saveUserInfo: non-null persists only, null also clears the in-memory
     * entitlements. The full JSON is logged on each save.
     */
    private void saveEntitlements(final JSONObject entitlementsJsonObject) {
        final String entitlementsJsonDataString = entitlementsJsonObject != null ? entitlementsJsonObject.toString() : null;

        log.log(Log.INFO, "saving entitlements to storage: %s", entitlementsJsonDataString);
        if (entitlementsJsonDataString != null) {
            sharedPreferences.edit().putString(ENTITLEMENTS_KEY, entitlementsJsonDataString).apply();
        }
        else {
            entitlementsJsonData = null;

            log.log(Log.INFO, "entitlements set to null");
            sharedPreferences.edit().remove(ENTITLEMENTS_KEY).apply();
        }
    }

    /**
     * Never touches previousOrgId. Null also clears selectedOrgId in memory.
     */
    private void saveLastOrgID(String lastOrgID){
        if (lastOrgID != null) {
            // Only persists; callers set selectedOrgId themselves.
            sharedPreferences.edit().putString(ORG_ID_KEY, lastOrgID).apply();
        } else {
            selectedOrgId = null;

            log.log(Log.INFO, "org ID set to null");
            sharedPreferences.edit().remove(ORG_ID_KEY).apply();
        }
    }

    /**
     * Reports a change once. Copying selectedOrgId into previousOrgId makes the next call return false
     * until the org is set again. False while no org has been recorded.
     */
    public boolean hasUserChangedOrgs() {
        if (previousOrgId == null || previousOrgId.equals(selectedOrgId)) {
            return false;
        }
        previousOrgId = selectedOrgId;
        return true;
    }

    /**
     * Gives selectedOrgId only while the profile lists at least one org; whether it is one of
     * those orgs is not checked here.
     */
    public String getLoggedInUserOrgId() {
        List<String> orgIdList = getLoggedInUserOrgIdList(userJsonData);

        if (orgIdList.isEmpty() || selectedOrgId == null) {
            return null;
        }
        return selectedOrgId;
    }

    /**
     * previousOrgId keeps the previous selection for hasUserChangedOrgs. The first selection sets
     * both to the same id, so no change is reported. Example: current "a", set "b" gives
     * previousOrgId "a" and selectedOrgId "b", and the next hasUserChangedOrgs returns true.
     */
    public void setLoggedInUserOrgId(String orgId){

        List<String> orgIdList = getLoggedInUserOrgIdList(userJsonData);

        // Ids the user does not belong to, null included, are logged and ignored, leaving both
        // fields and storage unchanged.
        if (orgIdList.contains(orgId)) {
            if (previousOrgId == null) {
                previousOrgId = orgId;
            }
            else {
                previousOrgId = selectedOrgId;
            }
            selectedOrgId = orgId;
            saveLastOrgID(orgId);

            log.log(Log.INFO, "Setting logged in user org ID... " + selectedOrgId);
        }
        else {
            log.log(Log.ERROR, "User tried to set org ID to an org they're not a part of!");
        }
    }

    /**
     * The guard loads the cached user info; ids are read from the json argument, or from the
     * cached user info when the argument is null (callers pass the field before the guard loads
     * it). Ids keep the order of the "orgs" array, and a missing "id" gives "". On a parse error
     * the ids collected so far are returned.
     */
    public List<String> getLoggedInUserOrgIdList(JSONObject json) {
        if (!ensureUserJsonDataNoFetch()) {
            return Collections.emptyList();
        }

        List<String> orgList = new ArrayList<>();
        // optString turns the "orgs" array back into JSON text, which is parsed again below. A
        // missing "orgs" gives "", which fails to parse and leaves the list empty.
        final String orgs = (json != null ? json : userJsonData).optString("orgs");
        try {
            final JSONArray jsonArray = new JSONArray(orgs);
            for (int i = 0;  i < jsonArray.length();  i++) {
                orgList.add(jsonArray.getJSONObject(i).optString("id"));
            }
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Error while fetching orgId list");
        }
        return orgList;
    }

    /**
     * Empty list, not null, when no profile can be loaded from memory or storage.
     */
    public List<Organization> getLoggedInUserOrgList() {
        if (!ensureUserJsonDataNoFetch()) {
            return Collections.emptyList();
        }

        return getLoggedInUserOrgList(userJsonData);
    }

    /**
     * Reads the array directly, so a missing "orgs" gives an empty list. A non-object element
     * throws and empties the whole result rather than skipping that entry.
     */
    private static List<Organization> getLoggedInUserOrgList(JSONObject json) {
        try {
            final JSONArray jsonArray = json.optJSONArray("orgs");
            final int jsonArrayLength = jsonArray != null ? jsonArray.length() : 0;
            final List<Organization> orgList = new ArrayList<>(jsonArrayLength);

            for (int i = 0;  i < jsonArrayLength;  i++) {
                final String id = jsonArray.getJSONObject(i).optString("id");
                final String name = jsonArray.getJSONObject(i).optString("name");
                orgList.add(new Organization(id, name));
            }

            return orgList;
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Error while fetching org list");
            return Collections.emptyList();
        }
    }

    /**
     * The set drops order and duplicates; loadUserInfo uses it to decide which orgs to prune and
     * fetch.
     */
    public Set<String> getLoggedInUserOrgIds() {
        final Set<String> orgIds = new HashSet<>();
        for (final Organization org : getLoggedInUserOrgList()) {
            orgIds.add(org.id);
        }
        return orgIds;
    }

    /**
     * Position of the selected org in "orgs", or -1 when nothing is selected or the id is no
     * longer listed; name and role lookups reuse this index.
     */
    private int getLoggedInUserOrgIndex() {
        List<String> orgList = getLoggedInUserOrgIdList(userJsonData);
        return orgList.indexOf(selectedOrgId);
    }

    /**
     * Example: orgs [{id "a", name "A"}, {id "b", name "B"}] with "b" selected gives index 1 and
     * returns "B".
     */
    public String getLoggedInUserOrgName() {
        final List<String> orgNameList = getLoggedInUserOrgNameList();
        final int orgIndex = getLoggedInUserOrgIndex();

        if (orgNameList == null || orgIndex < 0 || orgNameList.isEmpty()) {
            return null;
        }

        return orgNameList.get(orgIndex);
    }

    /**
     * Returns null, not an empty list, when there is no profile or "orgs" does not parse.
     */
    List<String> getLoggedInUserOrgNameList() {
        if (!ensureUserJsonDataNoFetch()) {
            return null;
        }
        List<String> orgNameList = new ArrayList<>();
        final String orgs = userJsonData.optString("orgs");
        try {
            final JSONArray jsonArray = new JSONArray(orgs);
            for (int i = 0;  i < jsonArray.length();  i++) {
                orgNameList.add(jsonArray.getJSONObject(i).optString("name"));
            }
        } catch (JSONException e) {
            log.log(Log.ERROR,e, "Error while fetching orgName list");
            return null;
        }
        return orgNameList;
    }

    /**
     * First role name of the org at that index; null for a negative or out-of-range index, an
     * unparsable org list or an org with no roles.
     */
    public String getUserRole(int orgIndex) {
        if (orgIndex < 0) {
            return null;
        }

        List<List<String>> roleNameList = getLoggedInUserRoles();

        if (roleNameList == null || orgIndex >= roleNameList.size()) {
            return null;
        }

        List<String> orgRoleNameList = roleNameList.get(orgIndex);

        if (orgRoleNameList == null || orgRoleNameList.isEmpty()) {
            return null;
        }

        return orgRoleNameList.get(0);
    }

    public String getLoggedInUserRole() {
        int orgIndex = getLoggedInUserOrgIndex();
        return getUserRole(orgIndex);
    }

    public List<List<String>> getLoggedInUserRoles() {
        if (!ensureUserJsonDataNoFetch()) {
            return null;
        }
        List<List<String>> roleNameList = new ArrayList<>();
        final String orgs = userJsonData.optString("orgs");
        try {
            final JSONArray orgJsonArray = new JSONArray(orgs);
            for (int i = 0; i < orgJsonArray.length();  i++) {
                List<String> roleNames = new ArrayList<>();
                // An org without "roles" yields "", which fails to parse and makes the whole
                // method return null, not just that org's entry.
                final String roles = orgJsonArray.getJSONObject(i).optString("roles");
                final JSONArray rolesJsonArray = new JSONArray(roles);
                for (int k = 0;  k < rolesJsonArray.length();  k++) {
                    roleNames.add(rolesJsonArray.getJSONObject(k).optString("name"));
                }
                roleNameList.add(roleNames);
            }
        } catch (JSONException e) {
            log.log(Log.ERROR,e, "Error while fetching roleName list");
            return null;
        }
        return roleNameList;
    }

    public String getLoggedInUserFullName() {
        if (!ensureUserJsonDataNoFetch()) {
            return null;
        }

        final String firstName = userJsonData.optString("first_name");
        final String lastName = userJsonData.optString("last_name");

        // Falls back to the email when either part is missing or empty; for example, first "Ann"
        // with last "" returns the email.
        return (firstName.isEmpty() || lastName.isEmpty()) ?
                getLoggedInUserEmail() : String.format("%s %s", firstName, lastName);
    }

    public String getLoggedInUserId() {
        // The profile's "sub" value, or "" when it is absent; null only when no profile is
        // available.
        return ensureUserJsonDataNoFetch() ? userJsonData.optString("sub") : null;
    }

    public String getLoggedInUserEmail() {
        return ensureUserJsonDataNoFetch() ? userJsonData.optString("email") : null;
    }

    public Map<String, List<String>> getOrgEntitlements() {
        // Null means no entitlements in memory or storage, unlike an empty map, which comes from a
        // stored empty object.
        return (entitlementsJsonData == null && !loadEntitlementsInfoNoFetch()) ? null : getOrgEntitlements(entitlementsJsonData);
    }

    /**
     * Each stored org id becomes a key, and its value is reduced to a list of attribute keys.
     */
    private static Map<String, List<String>> getOrgEntitlements(final JSONObject entitlementsJson) {
        if (entitlementsJson == null) {
            return Collections.emptyMap();
        }

        final Map<String, List<String>> userEntitlements = new HashMap<>(entitlementsJson.length());

        Iterator<String> it = entitlementsJson.keys();
        while (it.hasNext()) {
            final String orgId = it.next();
            userEntitlements.put(orgId, getEntitlements(entitlementsJson.optJSONArray(orgId)));
        }

        return userEntitlements;
    }

    private static List<String> getEntitlements(final JSONArray jsonArray) {
        // Only the first object in each org's array is read; later elements are ignored, and a
        // value that is not an array gives an empty list.
        return jsonArray != null ? getEntitlements(jsonArray.optJSONObject(0)) : Collections.emptyList();
    }

    /**
     * Collects the "key" of each attribute object, skipping elements that are not objects and keys
     * that are empty or missing. Example: [{key "x"}, {}, {key ""}] gives ["x"].
     */
    private static List<String> getEntitlements(final JSONObject json) {
        if (json == null) {
            return Collections.emptyList();
        }

        final JSONArray attributesJsonArray = json.optJSONArray("attributes");
        if (attributesJsonArray == null) {
            return Collections.emptyList();
        }

        final int attributesJsonArrayLength = attributesJsonArray.length();
        final List<String> entitlementList = new ArrayList<>(attributesJsonArrayLength);

        for (int i = 0;  i < attributesJsonArrayLength;  i++) {
            JSONObject attribute = attributesJsonArray.optJSONObject(i);
            if (attribute != null) {
                final String key = attribute.optString("key");
                if (!key.isEmpty()) {
                    entitlementList.add(key);
                }
            }
        }

        return entitlementList;
    }
}
