package com.lorlevik.vuforia.dpuc.util;

import android.os.Build;
import android.os.LocaleList;

/**
 * Device and operating system values sent with analytics, under the keys in DPAnalyticsConstants.
 */
public final class DPAnalyticsUtils {

    private DPAnalyticsUtils(){}

    private static final String OPERATING_SYSTEM_NAME = "Android";

    /**
     * The end-user-visible model name, for example "Pixel 7".
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOperatingSystemName() {
        return OPERATING_SYSTEM_NAME;
    }

    /**
     * The user-visible release, for example "14".
     */
    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The device's locale preferences in order as comma-separated language tags, for example
     * "en-US,fr-FR".
     */
    public static String getOperatingSystemLocales() {
        return LocaleList.getDefault().toLanguageTags();
    }
}
