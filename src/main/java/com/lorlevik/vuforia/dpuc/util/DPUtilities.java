/*
 * Static helpers that load content from http(s), file URLs and the app's packaged assets, and turn
 * it into streams, strings, byte arrays, files or decoded bitmaps. A load such as getBitmap or
 * getAsByteArray calls getInputStream, which sends asset schemes to the AssetManager and
 * everything else to openConnection. openConnection follows redirects itself and stamps each hop
 * with the shared user agent, gzip and offline cache settings before the caller's headers are
 * applied. Bitmaps are sampled down toward a target size and a memory limit, optionally rotated by
 * their EXIF orientation, and described by a BitmapInfo kept in a weak map. The shared offline
 * flag is set by setOfflineMode or, once enableOfflineModeManagement runs, by connectivity
 * broadcasts that also notify the registered listeners; the rest covers a cleaned temp directory,
 * named thread pools, progress and immersive UI, URL encoding and LiveData coalescing.
 */
package com.lorlevik.vuforia.dpuc.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorlevik.vuforia.dpuc.R;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;
import java9.util.function.BiConsumer;
import java9.util.function.Consumer;
import java9.util.function.Supplier;

import org.json.JSONArray;

public final class DPUtilities {
    
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private DPUtilities(){}
    
    /**
     * URI schemes that getInputStream_internal routes to the app's packaged assets instead of a
     * URL connection; both schemes lead to the same asset lookup.
     */
    public static final String APP_BUNDLE_SCHEME = "app-bundle";
    public static final String ASSET_SCHEME = "streaming-asset";

    /**
     * Response headers that getBitmap reads into BitmapInfo.maxWidth and maxHeight, and only after
     * a {width} or {height} template in the URI was replaced.
     */
    static final String MAX_WIDTH_RESPONSE_HEADER = "X-Max-Width";
    static final String MAX_HEIGHT_RESPONSE_HEADER = "X-Max-Height";
    
    /**
     * Directory under the app cache dir that ensureCleanTempDirectory empties and then fills with
     * one freshly named temp dir per process.
     */
    private static final String TOP_LEVEL_TEMP_DIR_NAME = "dpTemp";
    
    /**
     * Created once by getTempDir under cleanTempDirFutureLock; volatile so the unlocked first
     * check in getTempDir sees a fully published future.
     */
    private static volatile DPCompletableFuture<File> cleanTempDirFuture;
    private static final Object cleanTempDirFutureLock = new Object();
    
    /**
     * Set once by enableOfflineModeManagement under its lock; a non-null value means connectivity
     * broadcasts are driving offlineMode.
     */
    private static OfflineModeManager offlineModeManager;
    private static final Object offlineModeManagerLock = new Object();
    /**
     * Callbacks that receive true when the network comes online and false when it goes offline;
     * copy-on-write, so OfflineModeManager iterates over a snapshot while listeners are added or
     * removed from other threads.
     */
    private static final CopyOnWriteArrayList<Consumer<Boolean>> networkOnlineListeners = new CopyOnWriteArrayList<>();
    
    private static final String LOG_TAG = DPUtilities.class.getSimpleName();
    /**
     * Upper bound on the redirects openConnection follows; once it is reached, the redirect
     * response itself is returned.
     */
    private static final int MAX_REDIRECTS = 20;
    /**
     * Shared by setOfflineMode, OfflineModeManager and adjustURLConnection; while it is true,
     * every new connection asks the HTTP cache for stale content.
     */
    private static final AtomicBoolean offlineMode = new AtomicBoolean(false);
    /**
     * Chunk size for readFromWriteTo and the buffer size of the GZIP input stream.
     */
    private static final int READ_CHUNK_SIZE = 8192;
    /**
     * Starting capacity for byte-array reads when the content length is unknown or zero; the
     * stream grows beyond it as needed.
     */
    private static final int INITIAL_DEFAULT_BUFFER_SIZE = 32768;
    
    /**
     * Integer.MIN_VALUE means not yet computed; getRecordableMaxBitmapSize fills it lazily, and
     * setRecordableMaxBitmapSize can override it.
     */
    private static int _recordableCanvasMaxBitmapSize = Integer.MIN_VALUE;
    
