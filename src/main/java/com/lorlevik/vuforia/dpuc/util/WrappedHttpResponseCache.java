/*
 * Installs a disk-backed HTTP response cache as the process-wide default ResponseCache and stands
 * in front of it, so URLConnection lookups and stores go through get() and put(). install()
 * creates the underlying HttpResponseCache under the app's cache directory and records its size in
 * static state guarded by a lock. Repeated calls reinstall only when a larger size is asked for or
 * the wrapper was replaced. put() declines ExoPlayer responses other than redirects. A static
 * verbose flag switches both calls to variants that log each lookup and store with the
 * Authorization header masked.
 */
package com.lorlevik.vuforia.dpuc.util;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class WrappedHttpResponseCache extends ResponseCache {
    /**
     * Kept at 23 characters, the longest tag older Android releases accept for logging.
     */
    private static final String LOG_TAG = "WrappedHttpResponseCach";

    /**
     * Needs ExoPlayer as a whole word: a user agent containing "ExoPlayer/" matches, while
     * "ExoPlayerX" does not.
     */
    private static final Pattern exoPlayerUserAgentPattern = Pattern.compile("\\bExoPlayer\\b");

    private static final Object installLock = new Object();
    /**
     * Size of the last cache this class installed, or -1 if none has been installed yet; read and
     * written only inside install() under installLock.
     */
    private static long previousHttpCacheSize = -1;

    /**
     * Shared by every instance; when set, get() and put() go through the logging variants.
     */
    private static boolean verbose;

    private final HttpResponseCache httpResponseCache;

    public static void install(Context context, long httpCacheSize) {
        synchronized (installLock) {
            try {
                ResponseCache responseCache = ResponseCache.getDefault();
                if (responseCache instanceof WrappedHttpResponseCache) {
                    // An equal or larger wrapper is already the default, so nothing is
                    // reinstalled; e.g. previous 20000000 and requested 10000000 returns here.
                    if (previousHttpCacheSize >= httpCacheSize) {
                        Log.d(LOG_TAG, "Cache of requested size already installed");
                        return;
                    } else {
                        Log.d(LOG_TAG, "Previously installed instance was smaller than requested sizes");
                    }
                } else if (previousHttpCacheSize >= 0) {
                    // A wrapper was installed earlier but the default has since been replaced; it
                    // is reinstalled below, no smaller than before.
                    Log.d(LOG_TAG, "Something replaced our previously installed instance");
                } else if (responseCache != null) {
                    Log.d(LOG_TAG, "Replacing some other ResponseCache");
                }

                // Never shrinks below a size installed earlier: previous 50000000 and requested
                // 20000000 installs 50000000 again.
                httpCacheSize = Math.max(previousHttpCacheSize, httpCacheSize);

                File cacheDir = new File(context.getCacheDir(), "http");
                // The second exists() check accepts a directory that appeared between the first
                // check and a failed mkdirs(), such as one made by another thread.
                if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
                    throw new IOException("Could not create " + cacheDir);
                }
                // HttpResponseCache.install also makes the new cache the system default, so the
                // wrapper has to be set afterwards to end up in front of it.
                HttpResponseCache httpResponseCache = HttpResponseCache.install(cacheDir, httpCacheSize);

                responseCache = new WrappedHttpResponseCache(httpResponseCache);
                Log.d(LOG_TAG, "Created new cache of size " + httpCacheSize);
                ResponseCache.setDefault(responseCache);
                // Recorded only once the wrapper is in place; on any failure the catch below
                // leaves the previous size untouched.
                previousHttpCacheSize = httpCacheSize;
                Log.d(LOG_TAG, "HTTP cache installed");
            } catch (Throwable ex) {
                // Failures are logged and swallowed, so callers carry on with whatever cache was
                // already the default.
                Log.e(LOG_TAG, "Failed to install HTTP cache", ex);
            }
        }
    }

    private WrappedHttpResponseCache(HttpResponseCache httpResponseCache) {
        this.httpResponseCache = httpResponseCache;
    }

    @SuppressWarnings("SameParameterValue")
    public static void setVerbose(boolean value) {
        verbose = value;
    }

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
        return verbose ? verboseGet(uri, requestMethod, requestHeaders)
                       : httpResponseCache.get(uri, requestMethod, requestHeaders);
    }

    private CacheResponse verboseGet(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
        try {
            CacheResponse cacheResponse = httpResponseCache.get(uri, requestMethod, requestHeaders);
            if (cacheResponse != null) {
                // Hits log at debug level and misses at verbose level, with the Authorization
                // header masked in both.
                Log.d(LOG_TAG, String.format("get(%s, %s, %s): FOUND (responseHeaders=%s)", uri, requestMethod, toSanitizedString(requestHeaders), cacheResponse.getHeaders()));
            } else {
                Log.v(LOG_TAG, String.format("get(%s, %s, %s): not found", uri, requestMethod, toSanitizedString(requestHeaders)));
            }
            return cacheResponse;
        } catch (Throwable ex) {
            Log.w(LOG_TAG, String.format("get(%s, %s, %s): failed", uri, requestMethod, toSanitizedString(requestHeaders)), ex);
            // Rethrows the same exception after logging, so the caller sees the cache's own
            // failure unchanged.
            throw ex;
        }
    }

    private static String toSanitizedString(Map<String, List<String>> requestHeadersMap) {
        if (requestHeadersMap == null) {
            return "null";
        }
        Iterator<Map.Entry<String, List<String>>> entryIterator = requestHeadersMap.entrySet().iterator();
        if (!entryIterator.hasNext()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append('{');
        // The loop ends only through the return after the last entry, which appends the closing
        // brace instead of a trailing separator.
        for (; ; ) {
            Map.Entry<String, List<String>> e = entryIterator.next();
            String key = e.getKey();
            sb.append(key)
              .append('=')
              .append("Authorization".equalsIgnoreCase(key) ? "SECURED_INFORMATION" : e.getValue());
            if (!entryIterator.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }

    @Override
    public CacheRequest put(URI uri, URLConnection urlConnection) throws IOException {
        // Returning null from put() tells the connection not to store the response, so ExoPlayer
        // responses skip the disk cache while redirects from ExoPlayer still reach it.
        if (isExoPlayerNonRedirect(urlConnection)) {
            if (verbose) {
                Log.d(LOG_TAG, String.format("Not caching ExoPlayer request: uri=%s, method=%s, requestHeaders=%s, responseCode=%s, responseHeaders=%s", uri, getRequestMethod(urlConnection), toSanitizedString(urlConnection.getRequestProperties()), getResponseCodeString(urlConnection), urlConnection.getHeaderFields()));
            }
            return null;
        }
        return verbose ? verbosePut(uri, urlConnection)
                : httpResponseCache.put(uri, urlConnection);
    }

    private static boolean isExoPlayerNonRedirect(URLConnection urlConnection) {
        String userAgent = urlConnection.getRequestProperty("User-Agent");
        // Short-circuits, so the response code is fetched only when the user agent names
        // ExoPlayer.
        return userAgent != null &&
               exoPlayerUserAgentPattern.matcher(userAgent).find() &&
               !DPUtilities.isRedirectResponseCode(getResponseCode(urlConnection));
    }

    /**
     * Returns 0 for non-HTTP connections and -1 when reading the code throws; both values go to
     * DPUtilities.isRedirectResponseCode like any other code.
     */
    private static int getResponseCode(URLConnection urlConnection) {
        try {
            return urlConnection instanceof HttpURLConnection ? ((HttpURLConnection) urlConnection).getResponseCode()
                    : 0;
        } catch (IOException ex) {
            Log.w(LOG_TAG, "getResponseCode() failed", ex);
            return -1;
        }
    }

    private CacheRequest verbosePut(URI uri, URLConnection urlConnection) throws IOException {
        try {
            CacheRequest cacheRequest = httpResponseCache.put(uri, urlConnection);
            // Logs at debug level when the underlying cache accepts the response and at verbose
            // level when it declines.
            Log.println(cacheRequest != null ? Log.DEBUG : Log.VERBOSE,
                        LOG_TAG, String.format("put(%s, {method=%s, requestHeaders=%s, responseCode=%s, responseHeaders=%s}): %s", uri, getRequestMethod(urlConnection), toSanitizedString(urlConnection.getRequestProperties()), getResponseCodeString(urlConnection), urlConnection.getHeaderFields(), cacheRequest != null ? "CACHING" : "not caching"));
            return cacheRequest;
        } catch (Throwable ex) {
            Log.w(LOG_TAG, String.format("put(%s, {method=%s, requestHeaders=%s, responseCode=%s, responseHeaders=%s}): failed", uri, getRequestMethod(urlConnection), toSanitizedString(urlConnection.getRequestProperties()), getResponseCodeString(urlConnection), urlConnection.getHeaderFields()), ex);
            throw ex;
        }
    }

    private static String getRequestMethod(URLConnection urlConnection) {
        return urlConnection instanceof HttpURLConnection ? ((HttpURLConnection) urlConnection).getRequestMethod() : "N/A";
    }

    /**
     * String form for logs: the numeric code, N/A for non-HTTP connections, or ? when reading it
     * throws.
     */
    private static String getResponseCodeString(URLConnection urlConnection) {
        try {
            return urlConnection instanceof HttpURLConnection ? Integer.toString(((HttpURLConnection) urlConnection).getResponseCode()) : "N/A";
        } catch (IOException ex) {
            Log.w(LOG_TAG, "getResponseCodeString() failed", ex);
            return "?";
        }
    }
}
