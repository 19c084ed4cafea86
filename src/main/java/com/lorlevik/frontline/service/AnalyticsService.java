/*
 * Builds analytics events for sign-in and for the start and stop of a procedure download, and
 * sends them through the static AnalyticsMessenger API via one shared instance. Per-download state
 * is cached in the messenger under the experience URL as a string map.
 * addAnalyticsDownloadAttributes seeds that map, sendStartDownloadingProcedureEvent reads it, adds
 * the procedure id and stores it back, and sendStopDownloadingProcedureEvent reads it and then
 * flushes it. Each send method attaches its attributes through the private block helpers before
 * calling sendEvent, and the nested enums supply the event names, pointer paths, endpoints and
 * values as strings.
 */
package com.lorlevik.frontline.service;

import android.util.Log;

import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * An analytics service layer that calls the static methods on the analytics messenger.
 */

public final class AnalyticsService {
    // logger instance
    private static final FrontlineLogger log = new FrontlineLogger(AnalyticsService.class);
    /**
     * Created eagerly when the class loads; the class holds no instance fields, so all state lives
     * in the messenger's cache.
     */
    private static final AnalyticsService analyticsService = new AnalyticsService();

    public static AnalyticsService getInstance() {
        return analyticsService;
    }

    private AnalyticsService() {
    }

    /**
     * Unknown tenant names fall back to the DEVELOPMENT endpoint; a null name throws
     * NullPointerException inside the lookup, because equals is called on it.
     */
    public static void switchToAnalyticsServerBasedOnTenant(String tenantName) {
        AnalyticsMessenger.switchToServer(TenantNames.getAnalyticsEndpointEnumBasedOnSaasServerTenant(tenantName));
    }

    /**
     * For experience URLs this returns the object cached by storeAttribute, which
     * getAnalyticsMapByExperienceURL turns back into a map through its string form.
     */
    public Object getStoredAttribute(String analyticsKey) {
        return AnalyticsMessenger.getInfo(analyticsKey);
    }

    public void storeAttribute(String analyticsKey, Object analyticsValue) {
        AnalyticsMessenger.cacheInfo(analyticsKey, analyticsValue);
    }

    public void resetAttribute(String key) {
       AnalyticsMessenger.flushInfo(key);
    }

    /**
     * A fresh random UUID is attached as /custom/signInUUID on every call, so no two sign-in
     * events share that value.
     */
    public void sendUserSignInEvent() {
        log.log(Log.DEBUG,"sendUserSignInEvent");
        UUID uuid = UUID.randomUUID();
        AnalyticsMessenger.addAttributeToEvent(Events.SignIn.toString(), JsonPointer.SignInUUID.toString(), uuid, true);

        // The correlation id comes from the global cache under SignInCorrelationUUIDKey; null
        // becomes "", and "" means no /event/correlation attribute is added.
        String correlationId = getStoredAttribute(CorrelationIDAttributeKeys.SignInCorrelationUUIDKey.toString()) == null ? "" : getStoredAttribute(CorrelationIDAttributeKeys.SignInCorrelationUUIDKey.toString()).toString();
        if (!correlationId.isEmpty()) AnalyticsMessenger.addAttributeToEvent(Events.SignIn.toString(), JsonPointer.EventCorrelation.toString(), correlationId, true);

        addUserBlockForEvent(Events.SignIn);
        AnalyticsMessenger.sendEvent(Events.SignIn.toString(), false);
    }