    /**
     * Returns the full printed stack trace, causes included, or null for a null throwable.
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return null;
        }
        final StringWriter sw = new StringWriter();
        try (final PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
    
    public static boolean isCausedByCancellation(Throwable e) {
        return isCausedBy(e, CancellationException.class);
    }
    
    /**
     * Walks the cause chain from t outward and returns true as soon as any link is an instance of
     * any given class; a null t or an empty class list gives false.
     */
    public static boolean isCausedBy(Throwable t, Class<?>... classes) {
        while (t != null) {
            for (Class<?> clazz : classes) {
                if (clazz.isInstance(t)) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }
    
    /**
     * Returns the first link in the cause chain that is an instance of clazz, cast to that type,
     * or null when none matches.
     */
    public static <T> T getCauseOfType(Throwable t, Class<T> clazz) {
        while (t != null) {
            if (clazz.isInstance(t)) {
                return clazz.cast(t);
            }
            t = t.getCause();
        }
        return null;
    }
    
    /**
     * Returns the status held by the nearest HttpResponseException in the chain, as thrown by
     * throwOnNonSuccessResponse, or -1 when the failure was not an HTTP status error.
     */
    public static int getHttpErrorCode(Throwable t) {
        final HttpResponseException httpResponseException = getCauseOfType(t, HttpResponseException.class);
        return httpResponseException != null ? httpResponseException.httpResponseCode : -1;
    }
    
    /**
     * Opens a connection and follows redirects by hand, returning the final URLConnection; for
     * HTTP its response has already been requested. Each hop builds a new connection and applies,
     * in this order, the shared defaults from adjustURLConnection, the provider's headers for the
     * current uri, and the caller's adjuster, so later steps can override earlier headers. Throws
     * on cancellation, on a thread interrupt before the header lookup, or when the header future
     * fails; non-success statuses are returned, not thrown.
     */
    public static URLConnection openConnection(
            String uri, HttpHeaderProvider headerProvider, CancellationToken cancellationToken,  
            URLConnectionConsumer urlConnectionAdjuster
        ) throws IOException, InterruptedException, ExecutionException 
    {
        Log.d(LOG_TAG, "Opening connection to " + uri + " ...");
        // fixURL strips the query and fragment from file URLs before the first hop.
        URL url = fixURL(new URL(uri));
        
        // Handle redirects manually, which allows intercepting cross-protocol redirects.
        int redirectCount = 0;
        while (true) {
            // Checked at the start of every hop, so a cancelled request stops between redirects.
            CancellationToken.throwIfCancelled(cancellationToken);
            URLConnection connection = url.openConnection();
            adjustURLConnection(connection);
            
            if (headerProvider != null) {
                // Thread.interrupted clears the interrupt flag while reporting it, so the
                // InterruptedException carries the signal from here on.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                DPCompletableFuture<Map<String,String>> headersFuture = headerProvider.apply(uri);
                // Tying the header future to the token lets a cancellation during the blocking get
                // below also abort the header lookup.
                headersFuture = headersFuture.cancelOnCancellationOf(cancellationToken);
                final Map<String,String> headers;
                try {
                    headers = headersFuture.get();
                } catch (Throwable t) {
                    // Any failure or interruption while waiting cancels the header future before
                    // rethrowing, so the lookup does not keep running for a request that has been
                    // abandoned.
                    headersFuture.cancel(true);
                    throw t;
                }
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            
            if (urlConnectionAdjuster != null) {
                urlConnectionAdjuster.accept(connection, cancellationToken);
            }
            
            // Non-HTTP connections such as file URLs have no status code or redirects, so they are
            // connected explicitly and returned.
            if (!(connection instanceof HttpURLConnection)) {
                // just connect and return
                connection.connect();
                Log.d(LOG_TAG, "Connection opened to " + uri);
                return connection;
            } else {
                final HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // getResponseCode sends the request, which is why every header and adjuster step
                // above must run first.
                final int code = httpConnection.getResponseCode();
                Log.d(LOG_TAG, "Received response code " + code + " for " + uri);
                if (!isRedirectResponseCode(code)) {
                    // not a redirect
                    return connection;
                }
                // A redirect status without a usable Location header, or one past MAX_REDIRECTS,
                // ends the loop with the redirect response itself. With MAX_REDIRECTS at 20, up to
                // 20 hops are followed and the 21st redirect response is returned.
                final String location = connection.getHeaderField("Location");
                if (location == null || location.isEmpty()) {
                    return connection;
                } else if (redirectCount >= MAX_REDIRECTS) {
                    Log.w(LOG_TAG, "Maximum redirect count reached on response to " + uri + "; returning current connection");
                    return connection;
                }
                
                // redirect necessary
                final URL redirectURL;
                try {
                    redirectURL = new URL(url, location);
                } catch (MalformedURLException e) {
                    Log.e(LOG_TAG, "Redirect location (" + location + ") returned by " + uri + " is invalid; returning current connection", e);
                    return connection;
                }
                final String originalProtocol = url.getProtocol();
                final String redirectProtocol = redirectURL.getProtocol();
                // Same-protocol redirects are always followed; of the cross-protocol ones only
                // http to https is, so an https to http redirect returns the redirect response.
                if (!Objects.equals(originalProtocol, redirectProtocol)) {
                    if (!"http".equals(originalProtocol) || !"https".equals(redirectProtocol)) {
                        Log.w(LOG_TAG, "Inappropriate cross-protocol redirect from " + uri + " to " + redirectURL + "; returning current connection");
                        return connection;
                    }
                } else if (httpConnection.getInstanceFollowRedirects()) {
                    // Only logged: adjustURLConnection turns automatic following off, and a
                    // caller's adjuster may have turned it back on.
                    Log.w(LOG_TAG, "Connection set to follow redirects but still returned a normal redirect!");
                }
                // uri is updated too, so the header provider and the log messages on the next hop
                // see the redirect target.
                uri = redirectURL.toString();
                Log.d(LOG_TAG, "Redirecting to " + uri + " ...");
                url = redirectURL;
                ++redirectCount;
            }
        }
    }
    
    private static URL fixURL(URL url) throws MalformedURLException {
        if ("file".equals(url.getProtocol())) {
            if ((url.getQuery() != null && !url.getQuery().isEmpty())
                || (url.getRef() != null && !url.getRef().isEmpty())
            ) {
                url = new URL(url.getProtocol(), url.getHost(), url.getPath());
            }
        }
        
        return url;
    }
    
    /**
     * Covers 300, 301, 302, 303, 307 and 308; the last two are literals because HttpURLConnection
     * defines no named constants for them.
     */
    public static boolean isRedirectResponseCode(int code) {
        switch (code) {
            case HttpURLConnection.HTTP_MULT_CHOICE:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307: 
            case 308: return true;
            default: return false;
        }
    }
    
    /**
     * Sets the flag directly and notifies no listeners; while offline management is active, the
     * next connectivity broadcast can overwrite it whenever it disagrees with the actual network
     * state.
     */
    public static void setOfflineMode(boolean offlineMode) {
        Log.d(LOG_TAG, "setOfflineMode(" + offlineMode + ") called");
        DPUtilities.offlineMode.set(offlineMode);
    }
    
    public static boolean isOfflineMode() {
        return offlineMode.get();
    }
    
    /**
     * Queries the active network on demand and requires it to be fully connected, whereas
     * OfflineModeManager also counts a network that is still connecting as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
    
    /**
     * Null when the http.agent property is unset, in which case the prefix is only the product
     * token. These user-agent fields initialize in textual order, so DEFAULT_AUGMENTED_USER_AGENT
     * can use the prefix, and LOG_TAG above is already set when augmentUserAgentSystemInfo logs.
     */
    private static final String DEFAULT_USER_AGENT = System.getProperty("http.agent");    
    private static final String USER_AGENT_PREFIX = (DEFAULT_USER_AGENT != null ? DEFAULT_USER_AGENT + ' ' : "" ) +
            "DPUC/" + "1.0.5-ci-build-012";
    
    /**
     * Inserts '; systemInfo' just before the closing parenthesis of the comment section. The
     * greedy regex captures from the first '(' up to the last ')', so 'Dalvik/2.1.0 (Linux;
     * Android 11) X' becomes 'Dalvik/2.1.0 (Linux; Android 11; Display/2.7x5.9in) X'. A string
     * with no parentheses comes back unchanged.
     */
    private static String augmentUserAgentSystemInfo(String initialUserAgent, String systemInfo) {
        if (initialUserAgent.isEmpty()) {
            Log.w(LOG_TAG, "initialUserAgent is empty, cannot augment it");
            return initialUserAgent;
        }
        return initialUserAgent.replaceFirst("(\\(.*(?=\\)))", "$1; " + systemInfo);
    }
    
    /**
     * Physical size in inches, one decimal per axis: pixels divided by dots per inch, so 1080 px
     * at 400 dpi gives 2.7. Locale.US keeps the decimal separator a period whatever the device
     * language.
     */
    private static String getDisplaySizeStringForUserAgentAugmentation() {
        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        final float widthInInches = dm.widthPixels/dm.xdpi;
        final float heightInInches = dm.heightPixels/dm.ydpi;
        return String.format(Locale.US, "Display/%.1fx%.1fin", widthInInches, heightInInches);
    }
    
    private static String getManufacturerStringForUserAgentAugmentation() {
        return "Manufacturer/" + Build.MANUFACTURER;
    }
    
    /**
     * The manufacturer is inserted first and the display size second, so the comment section ends
     * with '; Manufacturer/...; Display/...'.
     */
    private static final String DEFAULT_AUGMENTED_USER_AGENT = augmentUserAgentSystemInfo(
            augmentUserAgentSystemInfo(USER_AGENT_PREFIX, getManufacturerStringForUserAgentAugmentation()),
            getDisplaySizeStringForUserAgentAugmentation()
    );
    
    /**
     * Written by setUserAgentAddOn and read by adjustURLConnection for each new connection, so a
     * change affects only connections opened afterwards.
     */
    private static String userAgent = DEFAULT_AUGMENTED_USER_AGENT;
    
    public static String getUserAgent() {
        return userAgent;
    }
    
    /**
     * Always rebuilds from the default, so each add-on replaces the previous one instead of piling
     * up; null or empty restores the default.
     */
    public static void setUserAgentAddOn(String addOn) {
        userAgent = addOn != null && !addOn.isEmpty() ? DEFAULT_AUGMENTED_USER_AGENT + ' ' + addOn : DEFAULT_AUGMENTED_USER_AGENT;
        Log.d(LOG_TAG, "User-agent is now: " + userAgent);
    }
    
    /**
     * Runs on every hop before the caller's headers, so the header provider or adjuster can
     * override any of these. Calling setRequestProperty on Cache-Control, as setForceRefresh does,
     * replaces the max-stale value added here.
     */
    private static void adjustURLConnection(URLConnection connection) {
        connection.setUseCaches(true);
        connection.setRequestProperty("User-Agent", userAgent);
        // Because gzip is requested explicitly, the body may arrive compressed;
        // wrapInputStreamAsNeeded undoes that based on Content-Encoding.
        connection.addRequestProperty("Accept-Encoding", "gzip");
        if (connection instanceof HttpURLConnection) {
            final HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // redirects are followed manually in openConnection()
            httpConnection.setInstanceFollowRedirects(false);
        }
        // 30 days is 2592000 seconds; the HTTP cache may then serve a cached response up to that
        // old instead of failing without a network.
        if (offlineMode.get()) {
            // accept stale cached content while offline
            connection.addRequestProperty("Cache-Control", "max-stale=" + TimeUnit.DAYS.toSeconds(30));
        }
    }
    
    /**
     * Returns -1 when the length is unknown. Below API 24 only getContentLength is available, and
     * it reports -1 both for a missing header and for lengths above Integer.MAX_VALUE, hence the
     * header-parsing fallback.
     */
    public static long getContentLength(URLConnection connection) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return connection.getContentLengthLong();
        } else {
            final int contentLength32Bits = connection.getContentLength();
            if (contentLength32Bits >= 0) {
                return contentLength32Bits;
            }
            
            // getContentLength() can't report values beyond the int range, so fall back to parsing the header
            final String contentLengthHeader = connection.getHeaderField("Content-Length");
            if (contentLengthHeader != null) {
                try {
                    return Long.parseLong(contentLengthHeader);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Malformed content length '" + contentLengthHeader + "'for URL: " 
                            + connection.getURL(), e);
                }
            }
            
            return -1L;
        }
    }
    
