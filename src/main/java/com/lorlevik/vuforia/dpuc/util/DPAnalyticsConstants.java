/*
 * Collects the string keys for analytics values: session, endpoint, user, device, OS, app and
 * app-launch session, all sharing the "Analytics." prefix.
 */
package com.lorlevik.vuforia.dpuc.util;

public class DPAnalyticsConstants {
	public static final String	 ANALYTICS_SESSION_ID_KEY			= "Analytics.SessionId";
	public static final String	 ANALYTICS_ENDPOINT_KEY				= "Analytics.Endpoint";
	public static final String	 ANALYTICS_USER_ID_KEY				= "Analytics.UserId";
	public static final String	 ANALYTICS_DEVICE_ID_KEY			= "Analytics.DeviceId";
	public static final String	 ANALYTICS_DEVICE_MODEL_KEY			= "Analytics.DeviceModel";
	public static final String	 ANALYTICS_OS_NAME_KEY				= "Analytics.OsName";
	public static final String	 ANALYTICS_OS_VERSION_KEY			= "Analytics.OsVersion";
	public static final String	 ANALYTICS_OS_LOCALE_KEY			= "Analytics.OsLocale";
	public static final String	 ANALYTICS_APP_NAME_KEY				= "Analytics.AppName";
	public static final String	 ANALYTICS_APP_VERSION_KEY			= "Analytics.AppVersion";
	/**
	 * Distinct from ANALYTICS_SESSION_ID_KEY, so an app launch session and an analytics session
	 * are held under separate keys.
	 */
	public static final String	 ANALYTICS_APP_LAUNCH_SESSION_ID_KEY= "Analytics.AppLaunchSessionId";
}