    /**
     * The session id normally comes from the map seeded by addAnalyticsDownloadAttributes. If
     * nothing was seeded, a new UUID is made here and written back at the put below, so the stop
     * event reports the same session.
     */
    public void sendStartDownloadingProcedureEvent(String experienceURL, boolean eventResult, String procedureId) {

        log.log(Log.DEBUG,"send startDownloadingProcedure Event");

        Map<String, String> analyticsMapByExperienceURL = getAnalyticsMapByExperienceURL(experienceURL);
        String sessionId = analyticsMapByExperienceURL.get(JsonPointer.EventSession.toString());
        if (sessionId == null || sessionId.isEmpty()) sessionId = UUID.randomUUID().toString();

        String navigateOrigin = analyticsMapByExperienceURL.get(JsonPointer.NavigateOrigin.toString());
        // With no origin seeded, the event reports "appLaunch".
        if (navigateOrigin == null || navigateOrigin.isEmpty()) navigateOrigin = DownloadNavigateOrigin.AppLaunch.toString();

        String viewingSessionId = analyticsMapByExperienceURL.get(JsonPointer.ViewingSessionId.toString());
        if (viewingSessionId == null || viewingSessionId.isEmpty()) viewingSessionId = "";

        addEventBlock(Events.StartDownloadingProcedure, eventResult, sessionId);
        // The subject block is sent only on success; on failure the experience URL is attached
        // instead as /custom/experienceURL further down.
        if (eventResult) {
            addSubjectBlock(Events.StartDownloadingProcedure, procedureId, FrontlineUtils.getProcedureOrgId(experienceURL));
        } else {
            log.log(Log.DEBUG, "Exclude subject block, startDownloadingProcedure event failed");
        }
        addUserBlockForEvent(Events.StartDownloadingProcedure);

        // A null procedureId is stored as "" because a null value would print as
        // "/subject/id=null" and be parsed back as the string "null".
        analyticsMapByExperienceURL.put(JsonPointer.EventSession.toString(), sessionId);
        analyticsMapByExperienceURL.put(JsonPointer.SubjectId.toString(), procedureId == null ? "" : procedureId);
        storeAttribute(experienceURL, analyticsMapByExperienceURL);

        if (!viewingSessionId.isEmpty()) AnalyticsMessenger.addAttributeToEvent(Events.StartDownloadingProcedure.toString(), JsonPointer.ViewingSessionId.toString(), viewingSessionId, true);
        AnalyticsMessenger.addAttributeToEvent(Events.StartDownloadingProcedure.toString(), JsonPointer.NavigateOrigin.toString(), navigateOrigin, true);

        if (!eventResult) {
            log.log(Log.DEBUG, "Add experience url as custom attribute as startDownloadingProcedure event failed");
            AnalyticsMessenger.addAttributeToEvent(Events.StartDownloadingProcedure.toString(), JsonPointer.ExperienceURL.toString(), experienceURL, true);
        }

        // Unlike sign-in, this correlation id is read from the per-URL map rather than from a
        // global cache key.
        String storedCorrelationId = analyticsMapByExperienceURL.get(CorrelationIDAttributeKeys.DownloadProcedureCorrelationUUIDKey.toString());
        String correlationId = storedCorrelationId != null && !storedCorrelationId.isEmpty() ? storedCorrelationId : "";
        if (!correlationId.isEmpty()) AnalyticsMessenger.addAttributeToEvent(Events.StartDownloadingProcedure.toString(), JsonPointer.EventCorrelation.toString(), correlationId, true);

        AnalyticsMessenger.sendEvent(Events.StartDownloadingProcedure.toString(), false);
    }

    /**
     * Session and subject come from the map stored by the start event; missing values become "",
     * so addEventBlock omits the session and addSubjectBlock omits the id while still sending the
     * result and subject type.
     */
    public void sendStopDownloadingProcedureEvent(String experienceURL, boolean eventResult) {

        log.log(Log.DEBUG, "send StopDownloadingProcedure Event");

        Map<String, String> analyticsMapByExperienceURL = getAnalyticsMapByExperienceURL(experienceURL);

        String subjectId = analyticsMapByExperienceURL.get(JsonPointer.SubjectId.toString());
        if (subjectId == null || subjectId.isEmpty()) subjectId = "";

        String eventSession = analyticsMapByExperienceURL.get(JsonPointer.EventSession.toString());
        if (eventSession == null || eventSession.isEmpty()) eventSession = "";

        String viewingSessionId = analyticsMapByExperienceURL.get(JsonPointer.ViewingSessionId.toString());
        if (viewingSessionId == null || viewingSessionId.isEmpty()) viewingSessionId = "";

        addEventBlock(Events.StopDownloadingProcedure, eventResult, eventSession);
        addSubjectBlock(Events.StopDownloadingProcedure, subjectId, FrontlineUtils.getProcedureOrgId(experienceURL));
        addUserBlockForEvent(Events.StopDownloadingProcedure);

        // Flushing after the values are read and attached means a later download of the same URL
        // starts from an empty map; the viewing session id was already copied into a local.
        resetAttribute(experienceURL);

        if (!viewingSessionId.isEmpty()) AnalyticsMessenger.addAttributeToEvent(Events.StopDownloadingProcedure.toString(), JsonPointer.ViewingSessionId.toString(), viewingSessionId, true);

        AnalyticsMessenger.sendEvent(Events.StopDownloadingProcedure.toString(), false);
    }