    /**
     * Rejects non-2xx HTTP responses before the body is touched, then unwraps gzip if the response
     * is compressed.
     */
    public static InputStream getInputStream(URLConnection urlConnection) throws IOException {
        return wrapInputStreamAsNeeded(urlConnection, throwOnNonSuccessResponse(urlConnection).getInputStream());
    }
    
    /**
     * Any status outside 200..299, including a redirect that openConnection chose not to follow,
     * throws an HttpResponseException carrying the status; non-HTTP connections pass through.
     */
    public static <T extends URLConnection> T throwOnNonSuccessResponse(T urlConnection) throws IOException {
        if (urlConnection instanceof HttpURLConnection) {
            final HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            final int responseCode = httpConnection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new HttpResponseException(httpConnection, responseCode);
            }
        }
        
        return urlConnection;
    }
    
    /**
     * Compares Content-Encoding case-insensitively; any other encoding, or none, returns the raw
     * stream.
     */
    private static InputStream wrapInputStreamAsNeeded(URLConnection urlConnection, InputStream inputStream) throws IOException {
        if ("gzip".equalsIgnoreCase(urlConnection.getContentEncoding())) {
            Log.v(LOG_TAG, "Response to " + urlConnection.getURL() + " is gzipped; applying decompression");
            return new GZIPInputStream(inputStream, READ_CHUNK_SIZE);
        } else {
            return inputStream;
        }
    }
    
    /**
     * Adds a non-null guarantee: a null stream from the routing step becomes an IOException.
     * contentLengthOutput, if given, receives the length or -1.
     */
    public static InputStream getInputStream(Context context, Uri uri, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster,
            long[] contentLengthOutput
        ) throws IOException, InterruptedException, ExecutionException 
    {
        final InputStream inputStream = getInputStream_internal(context, uri, headerProvider, cancellationToken, 
                urlConnectionAdjuster, contentLengthOutput);
        if (inputStream == null) {
            throw new IOException(new NullPointerException("Null InputStream produced for " + uri));
        }
        return inputStream;
    }
    
    private static InputStream getInputStream_internal(Context context, Uri uri, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster,
            long[] contentLengthOutput
        ) throws IOException, InterruptedException, ExecutionException 
    {
        // A relative URI has no scheme and cannot be routed, so it fails here.
        final String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IOException("Cannot get input stream from relative uri " + uri);
        }
        if (scheme.equals(ASSET_SCHEME) || scheme.equals(APP_BUNDLE_SCHEME)) {
            String path = uri.getPath();
            if (path == null) {
                path = "";
            } else if (path.startsWith("/")) {
                path = path.substring(1);
            }
            InputStream is = context.getAssets().open(path);
            // available() only estimates the remaining bytes; it serves as a length hint, and only
            // when the caller left the slot at -1.
            if (contentLengthOutput != null && contentLengthOutput[0] == -1L) {
                contentLengthOutput[0] = is.available();
            }
            return is;
        } else {
            final URLConnection connection = openConnection(uri.toString(), headerProvider, cancellationToken, 
                    urlConnectionAdjuster);
            // Unlike the asset branch, this overwrites any pre-filled value, with -1 when the
            // length is unknown.
            if (contentLengthOutput != null) {
                contentLengthOutput[0] = getContentLength(connection);
            }
            // Checked again because opening the connection and reading the headers may have taken
            // a while, and the body read has not started yet.
            CancellationToken.throwIfCancelled(cancellationToken);
            return getInputStream(connection);
        }
    }
    
    /**
     * Streams the content into filePath, creating parent directories as needed. If anything fails,
     * including cancellation or an error while closing either stream, the partly written file is
     * deleted and the exception propagates.
     */
    public static void downloadToFile(Context context, String uri, String filePath, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster
        ) throws IOException, InterruptedException, ExecutionException 
    {
        final File file = new File(filePath);
        final File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            // A directory that another thread created in the meantime counts as success; any other
            // failure is only logged, and opening the output file below then raises the error.
            if (!parentFile.mkdirs() && !parentFile.exists()) {
                Log.e(LOG_TAG, "Failed to create directory " + parentFile);
            }
        }
        
        CancellationToken.throwIfCancelled(cancellationToken);
        boolean success = false;
        try {
            try (InputStream inputStream = getInputStream(context, Uri.parse(uri), headerProvider, cancellationToken, 
                    urlConnectionAdjuster, null)
            ) {
                CancellationToken.throwIfCancelled(cancellationToken);
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    readFromWriteTo(inputStream, outputStream, cancellationToken);
                } // close FileOutputStream
            } // close inputStream
            // Set only after both streams are closed, so a failed flush or close still triggers
            // the cleanup in finally.
            success = true;
        } finally {
            if (!success && file.exists() && !file.delete()) {
                Log.w(LOG_TAG,  "Failed to clean up file " + file + " upon failed download");
            }
        }
        
        Log.d(LOG_TAG, "Successfully downloaded " + uri + " to " + filePath);
    }
    
    public static String getAsUtf8String(Context context, Uri uri, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster
        ) throws InterruptedException, ExecutionException, IOException 
    {
        // -1 tells getInputStream_internal that no length is known yet; it may replace it with the
        // real length or an asset estimate.
        final long[] contentLength = {-1};
        try (InputStream inputStream = getInputStream(context, uri, headerProvider, cancellationToken, 
                urlConnectionAdjuster, contentLength)
        ) {
            return readAsUtf8String(uri.toString(), inputStream, contentLength[0], cancellationToken);
        } // close inputStream
    }
    
    /**
     * Decodes the whole content as UTF-8; uri is used only for logging, and null silences that
     * logging.
     */
    public static String readAsUtf8String(String uri, InputStream inputStream, long contentLength, CancellationToken cancellationToken) throws IOException {
        return readToByteArrayOutputStream(uri, inputStream, contentLength, cancellationToken).toString("UTF-8");
    }
    
    public static byte[] getAsByteArray(Context context, Uri uri, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster
        ) throws InterruptedException, ExecutionException, IOException 
    {
        final long[] contentLength = {-1};
        try (InputStream inputStream = getInputStream(context, uri, headerProvider, cancellationToken, 
                urlConnectionAdjuster, contentLength)
        ) {
            return readAsByteArray(uri.toString(), inputStream, contentLength[0], cancellationToken);
        } // close inputStream
    }
    
    /**
     * Returns the stream's internal buffer when it is exactly full, avoiding a copy; the caller
     * then owns that array.
     */
    public static byte[] readAsByteArray(String uri, InputStream inputStream, long contentLength, CancellationToken cancellationToken) throws IOException {
        return readToByteArrayOutputStream(uri, inputStream, contentLength, cancellationToken).getByteArrayAvoidingUnnecessaryCopy();
    }
    
    /**
     * With a positive length, the buffer is sized exactly and filled in place, then one extra
     * read() checks that the stream really ended. Example: the length says 1000 and the stream
     * sends 1200 bytes; the buffer fills, the extra byte makes 1001, readFromWriteTo appends the
     * remaining 199 while growing the buffer, and the log reports 1000 against 1200. If the stream
     * ends early at 800, the result is trimmed to 800 bytes. A length of 0 or -1 starts with the
     * 32768-byte default.
     */
    private static ExtendedByteArrayOutputStream readToByteArrayOutputStream(
            String uri, InputStream inputStream, long contentLength, CancellationToken cancellationToken
        ) throws IOException 
    {
        // Lengths above Integer.MAX_VALUE cannot fit in a byte array, and this check also keeps
        // the int cast below lossless.
        if (contentLength > Integer.MAX_VALUE) {
            // Fail early, including the content length in the message
            throw new IllegalArgumentException("Content too long for byte array: " + contentLength);
        }
        
        final ExtendedByteArrayOutputStream out;
        
        if (contentLength > 0) {
            // See if we can read it all directly into the byte array without needing to create a new one during the read loop...
            out = new ExtendedByteArrayOutputStream((int) contentLength);
            out.readDirectlyIntoExistingBuffer(inputStream, cancellationToken);
            
            // Request one additional byte to find out whether EOF has been reached or the content is
            // longer than specified
            final int oneAdditionalByte = inputStream.read();
            if (oneAdditionalByte == -1) {
                logReadToByteArrayOutputStreamCompletion(uri, contentLength, out);
                // EOF reached
                return out;
            } else {
                // We actually got an additional byte, so use it
                out.write(oneAdditionalByte);
            }
        } else {
            // Content-Length unavailable
            out = new ExtendedByteArrayOutputStream(INITIAL_DEFAULT_BUFFER_SIZE);
        }
        
        readFromWriteTo(inputStream, out, cancellationToken);
        logReadToByteArrayOutputStreamCompletion(uri, contentLength, out);
        return out;
    }
    
    /**
     * Warns when a known length differs from the bytes actually read; a null uri suppresses all
     * logging, and a negative length skips the comparison.
     */
    private static void logReadToByteArrayOutputStreamCompletion(
            String uri, long contentLength, ByteArrayOutputStream out
        ) 
    {
        if (uri == null) {
            return;
        }
        
        if (contentLength >= 0 && contentLength != out.size()) {
            Log.w(LOG_TAG, "Specified content length " + contentLength + " differs from actual, " + out.size() + ", for " + uri);
        }
        
        Log.d(LOG_TAG, "Loaded " + out.size() + " bytes from " + uri);
    }
    
    /**
     * Copies in 8192-byte chunks until EOF and closes neither stream. throwIfCancelled runs before
     * each read, so cancellation takes effect between chunks, not during a blocking read.
     */
    public static void readFromWriteTo(InputStream inputStream,  OutputStream outputStream,
            CancellationToken cancellationToken) throws IOException 
    {
        final byte[] buffer = new byte[READ_CHUNK_SIZE];
        int n;
        while (CancellationToken.throwIfCancelled(cancellationToken) && (n = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
    }
    
    /**
     * Downloads and decodes a bitmap, samples it down toward the target size, optionally rotates
     * it by its EXIF orientation, and records a BitmapInfo for the result. For a limited request,
     * {width} and {height} in the URI are first replaced with the target size, and only if that
     * changed the URI are X-Max-Width and X-Max-Height read from the responses. Throws
     * ImageFormatNotSupportedException when the data does not decode.
     */
    public static Bitmap getBitmap(Context context, Uri uri, int targetWidth, int targetHeight, 
            boolean applyExifRotationIfPresent, HttpHeaderProvider headerProvider, 
            CancellationToken cancellationToken, URLConnectionConsumer urlConnectionAdjuster
        ) throws ImageFormatNotSupportedException, InterruptedException, ExecutionException, IOException 
    {
        final boolean unlimitedSizeRequest = isUnlimitedSizeRequest(targetWidth, targetHeight);
        final boolean templateReplaced;
        if (!unlimitedSizeRequest) {
            final Uri newUri = templateReplace(uri, targetWidth, targetHeight, false);
            // templateReplace returns the same Uri instance when no token matched, so this
            // identity check tells whether a replacement happened.
            if (newUri != uri) {
                uri = newUri;
                templateReplaced = true;
            } else {
                templateReplaced = false;
            }
        } else {
            templateReplaced = false;
        }
        final String uriString = uri.toString();
        
        final long[] contentLength = {-1};
        final int[] maxWidth = {0}; // will only be set if templateReplaced is true
        final int[] maxHeight = {0}; // will only be set if templateReplaced is true
        final long lastModifiedMillis;
        final Bitmap result;
        final int exifOrientation;
        final boolean areDimensionsInverted;
        int originalWidth;
        int originalHeight;
        int inSampleSize;
        boolean downSampled;
        // getHeaderFieldInt falls back to the current value, so a later response without the
        // header keeps the value from an earlier response in the redirect chain.
        final URLConnectionConsumer maxSizeHeaderReader = (conn, ignoredCancellationToken) -> {
            if (templateReplaced) {
                maxWidth[0] = conn.getHeaderFieldInt(MAX_WIDTH_RESPONSE_HEADER, maxWidth[0]);
                maxHeight[0] = conn.getHeaderFieldInt(MAX_HEIGHT_RESPONSE_HEADER, maxHeight[0]);
            }
        };
        URLConnection[] latestConnection = {null};
        // openConnection calls this for each new hop before that hop's request is sent. At that
        // point the previous connection is the redirect response, so its max-size headers are read
        // before it is replaced; the final connection is read after getInputStream returns.
        URLConnectionConsumer interceptingURLConnectionAdjuster = (conn, canceltok) -> {
            // read the max size headers of the response that is being redirected away from
            if (latestConnection[0] != null) {
                maxSizeHeaderReader.accept(latestConnection[0], canceltok);
            }
            latestConnection[0] = conn;
            if (urlConnectionAdjuster != null) {
                urlConnectionAdjuster.accept(conn, canceltok);
            }
        };
        try (InputStream inputStream = getInputStream(context, uri, headerProvider, cancellationToken, 
                interceptingURLConnectionAdjuster, contentLength)
        ) {
            // Asset URIs never open a connection, so latestConnection stays null, and lastModified
            // and both max sizes stay 0.
            URLConnection urlConnection = latestConnection[0];
            if (urlConnection != null) {
                maxSizeHeaderReader.accept(latestConnection[0], cancellationToken);
                lastModifiedMillis = urlConnection.getLastModified();
            } else {
                lastModifiedMillis = 0L;
            }
            // Bytes are buffered when sampling, which decodes the bounds and then the pixels from
            // the same data, or when EXIF must be read; otherwise the stream is decoded directly.
            if (!unlimitedSizeRequest || applyExifRotationIfPresent) {
                final byte[] imageData = readAsByteArray(uriString, inputStream, contentLength[0],
                        cancellationToken);
                inputStream.close();
                exifOrientation = applyExifRotationIfPresent ? getExifOrientation(uriString, imageData) : ExifInterface.ORIENTATION_UNDEFINED;
                // These four orientations store the image sideways, so the raw pixel width and
                // height are swapped relative to the displayed image.
                areDimensionsInverted = exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 
                        || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
                        || exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE 
                        || exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE;
                if (!unlimitedSizeRequest) {
                    // If actual dimensions are inverted, invert also the requested dimensions in order to 
                    // calculate comparable inSampleSize values
                    final int tmp = targetWidth;
                    // Example: a 400x300 target with ROTATE_90 is decoded against 300x400,
                    // matching the sideways raw pixels.
                    targetWidth = areDimensionsInverted ? targetHeight : targetWidth;
                    targetHeight = areDimensionsInverted ? tmp : targetHeight;
                    final BitmapInfo[] bitmapInfoOutput = {null};
                    result = decodeSampledBitmap(uriString, imageData, targetWidth, 
                            targetHeight, bitmapInfoOutput);
                    // decodeSampledBitmap always fills index 0 here, because the array has length
                    // 1.
                    final BitmapInfo bitmapInfo = bitmapInfoOutput[0];
                    originalWidth = bitmapInfo.originalWidth;
                    originalHeight = bitmapInfo.originalHeight;
                    inSampleSize = bitmapInfo.inSampleSize;
                    downSampled = bitmapInfo.downSampledDueToSizeLimit;
                } else {
                    // This code path only used when need to read EXIF data but the request is for the original size
                    result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (result != null) {
                        originalWidth = result.getWidth();
                        originalHeight = result.getHeight();
                        inSampleSize = 1;
                        downSampled = false;
                    } else {
                        originalWidth = originalHeight = inSampleSize = 0;
                        downSampled = false;
                    }
                }
            } else {
                exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
                areDimensionsInverted = false;
                // No EXIF handling and no target size: the bitmap is decoded straight from the
                // stream without buffering it.
                result = BitmapFactory.decodeStream(inputStream);
                if (result != null) {
                    originalWidth = result.getWidth();
                    originalHeight = result.getHeight();
                    inSampleSize = 1;
                    downSampled = false;
                } else {
                    originalWidth = originalHeight = inSampleSize = 0;
                    downSampled = false;
                }
            }
        }
        
        // A null result means BitmapFactory could not decode the data, whichever path produced it.
        if (result == null) {
            throw new ImageFormatNotSupportedException();
        } else if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED 
                && exifOrientation != ExifInterface.ORIENTATION_NORMAL
        ) {
            // A last cancellation check before the costly rotation. On success reorientBitmap
            // recycles the decoded bitmap and returns a new one; if it runs out of memory, the
            // unrotated bitmap comes back.
            CancellationToken.throwIfCancelled(cancellationToken);
            // re-orient as required
            final Bitmap newResult = reorientBitmap(uriString, exifOrientation, result);
            if (areDimensionsInverted) {
                // Swap orientation of original dimensions
                originalWidth = originalWidth + originalHeight;
                originalHeight = originalWidth - originalHeight;
                originalWidth = originalWidth - originalHeight;
            }
            // The info is keyed by the bitmap actually returned, so getBitmapInfo on it reports
            // the original size in the displayed orientation.
            setBitmapInfo(newResult, new BitmapInfo(originalWidth, originalHeight, inSampleSize, 
                    lastModifiedMillis, maxWidth[0], maxHeight[0], downSampled));
            return newResult;
        } else {
            setBitmapInfo(result, new BitmapInfo(originalWidth, originalHeight, inSampleSize, 
                    lastModifiedMillis, maxWidth[0], maxHeight[0], downSampled));
            return result;
        }
    }
    
    /**
     * True when either dimension is Integer.MAX_VALUE or when neither is positive; (0, 500) is
     * limited by height only, while (0, 0) and (-1, 0) are unlimited.
     */
    public static boolean isUnlimitedSizeRequest(int targetWidth, int targetHeight) {
        return targetWidth == Integer.MAX_VALUE || targetHeight == Integer.MAX_VALUE 
                || targetWidth <= 0 && targetHeight <= 0;
    }
    
    public static Uri templateReplace(Uri uri, int targetWidth, int targetHeight) {
        return templateReplace(uri, targetWidth, targetHeight, true);
    }
    
    private static Uri templateReplace(Uri uri, int targetWidth, int targetHeight, boolean checkForUnlimitedSizeRequest) {
        if (checkForUnlimitedSizeRequest && isUnlimitedSizeRequest(targetWidth, targetHeight)) {
            return uri;
        }
        
        Map<String,String> tokenValues = new HashMap<>(4);
        tokenValues.put("width", Integer.toString(targetWidth));
        tokenValues.put("height", Integer.toString(targetHeight));
        return templateReplace(uri, tokenValues);
    }
    
    /**
     * Replaces every {key} occurrence for each entry, in the map's iteration order, and returns
     * the original instance when nothing changed.
     */
    public static Uri templateReplace(Uri uri, Map<String,String> tokenValues) {
        final String uriString = uri.toString();
        String newUriString = uriString;
        
        for (Map.Entry<String,String> tokenEntry : tokenValues.entrySet()) {
            newUriString = newUriString.replace("{" + tokenEntry.getKey() + '}', tokenEntry.getValue());
        }
        
        return !Objects.equals(newUriString, uriString) ? Uri.parse(newUriString) : uri;
    }
    
    /**
     * Weak keys let an entry disappear once its bitmap is garbage-collected, so callers never
     * remove entries; the synchronized wrapper allows concurrent reads and writes.
     */
    private static final Map<Bitmap,BitmapInfo> bitmapInfoMap = Collections.synchronizedMap(new WeakHashMap<Bitmap, BitmapInfo>(0, 0.6f));
    
    /**
     * Null when the bitmap was neither produced by getBitmap nor given info through setBitmapInfo.
     */
    public static BitmapInfo getBitmapInfo(Bitmap bitmap) {
        return bitmapInfoMap.get(bitmap);
    }
    
    public static void setBitmapInfo(Bitmap bitmap, BitmapInfo bitmapInfo) {
        bitmapInfoMap.put(bitmap, bitmapInfo);
    }
    
    /**
     * Parses EXIF from the in-memory bytes; a parse failure is logged and yields
     * ORIENTATION_UNDEFINED, which leaves the bitmap unrotated.
     */
    private static int getExifOrientation(String uriString, byte[] imageData) {
        int orientation;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(imageData))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Failed to read exif orientation for %s", uriString));
            // The bitmap is then not reoriented.
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        
        return orientation;
    }
    
    /**
     * Decodes in two passes. A bounds-only decode gives the original size; the sample size is
     * chosen for the target and then raised for the bitmap memory limit; the final decode applies
     * it. bitmapInfoOutputArray receives the raw original size, the sample size, and whether the
     * limit forced extra sampling.
     */
    private static Bitmap decodeSampledBitmap(String uriString, byte[] imageData, int targetWidth, 
            int targetHeight, BitmapInfo[] bitmapInfoOutputArray
        ) 
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // First decode with this flag set to true just to get original dimensions
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        
        // Calculate inSampleSize - first pass only considering requested dimensions
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, targetWidth, 
                targetHeight);
        
        // Second pass - now consider maximum bitmap allocation size
        final int inSampleSizeBeforeBitmapLimitCheck = options.inSampleSize;
        options.inSampleSize = adjustInSampleSizeForBitmapLimit(options.outWidth, options.outHeight, 
                inSampleSizeBeforeBitmapLimitCheck);
        final boolean downSampledDueToSizeLimit = inSampleSizeBeforeBitmapLimitCheck 
                != options.inSampleSize;
        
        if (bitmapInfoOutputArray != null && bitmapInfoOutputArray.length > 0) {
            bitmapInfoOutputArray[0] = new BitmapInfo(options.outWidth, options.outHeight, options.inSampleSize, 
                    downSampledDueToSizeLimit);
        }
        
        if (options.inSampleSize > 1) {
            Log.d(LOG_TAG, String.format("Down-sampling bitmap from %s by factor of %s%s", 
                    uriString, options.inSampleSize, 
                    downSampledDueToSizeLimit ? " due to bitmap size limit" : ""));
        }
        
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
    }
    
    /**
     * Returns the largest power of two that keeps every specified dimension at or above its target
     * after halving; non-positive targets are ignored. Example: 4000x3000 toward 1000x1000 gives
     * half sizes 2000 and 1500; at 1 both halves are at least 1000, so it doubles to 2; at 2 the
     * halves give 1000 and 750, and 750 < 1000 stops the loop. The result 2 decodes at 2000x1500,
     * and 1 is returned when no specified dimension exceeds its target.
     */
    private static int calculateInSampleSize(int originalWidth, int originalHeight, int targetWidth, 
            int targetHeight
        ) 
    {
        int inSampleSize = 1;
        final boolean maxHeightSpecified = targetHeight > 0;
        final boolean maxWidthSpecified = targetWidth > 0;
        
        if ((maxHeightSpecified && originalHeight > targetHeight) || (maxWidthSpecified && originalWidth > targetWidth)) {
            final int halfHeight = originalHeight/2;
            final int halfWidth = originalWidth/2;
            
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((!maxHeightSpecified || (halfHeight/inSampleSize) >= targetHeight) 
                    && (!maxWidthSpecified || (halfWidth/inSampleSize) >= targetWidth))
            {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    /**
     * Keeps doubling while the sampled size at four bytes per pixel exceeds the limit. Example
     * with the 100 MB limit, 104857600 bytes: 8000x6000 at 1 needs 192000000, so it doubles; at 2
     * it is 4000x3000 needing 48000000, which fits.
     */
    private static int adjustInSampleSizeForBitmapLimit(int originalWidth, int originalHeight, 
            int inSampleSize
        ) 
    {
        while (bitmapDimensionsExceedMaximum(originalWidth/inSampleSize, originalHeight/inSampleSize)) {
            inSampleSize *= 2; // stay with powers of two
        }
        return inSampleSize;
    }
    
    /**
     * A non-positive maximum, as returned below API 29, means no limit applies.
     */
    private static boolean bitmapDimensionsExceedMaximum(int width, int height) {
        final int maxBytes = getRecordableMaxBitmapSize();
        final boolean result = maxBytes > 0 && (width*BYTES_PER_PIXEL*height) > maxBytes;
        if (result) {
            Log.d(LOG_TAG, String.format(
                    "Bitmap dimensions (%d x %d) exceed maximum bytes (%d)", width, height, maxBytes));
        }
        return result;
    }
    
    /**
     * Package-level override: any value other than Integer.MIN_VALUE replaces the lazily computed
     * limit, and Integer.MIN_VALUE makes the next use compute it again.
     */
    static void setRecordableMaxBitmapSize(int maxBitmapSize) {
        _recordableCanvasMaxBitmapSize = maxBitmapSize;
    }
    
    /**
     * Computes the limit on first use and keeps it in the field for every later call.
     */
    private static int getRecordableMaxBitmapSize() {
        if (_recordableCanvasMaxBitmapSize == Integer.MIN_VALUE) {
            _recordableCanvasMaxBitmapSize = _getRecordableMaxBitmapSize();
        }
        return _recordableCanvasMaxBitmapSize;
    }
    
    /**
     * Reads ro.hwui.max_texture_allocation_size by reflection on android.os.SystemProperties,
     * which is not public API; any reflection failure returns the 100 MB default.
     */
    private static int _getRecordableMaxBitmapSize() {
        // The system property is only read on API level 29 and above; otherwise no limit applies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
            final String MAX_TEXTURE_ALLOCATION_SIZE_PROPERTY_NAME = "ro.hwui.max_texture_allocation_size";
            // 100 MB
            final int MAX_TEXTURE_ALLOCATION_SIZE_DEFAULT_VALUE = 100*1024*1024;
            
            final int maxTextureAllocationSize;
            try {
                final Class<?> systemPropertiesClass = Class.forName(SYSTEM_PROPERTIES_CLASS_NAME);
                final Method getIntMethod = systemPropertiesClass.getMethod("getInt", String.class, int.class);
                maxTextureAllocationSize = (Integer) getIntMethod.invoke(null, 
                        MAX_TEXTURE_ALLOCATION_SIZE_PROPERTY_NAME, 
                        MAX_TEXTURE_ALLOCATION_SIZE_DEFAULT_VALUE
                );
            } catch (Throwable t) {
                Log.d(LOG_TAG, "Failed to invoke " + SYSTEM_PROPERTIES_CLASS_NAME + ".getInt()", t);
                return MAX_TEXTURE_ALLOCATION_SIZE_DEFAULT_VALUE;
            }
            
            // never go below the 100 MB default
            return Math.max(maxTextureAllocationSize, MAX_TEXTURE_ALLOCATION_SIZE_DEFAULT_VALUE);
        } else {
            return -1;
        }
    }
    
    /**
     * Builds a matrix for the EXIF orientation and creates a filtered, transformed copy. Flip
     * vertical is a 180-degree turn followed by a horizontal mirror; transpose and transverse are
     * quarter turns followed by a horizontal mirror. Undefined, normal and unknown values return
     * the original.
     */
    private static Bitmap reorientBitmap(String uriString, int exifOrientation, Bitmap original) {
        if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED || exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
            return original;
        }
        
        Log.d(LOG_TAG, "Reorienting bitmap " + uriString + " ...");
        final Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return original;
        }
        final Bitmap transformedBitmap;
        try {
            transformedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), 
                    original.getHeight(), matrix, true);
            // Recycled only after the copy succeeded, so the OutOfMemoryError path below can still
            // return the original.
            original.recycle();
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "Exception while doing EXIF Bitmap rotation operation for " + uriString, e);
            return original;
        }
        
        Log.d(LOG_TAG, "Bitmap reoriented " + uriString);
        return transformedBitmap;
    }    
    
    /**
     * Adapts a Callable for supplyAsync: runtime exceptions and errors pass through, and checked
     * exceptions are wrapped in CompletionException, so the future completes exceptionally with
     * the original as its cause.
     */
    public static <T> Supplier<T> asSupplier(Callable<T> callable) {
        return () -> {
            try {
                return callable.call();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new CompletionException(e);
            }
        };
    }
    
    /**
     * Same wrapping rule as asSupplier, for rethrowing inside completion callbacks; it never
     * returns normally.
     */
    public static void rethrowFromContinuation(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            throw new CompletionException(t);
        }
    }
    
    /**
     * Runs a HEAD request on asyncIoExecutor and completes with the connection after a 2xx
     * response, or exceptionally with HttpResponseException otherwise. URIs that are not http or
     * https complete at once with null.
     */
    public static DPCompletableFuture<HttpURLConnection> doHeadRequest(Uri uri, Executor asyncIoExecutor,
            HttpHeaderProvider headerProvider, URLConnectionConsumer urlConnectionAdjuster
        ) 
    {
        // only know how to make HEAD requests for http or https URIs
        if (!isHttpOrHttpsUri(uri)) {
            return DPCompletableFuture.completedFuture(null);
        }
        
        // openConnection applies this to every hop, so redirected requests are also sent as HEAD.
        final URLConnectionConsumer interceptingUrlConnectionAdjuster = (conn, canceltok) -> {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).setRequestMethod("HEAD");
            }
            if (urlConnectionAdjuster != null) {
                urlConnectionAdjuster.accept(conn, canceltok);
            }
        };
        
        // A fresh token per request; openConnection checks it on every hop, and it is also handed
        // to whenCompleteCancel on the returned future.
        final CancellationToken innerCancellationToken = CancellationToken.newToken();
        return DPCompletableFuture.supplyAsync(asSupplier(() -> {
                return throwOnNonSuccessResponse((HttpURLConnection) 
                        openConnection(uri.toString(), headerProvider, innerCancellationToken, 
                                interceptingUrlConnectionAdjuster)
                );
        }), asyncIoExecutor).whenCompleteCancel(innerCancellationToken);
    }
    
    /**
     * Parses the string first; null gives false.
     */
    public static boolean isHttpOrHttpsUri(String uri) {
        return uri != null && isHttpOrHttpsUri(Uri.parse(uri));
    }
    
    public static boolean isHttpOrHttpsUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        // The switch compares case-sensitively against lowercase http and https.
        switch(scheme) {
            case "http":
            case "https": return true;
            default: return false;
        }
    }
    
    /**
     * Threads are named prefix-1, prefix-2 and so on, numbered per factory; every other thread
     * setting comes from Executors.defaultThreadFactory.
     */
    public static ThreadFactory getNamedThreadFactory(String prefix) {
        return new NamedThreadFactory(prefix);
    }
    
    private static final class NamedThreadFactory implements ThreadFactory {
        final private String prefix;
        final private ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
        final private AtomicInteger threadNumber = new AtomicInteger();
        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }
        public Thread newThread(Runnable r) {
            final Thread result = defaultThreadFactory.newThread(r);
            result.setName(prefix + '-' + threadNumber.incrementAndGet());
            return result;
        }
    }
    
    /**
     * Registers one connectivity receiver per process, and later calls do nothing. The application
     * context is registered so the receiver does not depend on the lifetime of the passed
     * component. The manager's constructor evaluates connectivity at once and notifies the
     * listeners already added.
     */
    public static void enableOfflineModeManagement(Context context) {
        synchronized(offlineModeManagerLock) {
            if (offlineModeManager == null) {
                context = context.getApplicationContext();
                OfflineModeManager offlineModeManager = new OfflineModeManager(context);
                context.registerReceiver(offlineModeManager, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
                DPUtilities.offlineModeManager = offlineModeManager;
            }
        }
    }
    
    /**
     * While offline management is active, the listener first receives the current online state
     * immediately and is then added for future changes. Without management it is still added, but
     * it only hears changes after enableOfflineModeManagement runs.
     */
    public static void addNetworkOnlineListener(Consumer<Boolean> listener) {
        final OfflineModeManager offlineModeManager = DPUtilities.offlineModeManager;
        if (offlineModeManager != null) {
            listener.accept(!DPUtilities.offlineMode.get());
        } else {
            Log.w(LOG_TAG, "addNetworkOnlineListener() called prior to calling " 
                    + "enableOfflineModeManagement");
        }
        networkOnlineListeners.add(listener);
    }
    
    public static void removeNetworkOnlineListener(Consumer<Boolean> listener) {
        networkOnlineListeners.remove(listener);
    }
    
    /**
     * Sets Cache-Control to max-age=0, replacing any earlier value such as the offline max-stale,
     * so a cached copy is not accepted without revalidation.
     */
    public static void setForceRefresh(URLConnection connection) {
        connection.setRequestProperty("Cache-Control", "max-age=0");
    }
    
    /**
     * Keeps offlineMode in step with connectivity broadcasts and notifies networkOnlineListeners,
     * passing true for online.
     */
    private static final class OfflineModeManager extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;
        
        OfflineModeManager(Context context) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            updateOfflineMode(true);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored.
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            updateOfflineMode(false);
        }
        
        /**
         * compareAndSet(available, !available) succeeds only when the flag currently disagrees
         * with connectivity, for example offline true while a network is connected, and then flips
         * it. Listeners therefore hear only real transitions, plus one notification on the first
         * call. A network that is still connecting counts as available.
         */
        private void updateOfflineMode(boolean firstCall) {
            final NetworkInfo networkInfo = 
                    connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            final boolean networkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (offlineMode.compareAndSet(networkAvailable, !networkAvailable) || firstCall) {
                Log.d(LOG_TAG, "updateOfflineMode: offlineMode is now " + offlineMode);
                for (Consumer<Boolean> listener : networkOnlineListeners) {
                    listener.accept(networkAvailable);
                }
            }
        }
    }
    
    /**
     * Mirrors a source LiveData but forwards a value only when it differs by equals from the
     * current one, so observers skip repeated equal values. setValue must run on the main thread,
     * so this must be built and fed there, and the forever observer keeps it referenced by the
     * source.
     */
    private static final class CoallescedLiveData<T> extends MutableLiveData<T> {
        CoallescedLiveData(LiveData<T> liveData) {
            setValue(liveData.getValue());
            liveData.observeForever(newvalue -> {
                if (!Objects.equals(newvalue, getValue())) {
                    setValue(newvalue);
                }
            });
        }
    }
    
    /**
     * Color 0 makes it fully transparent, while the given intrinsic size means a view measuring it
     * takes that size even though nothing is drawn.
     */
    private static final class TransparentPlaceholderDrawable extends ColorDrawable {
        private final int width, height;
        TransparentPlaceholderDrawable(int width, int height) {
            super(0);
            this.width = width;
            this.height = height;
        }
        
        @Override
        public int getIntrinsicWidth() {
            return width;
        }
        
        @Override
        public int getIntrinsicHeight() {
            return height;
        }
    }
    
    public static Drawable newTransparentPlaceholderDrawable(int width, int height) {
        return new TransparentPlaceholderDrawable(width, height);
    }
    
    /**
     * Reads a boolean resource, so the answer depends on which resource qualifiers match the
     * current configuration.
     */
    public static boolean isUsingTabletUI(Context context) {
        return context.getResources().getBoolean(R.bool.dp_use_tablet_ui);
    }
    
    /**
     * A new instance on each call because SimpleDateFormat is not thread-safe; times are formatted
     * in GMT with milliseconds and a literal Z.
     */
    public static SimpleDateFormat getISO8601DateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }
    
    /**
     * The first call starts the cleanup once per process through double-checked locking; each
     * caller receives copy() of the shared future rather than the shared instance.
     */
    public static DPCompletableFuture<File> getTempDir(Context context) {
        if (cleanTempDirFuture == null) {
            synchronized (cleanTempDirFutureLock) {
                if (cleanTempDirFuture == null) {
                    cleanTempDirFuture = ensureCleanTempDirectory(context);
                }
            }
        }
        return cleanTempDirFuture.copy();
    }
    
    /**
     * Runs on a private pool with core size 0, no upper bound and a SynchronousQueue, so each task
     * gets its own thread and idle threads end at once. The task makes sure cacheDir/dpTemp is a
     * directory, hands its existing children to a separate deletion task, and then creates a
     * uniquely named empty subdirectory that the future completes with.
     */
    private static DPCompletableFuture<File> ensureCleanTempDirectory(Context context) {
        final File cacheDir = context.getApplicationContext().getCacheDir();
        final ThreadPoolExecutor deleter = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 0L, 
                TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
                getNamedThreadFactory("DP-temp-dir-worker"));
        
        return DPCompletableFuture.supplyAsync(asSupplier(() -> {
            final File topLevelTempDir = new File(cacheDir, TOP_LEVEL_TEMP_DIR_NAME);
            if (topLevelTempDir.exists()) {
                if (topLevelTempDir.isDirectory()) {
                    // clean up top-level temp directory
                    final File[] existingChildFiles = topLevelTempDir.listFiles();
                    // The child list is captured before the new directory is created, so the
                    // background deletion never removes it.
                    deleter.execute(() -> deleteFiles(existingChildFiles)); // asynchronously delete child files
                } else if (!topLevelTempDir.delete()) {
                    // a plain file is in the way of the top-level temp dir
                    throw new IOException("Could not delete file " + topLevelTempDir 
                        + " to replace it with a directory of the same name");
                } else if (!topLevelTempDir.mkdir() && !topLevelTempDir.exists()) {
                    // recreate the top-level temp dir
                    throw new IOException("Failed to create directory " + topLevelTempDir);
                }
            } else if (!topLevelTempDir.mkdirs() && !topLevelTempDir.exists()) {
                // create the top-level temp dir for the first time
                throw new IOException("Failed to create directory " + topLevelTempDir);
            }
            
            // Now that the top level temp dir exists, create a new clean temp directory within it
            final File newCleanTempDir = File.createTempFile("tmpDir", "", topLevelTempDir);
            // createTempFile above is used only to reserve a name that no other entry in dpTemp
            // has.
            if (!newCleanTempDir.delete()) {
                // the temp file must be replaced by a directory of the same name
                throw new IOException("Could not delete file " + newCleanTempDir 
                        + " to replace it with a directory of the same name");
            } else if (!newCleanTempDir.mkdirs() && !newCleanTempDir.exists()) {
                // create the new clean temp dir
                throw new IOException("Failed to create directory " + newCleanTempDir);
            }
            
            return newCleanTempDir;
        }), deleter);
    }
    
    /**
     * Core size 0 with an unbounded queue: tasks run one at a time, in submission order, on at
     * most one thread, which exits as soon as the queue is empty.
     */
    public static ThreadPoolExecutor newSingleThreadExecutor(String threadNamePrefix) {
        return new ThreadPoolExecutor(0, 1, 0L, TimeUnit.SECONDS, 
                new LinkedBlockingQueue<>(), getNamedThreadFactory(threadNamePrefix));
    }
    
    /**
     * Null arrays, as listFiles returns for non-directories or on I/O errors, are ignored.
     */
    public static void deleteFiles(File[] files) {
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }
    
    public static void deleteFiles(Collection<File> files) {
        for (File file : files) {
            deleteFile(file);
        }
    }
    
    /**
     * Deletes depth-first, children before their directory. A failure is logged only if the file
     * still exists, so a file removed concurrently counts as deleted.
     */
    public static void deleteFile(File file) {
        final boolean directory = file.isDirectory();
        if (directory) {
            DPUtilities.deleteFiles(file.listFiles());    // clean-up any child files before deleting the directory
        }
        final String fileType = directory ? "directory" : "file";
        if (file.delete()) {
            Log.v(LOG_TAG, String.format("Deleted %s: %s", fileType, file));
        } else if (file.exists()) {
            Log.e(LOG_TAG, String.format("Failed to delete %s: %s", fileType, file));
        }
    }
    
    /**
     * Shows progressView until the future completes, then hides it on the UI thread. The future is
     * stored as a view tag, so only the latest future shown on that view hides it, and an earlier
     * one completing later leaves it visible. A future that is already done leaves the view
     * untouched.
     */
    public static void showProgressView(Activity parentActivity, View progressView, CompletableFuture<?> future) {
        if (future.isDone()) {
            return;
        }
        progressView.setTag(R.id.dp_progress_view_future, future);
        progressView.setVisibility(View.VISIBLE);
        BiConsumer<Object,Throwable> hideProgressView = (r,t) -> {
            if (future == progressView.getTag(R.id.dp_progress_view_future)) {
                progressView.setTag(R.id.dp_progress_view_future, null);
                progressView.setVisibility(View.GONE);
            }
        };
        future.whenCompleteAsync(hideProgressView, parentActivity::runOnUiThread);
    }
    
    public static int enterImmersiveMode(Activity activity) {
        return DPUtilities.enterImmersiveMode(activity.getWindow().getDecorView());
    }
    
    /**
     * Sticky immersive mode that hides both bars and lays the content out behind them.
     */
    private static final int IMMERSIVE_FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    
    public static int enterImmersiveMode(View decorView) {
        return setSystemUiVisibility(decorView, IMMERSIVE_FULLSCREEN_FLAGS);
    }
    
    public static int setSystemUiVisibility(Activity activity, int flags) {
        return setSystemUiVisibility(activity.getWindow().getDecorView(), flags);
    }
    
    /**
     * Applies the flags, installs a listener that reapplies them whenever the system changes the
     * visibility, and returns the previous flags so a caller can restore them. The listener
     * replaces any earlier one set on the view.
     */
    public static int setSystemUiVisibility(View decorView, int flags) {
        int previousFlags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(flags);
        // re-apply the flags whenever the system UI visibility changes
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            decorView.setSystemUiVisibility(flags);
        });
        return previousFlags;
    }
    
    public static int getSystemUiVisibility(Activity activity) {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }
    
    /**
     * Loads className and calls its no-argument constructor. Returns null for a null name, for a
     * class not assignable to clazz, or on any failure, which is logged.
     */
    public static <T> T instantiate(Class<T> clazz, String className) {
        if (className == null) {
            return null;
        }
        try {
            Class<?> tClass = Class.forName(className);
            if (!clazz.isAssignableFrom(tClass)) {
                Log.e(LOG_TAG, className + " does not implement " + clazz.getName());
                return null;
            }
            return clazz.cast(tClass.newInstance());
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to instantiate " + className, t);
            return null;
        }
    }
    
    /**
     * First entry of the configuration's locale list, or the JVM default when context is null or
     * the list is empty; LocaleList requires API 24.
     */
    public static Locale getLocale(Context context) {
        LocaleList appLocales = context == null ? LocaleList.getEmptyLocaleList()
                : context.getResources().getConfiguration().getLocales();
        if (appLocales.isEmpty()) {
            return Locale.getDefault();
        } else {
            return appLocales.get(0);
        }
    }
    
    /**
     * Upper-cases only the first character, so 'hello world' gives 'Hello world'; null, empty or
     * already upper-case input is returned as is.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        char firstChar = s.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return s;
        }
        return Character.toUpperCase(firstChar) + s.substring(1);
    }
    
    /**
     * Builds a query string joined by &. Arrays, Iterables and JSONArrays repeat the key once per
     * element, and other values go through String.valueOf, so null becomes 'null'. Example: {a:
     * [1, 2], b: 'x y'} gives a=1&a=2&b=x+y, following the map's iteration order; an empty
     * collection adds nothing for its key.
     */
    public static String urlEncode(Map<String,?> keysAndValues) {
        if (keysAndValues == null || keysAndValues.isEmpty()) {
            return "";
        }
        
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String,?> entry : keysAndValues.entrySet()) {
            final String encodedKey = urlEncode(String.valueOf(entry.getKey()));
            
            final Object value = entry.getValue();
            if (value != null && value.getClass().isArray()) {
                final int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(encodedKey).append('=').append(urlEncode(String.valueOf(Array.get(value, i))));
                }
            } else if (value instanceof Iterable) {
                for (Object arrayElement : (Iterable<?>) value) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(encodedKey).append('=').append(urlEncode(String.valueOf(arrayElement)));
                }
            } else if (value instanceof JSONArray) {
                final JSONArray jsonArray = (JSONArray) value;
                final int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(encodedKey).append('=').append(urlEncode(String.valueOf(jsonArray.opt(i))));
                }
            } else {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(encodedKey).append('=').append(urlEncode(String.valueOf(value)));
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Form-style encoding: a space becomes + and reserved characters become percent-encoded UTF-8
     * bytes.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is mandatory, so this should never happen
            Log.e(LOG_TAG, "URLEncoder failed to find UTF-8 encoding; Java and Android both require this support", e);
            return s;
        }
    }
    
    /**
     * Wraps only once; an instance that is already coalesced is returned unchanged.
     */
    public static <T> LiveData<T> getCoallescedLiveData(LiveData<T> liveData) {
        if (!(liveData instanceof CoallescedLiveData)) {
            liveData = new CoallescedLiveData<>(liveData);
        }
        return liveData;
    }
    
    public static <T> T identityFunction(T value) {
        return value;
    }
    
    /**
     * Forwards to UnityPlayer.UnitySendMessage, which invokes the named method on the named game
     * object with the string argument.
     */
    public static void sendMessage(String gameObjectName, String functionName, String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, functionName, message);
    }
    
    public static String getDPUCVersionName() {
        return "1.0.5-ci-build-012";
    }
    
    /**
     * Metadata that getBitmap attaches to each bitmap it returns: the size before sampling, the
     * sample factor, the server's last-modified time and max sizes, and an aspect ratio used to
     * work out effective request sizes.
     */
    public static final class BitmapInfo {
        public BitmapInfo(int originalWidth, int originalHeight) {
            this(originalWidth, originalHeight, 1);
        }
        
        public BitmapInfo(int originalWidth, int originalHeight, int inSampleSize) {
            this(originalWidth, originalHeight, inSampleSize, 0L);
        }
        
        public BitmapInfo(int originalWidth, int originalHeight, int inSampleSize, boolean downSampledDueToSizeLimit) {
            this(originalWidth, originalHeight, inSampleSize, 0L, 0, 0, downSampledDueToSizeLimit);
        }
        
        public BitmapInfo(int originalWidth, int originalHeight, int inSampleSize, long lastModifiedMillis) {
            this(originalWidth, originalHeight, inSampleSize, lastModifiedMillis, 0, 0);
        }
        
        public BitmapInfo(int originalWidth, int originalHeight, int inSampleSize, long lastModifiedMillis, int maxWidth, int maxHeight) {
            this(originalWidth, originalHeight, inSampleSize, lastModifiedMillis, maxWidth, maxHeight, false);
        }
        
        /**
         * If exactly one max dimension is positive, the other follows the original aspect ratio:
         * an original of 4000x3000 with maxHeight 600 gives maxWidth 600*4000/3000 = 800.
         * aspectRatio uses the max sizes when maxWidth is positive, and the original sizes
         * otherwise.
         */
        public BitmapInfo(int originalWidth, int originalHeight, int inSampleSize, long lastModifiedMillis, int maxWidth, int maxHeight, boolean downSampledDueToSizeLimit) {
            this.originalWidth = originalWidth;
            this.originalHeight = originalHeight;
            this.inSampleSize = inSampleSize;
            this.lastModified = lastModifiedMillis;
            // If only one max dimension is given, derive the other from the original aspect ratio
            final boolean maxWidthSpecified = maxWidth > 0;
            final boolean maxHeightSpecified = maxHeight > 0;
            if (!maxWidthSpecified && maxHeightSpecified) {
                maxWidth = (int) (maxHeight*((float)originalWidth)/originalHeight);
            } else if (!maxHeightSpecified && maxWidthSpecified) {
                maxHeight = (int) (maxWidth*((float)originalHeight)/originalWidth);
            }
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.aspectRatio = maxWidth > 0 ? ((float)maxWidth)/maxHeight : ((float)originalWidth)/originalHeight;
            this.downSampledDueToSizeLimit = downSampledDueToSizeLimit;
        }
        
        public final int originalWidth;
        public final int originalHeight;
        public final int inSampleSize;
        public final long lastModified;
        public final int maxWidth;
        public final int maxHeight;
        public final float aspectRatio;
        public final boolean downSampledDueToSizeLimit;
        
        /**
         * Converts a request into the width needed to cover both dimensions at this aspect ratio.
         * Example: with aspectRatio 4000/3000, a 300x400 request gives max(300, 533) = 533. An
         * unlimited request gives Integer.MAX_VALUE, and a non-positive height returns the width
         * as given.
         */
        public int getEffectiveRequestedWidth(int requestedWidth, int requestedHeight) {
            if (isUnlimitedSizeRequest(requestedWidth, requestedHeight)) {
                return Integer.MAX_VALUE;
            } else if (requestedHeight <= 0) {
                return requestedWidth;
            } else {
                return Math.max(requestedWidth, (int)(requestedHeight*aspectRatio));
            }
        }
    }
    
    private static final int BYTES_PER_PIXEL = 4; // rgba
    
    /**
     * Exposes ByteArrayOutputStream's protected buf and count, so content of known length can be
     * read straight into the internal array.
     */
    private static final class ExtendedByteArrayOutputStream extends ByteArrayOutputStream {
        ExtendedByteArrayOutputStream(int size) {
            super(size);
        }
        
        /**
         * Returns the internal array when every slot holds data, and a trimmed copy otherwise.
         */
        byte[] getByteArrayAvoidingUnnecessaryCopy() {
            return buf.length == count ? buf : toByteArray();
        }
        
        /**
         * Reads until the buffer is full or EOF and never grows it; throwIfCancelled runs before
         * each read.
         */
        void readDirectlyIntoExistingBuffer(InputStream inputStream, CancellationToken cancellationToken) throws IOException {
            int maxRead;
            int numRead;
            while (CancellationToken.throwIfCancelled(cancellationToken) && (maxRead = buf.length - count) > 0 && (numRead = inputStream.read(buf, count, maxRead)) != -1) {
                count += numRead;
            }
        }
    }
}
