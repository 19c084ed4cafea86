/*
 * Static string and URL helpers that return null for null input instead of throwing, and that log
 * malformed URLs rather than propagate the error.
 */
package com.lorlevik.frontline.core;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils {

    private static final Pattern urlColonEscapePattern = Pattern.compile("%3[aA]");
    private static final Pattern singleSlashFilePattern = Pattern.compile("(?:file:/)([^/].*)");

    private static final FrontlineLogger log = new FrontlineLogger(URLUtils.class);

    /**
     * Replace "%3a" and "%3A" with ":" and convert file:/ type urls to file:///
     *
     * @param url URL
     * @return normalized url
     */
    public static String normalizeUrl(String url) {

        if (null == url) return null;
        String normalizedUrl = url;
        Matcher matcher = urlColonEscapePattern.matcher(normalizedUrl);
        normalizedUrl = matcher.replaceAll(":");
        Matcher singleSlashMatcher = singleSlashFilePattern.matcher(normalizedUrl);
        if (singleSlashMatcher.matches()) {
            // Prefix with an additional /
            normalizedUrl = "file:///" + singleSlashMatcher.group(1);
        }
        return normalizedUrl;
    }

    public static String removeFragment(final String url) {

        if (null == url) {
            return null;
        }

        // Cuts at the first '#', so a#b#c gives a.
        final int fragmentIndex = url.indexOf('#');
        if (fragmentIndex >= 0) {
            return url.substring(0, fragmentIndex);
        } else {
            return url;
        }
    }

    public static URL createAbsoluteUrl(URL baseUrl, String maybeRelativeUrl) {

        URL url = null;

        if (maybeRelativeUrl != null) {
            try {
                // An absolute spec ignores baseUrl. A relative one against a null or unusable base
                // throws, which is logged and yields null.
                url = new URL(baseUrl, maybeRelativeUrl);
            } catch (MalformedURLException e) {
                log.log(Log.ERROR, e, "Unable to create absolute URL from %s and %s", baseUrl, maybeRelativeUrl);
            }
        }

        return url;
    }

    public static boolean isUrlValid(String url) {
        // Blank strings and the literal text "null" count as invalid.
        return (url != null && !url.trim().isEmpty() && !Objects.equals(url, "null"));
    }
}