    /**
     * Merges into any existing map for the URL. Null arguments keep the earlier origin and viewing
     * session, but the event session is always replaced by a new UUID, so each seeding starts a
     * new download session.
     */
    public void addAnalyticsDownloadAttributes(String experienceUrlString, String downloadNavigateOrigin, String viewingSessionId) {
        UUID uuid = UUID.randomUUID();
        Map<String, String> analyticsMapByExperienceURL = getAnalyticsMapByExperienceURL(experienceUrlString);
        if (downloadNavigateOrigin != null) analyticsMapByExperienceURL.put(JsonPointer.NavigateOrigin.toString(), downloadNavigateOrigin);
        if (viewingSessionId != null) analyticsMapByExperienceURL.put(JsonPointer.ViewingSessionId.toString(), viewingSessionId);
        analyticsMapByExperienceURL.put(JsonPointer.EventSession.toString(), uuid.toString());
        AnalyticsService.getInstance().storeAttribute(experienceUrlString, analyticsMapByExperienceURL);
    }

    // parses the stored map's "{key=value, key=value}" string form back into a map
    public Map<String, String> getAnalyticsMapByExperienceURL(String experienceUrlString) {
        // No cached entry gives a new empty HashMap, which callers fill and store back.
        Object analyticsObject = AnalyticsService.getInstance().getStoredAttribute(experienceUrlString);
        if (analyticsObject == null) return new HashMap<>();

        // Example: a stored map printing as "{/event/session=abc, /subject/id=p1}" has its braces
        // stripped and is split on ", " and then at each entry's first "=", giving /event/session to
        // abc and /subject/id to p1; an entry "/subject/id=" gives an empty value.
        return Arrays.stream(analyticsObject.
                toString().
                substring(1, analyticsObject.
                toString().
                length() - 1).
                split(", ")).
                map(entry -> entry.split("=", 2)).
                collect(Collectors.toMap(keyAndValue -> keyAndValue[0], keyAndValue -> keyAndValue[1]));
    }

    // add user block to event
    private void addUserBlockForEvent(Events eventName) {
        // Without a logged-in user id the /user/id attribute is omitted and the event is still
        // sent.
        String userId = UserInfoService.getInstance().getLoggedInUserId();
        if (userId != null && !userId.isEmpty()) {
            AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.UserId.toString(), userId, true);
        } else {
            log.log(Log.DEBUG, "Analytics: User id value was null for event signIn");
        }
    }
    // add Event block and session id and result property
    private void addEventBlock(Events eventName, boolean eventResult, String sessionId) {
        // /event/result is always attached as "success" or "fail", while the session is attached
        // only when non-empty.
        if (sessionId != null && !sessionId.isEmpty()) {
            AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.EventSession.toString(), sessionId, true);
        } else {
            log.log(Log.DEBUG, "Analytics: Event session is null for event %s", eventName.toString());
        }
        AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.EventResult.toString(), (eventResult ? ResultPropertyValues.Success : ResultPropertyValues.Fail).toString(), true);
    }

    // add subject block
    private void addSubjectBlock(Events eventName, String procedureId, String orgId) {
        // Subject type is fixed to "procedure" for every subject block. orgId must be non-null,
        // since equals is called on it, and the value "unknown" returned for it means the org
        // attribute is left out.
        AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.SubjectType.toString(), "procedure", true);
        if(!orgId.equals("unknown")) {
            AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.SubjectOrg.toString(), orgId, true);
        } else {
            log.log(Log.DEBUG,"Analytics: Subject organization id is unknown for event: %s", eventName.toString());
        }
        if (procedureId != null && !procedureId.isEmpty()) {
            AnalyticsMessenger.addAttributeToEvent(eventName.toString(), JsonPointer.SubjectId.toString(), procedureId, true);
        } else {
            log.log(Log.DEBUG,"Analytics: Subject procedure id is null for event: %s", eventName.toString());
        }
    }

    /**
     * Maps a tenant string to an analytics endpoint. Three tenants share TESTA, and toString
     * returns the tenant string that the lookup compares against.
     */
    public enum TenantNames {
        AtomicLion ("atomiclion", AnalyticsMessenger.AnalyticsEndpoints.PRODUCTION),
        StableBobcat ("stablebobcat", AnalyticsMessenger.AnalyticsEndpoints.DEVELOPMENT),
        GhostlyTigerBeta ("ghostlytigerbe", AnalyticsMessenger.AnalyticsEndpoints.TESTB),
        GhostlyTigerFQA ("ghostlytigerfqa", AnalyticsMessenger.AnalyticsEndpoints.TESTA),
        GhostlyTigerPerf ("ghostlytigerperf", AnalyticsMessenger.AnalyticsEndpoints.TESTA),
        GhostlyTigerSecurity ("ghostlytigersec", AnalyticsMessenger.AnalyticsEndpoints.TESTA);

        private String tenant;
        private AnalyticsMessenger.AnalyticsEndpoints endpoint;

        TenantNames(String tenant, AnalyticsMessenger.AnalyticsEndpoints endpoint) {
            this.tenant = tenant;
            this.endpoint = endpoint;
        }

        @Override
        public String toString() {
            return tenant;
        }

        public AnalyticsMessenger.AnalyticsEndpoints getEndpointEnum() {
            return endpoint;
        }

        /**
         * The match is exact and case-sensitive: "atomiclion" gives PRODUCTION, but "AtomicLion"
         * or any unlisted name keeps the DEVELOPMENT default.
         */
        public static AnalyticsMessenger.AnalyticsEndpoints getAnalyticsEndpointEnumBasedOnSaasServerTenant(String tenantName) {
            AnalyticsMessenger.AnalyticsEndpoints endPoint = AnalyticsMessenger.AnalyticsEndpoints.DEVELOPMENT;
            for (TenantNames tenant : TenantNames.values()) {
                if (tenantName.equals(tenant.toString())) {
                    endPoint = tenant.getEndpointEnum();
                    break;
                }
            }

            return endPoint;
        }
    }


    /**
     * toString gives the lowercase wire value rather than the constant name, e.g. Bookmarks yields
     * "bookmark".
     */
    public enum ProcedureNavigationOrigin {
        // navigation origin
        DeepLink ("deepLink"),
        QRCode ("qrCode"),
        Library ("library"),
        Recents ("recents"),
        Bookmarks ("bookmark"),
        Downloads ("downloads");

        private final String name;

        ProcedureNavigationOrigin(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * JSON Pointers addressing individual values of an analytics event document, each a string of
     * tokens prefixed by '/'.
     */
    public enum JsonPointer {
        EventResult ("/event/result"),
        /**
         * These pointer strings also serve as keys in the per-URL map. They contain "/" but never
         * "=" or ", ", so they survive the string round trip in getAnalyticsMapByExperienceURL.
         */
        EventSession ("/event/session"),
        EventCorrelation ("/event/correlation"),
        SubjectOrg ("/subject/org"),
        SubjectId ("/subject/id"),
        SubjectType ("/subject/type"),
        UserId ("/user/id"),
        ViewingSessionId ("/custom/viewingSessionId"),
        NavigateOrigin ("/custom/navigateOrigin"),
        ExperienceURL ("/custom/experienceURL"),
        SignInUUID ("/custom/signInUUID");

        private final String name;

        JsonPointer(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Each send method uses the same toString value for every addAttributeToEvent call and for its
     * final sendEvent call.
     */
    public enum Events {
        SignIn ("signIn"),
        StartDownloadingProcedure ("startDownloadingProcedure"),
        StopDownloadingProcedure ("stopDownloadingProcedure");
        private final String name;

        Events(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * AppLaunch is the fallback origin when the per-URL map has none.
     */
    public enum DownloadNavigateOrigin {
        Overview ("overview"),
        Downloads ("downloads"),
        AppLaunch("appLaunch");
        private final String name;

        DownloadNavigateOrigin(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Chosen by the eventResult flag in addEventBlock: true gives "success", false gives "fail".
     */
    public enum ResultPropertyValues {
        Success("success"),
        Fail("fail");

        private final String name;

        ResultPropertyValues(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * The sign-in key is looked up in the messenger's global cache, while the download key is
     * looked up inside the per-URL map.
     */
    public enum CorrelationIDAttributeKeys {
            SignInCorrelationUUIDKey("signInCorrelationUUIDKey"),
            DownloadProcedureCorrelationUUIDKey("downloadProcedureCorrelationUUIDKey");

            private final String name;

            CorrelationIDAttributeKeys(String s) {
                name = s;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }


    /**
     * These names are dot-separated, unlike the slash-prefixed JsonPointer paths used to build
     * events here.
     */
    public enum Event {

        NavigationOrigin("ProcedureAtom.NavigationOrigin"),

        ProcedureResourceId("ProcedureAtom.ResourceId"),

        SessionId("ProcedureAtom.SessionId"),

        UserId("Analytics.UserId"),

        AppName("Analytics.AppName"),

        AppVersion("Analytics.AppVersion"),

        AppLaunchSessionId("Analytics.AppLaunchSessionId"),

        Endpoint("Analytics.Endpoint");

        private final String name;

        Event(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
