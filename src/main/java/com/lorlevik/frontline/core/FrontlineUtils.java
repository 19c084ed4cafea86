package com.lorlevik.frontline.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.service.HeaderProvider;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.frontline.ui.core.FrontlineAlertDialog;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpHeaderProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/*
 * Utility class with assorted helpers, including a method for showing error
 * messages to the user in a consistent way across the app.
 */
public class FrontlineUtils {

    private static final FrontlineLogger log = new FrontlineLogger(FrontlineUtils.class);

    private static final int MAX_EXECUTOR_THREADS = 4;

    private static final ThreadPoolExecutor executor;

    static {
        // Core and maximum size are both four, so at most four tasks run at once. The queue is
        // unbounded, so extra tasks wait rather than being rejected or starting more threads.
        executor = new ThreadPoolExecutor(
                MAX_EXECUTOR_THREADS,
                MAX_EXECUTOR_THREADS,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                DPUtilities.getNamedThreadFactory("uiThread")
        );
        // Core threads also end after one second idle, so the pool shrinks to no threads when
        // unused and starts them again on demand.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Utility method to form a localized plain string from a resource id.
     *
     * @param context
     *     The context to use to find the resources.
     * @param id
     *     The resource id of the string to find.
     *
     * @return The resulting string.
     */
    public static String getString(Context context, int id) {
        // A call with no format arguments binds to this overload rather than the varargs one, so
        // it gets no fallback to US resources.
        return context.getResources().getString(id);
    }

    /**
     * Utility method to form a localized formatted string from a resource id.
     * The resource string is expected to contain positional parameter
     * references; the positional parameters are filled with the optional
     * supplied arguments.
     *
     * @param context
     *     The context to use to find the resources.
     * @param id
     *     The resource id of the string to find.
     * @param args
     *     The optional arguments needed to satisfy the positional parameters in
     *     the formatting String.
     *
     * @return The resulting string.
     */
    public static String getString(Context context, int id, Object... args) {
        return doResourcesOperationWithRetry(context, resources -> resources.getString(id, args));
    }

    public static String getQuantityString(Context context, int id, int quantity, Object... formatArgs) throws Resources.NotFoundException {
        return doResourcesOperationWithRetry(context, resources -> resources.getQuantityString(id, quantity, formatArgs));
    }

    /**
     * Works on a copy of the configuration so the caller's context keeps its own locale; only the
     * returned Resources use desiredLocale.
     */
    private static Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * On any exception the failure is logged and the lookup is retried once with US resources. If
     * the device language is already English, the original exception is rethrown instead. An
     * exception from the retry propagates to the caller.
     */
    private static String doResourcesOperationWithRetry(Context context, Function<Resources, String> executeFunction) {
        try {
            return executeFunction.apply(context.getResources());
        } catch (final Exception e) {
            final Locale locale = DPUtilities.getLocale(context);
            final String msg = String.format("Unable to construct String for Locale: %s", locale);
            log.log(Log.ERROR, msg, e);
            // Only the language is compared, so a locale such as en_GB also counts as English and
            // gets no retry.
            if (Locale.US.getLanguage().equals(locale.getLanguage())) {
                throw e;
            }
            return executeFunction.apply(getLocalizedResources(context, Locale.US));
        }
    }

    /**
     * Utility method to give a consistent look and feel to the error messages
     * presented to the user when erroneous conditions are detected in the app.
     * The message and title are taken from string resources. Can optionally
     * specify a listener to be called when the modal dialog is dismissed.
     *
     * @param activity
     *     The activity that is to be the parent for the error dialog.
     * @param titleResourceId
     *     The resource id of the string to use for the title. If null, no title
     *     is shown.
     * @param messageResourceId
     *     The resource id of the string to use for the message.
     * @param dismissListener
     *     An optional listener to be called when the error dialog is dismissed.
     */
    public static void showError(final Activity activity, final Integer titleResourceId, final int messageResourceId, final Runnable dismissListener) {
        // Nothing is shown when activity is null, or when it is destroyed before the UI thread
        // runs this. A titleResourceId of -1 selects the generic error title, and a
        // messageResourceId of -1 selects the generic unknown-error text.
        runOnUiThreadIfNotDestroyed(activity, () -> {
            FrontlineAlertDialog dialog = new FrontlineAlertDialog();
            if (titleResourceId != null) {
                int id = (titleResourceId == -1) ? R.string.error : titleResourceId;
                dialog.setTitle(FrontlineUtils.getString(activity, id));
            }
            int id = (messageResourceId == -1) ? R.string.unknown_error_message : messageResourceId;
            dialog.setMessage(FrontlineUtils.getString(activity, id));
            dialog.setOnDismissListener(dismissListener);
            // The cast requires activity to be an AppCompatActivity; any other Activity throws
            // ClassCastException here, on the UI thread.
            dialog.show((AppCompatActivity) activity);
        });
    }

    /**
     * Same as {@link #showError}, with a null dismiss listener.
     */
    public static void showError(final Activity activity, final Integer titleResourceId, final int messageResourceId) {
        showError(activity, titleResourceId, messageResourceId, null);
    }

    /**
     * Only Wi-Fi and cellular transports count, so an active network with another transport, such
     * as Ethernet, reports false. No active network or no capabilities also gives false.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null) {
            return false;
        }
        boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        return hasWifi || hasCellular;
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(FrontlineApplication.getContext());
    }

    /**
     * Utility method to determine what kind of device the application is running on.
     *
     * @return true - tablet, false - smartphone.
     */
    public static boolean isTabletDevice(Resources resources) {
        return resources.getBoolean(R.bool.isTablet);
    }

    /**
     * Utility method to determine if application is running on a RealWear head mounted tablet device.
     *
     * @return true - RealWear device, false - not a RealWear device.
     */
    public static boolean isOnRealWearDevice() {
        return "RealWear inc.".equals(Build.MANUFACTURER);
    }

    /**
     * Utility method to determine if application is running on a Vuzix head mounted smartphone device.
     *
     * @return true - Vuzix device, false - not a Vuzix device.
     */
    public static boolean isOnVuzixDevice() {
        return "vuzix".equals(Build.MANUFACTURER);
    }

    /**
     * Utility method to determine if application is running on a head mounted tablet device.
     *
     * @return true - RealWear, Vuzix device, false - not a RealWear, Vuzix device.
     */
    public static boolean isOnHeadMountedTabletDevice() {
        return isOnRealWearDevice() || isOnVuzixDevice();
    }

    /**
     * This never requests the permission; it only reports on it. The callback gets true only when
     * the permission is already granted. When a rationale should be shown, it gets false after the
     * user taps OK on a non-cancelable dialog, on the UI thread. Otherwise it gets false at once,
     * on the calling thread.
     */
    public static void checkIfStorageWritePermissionIsAvailable(final FrontlineActivity activity,
                                                                final Consumer<Boolean> storageWritePermission) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                activity.runOnUiThread(() -> {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                            .setTitle(FrontlineUtils.getString(activity, R.string.write_storage_permission_title))
                            .setMessage(FrontlineUtils.getString(activity, R.string.write_storage_permission_message))
                            .setPositiveButton(FrontlineUtils.getString(activity, R.string.ok),
                                    (dialog, which) -> storageWritePermission.accept(false))
                            .setCancelable(false)
                            .create();
                    FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
                    alertDialog.show();
                });
            } else {
                storageWritePermission.accept(false);
            }
        } else {
            storageWritePermission.accept(true);
        }
    }

    public static void navigateToSettings(Activity activity, String action) {
        activity.startActivity(new Intent(
                action,
                Uri.parse("package:" + activity.getPackageName())
        ));
    }

    public static Activity getActivityFromContext(Context context) {
        // The activity that the context is or wraps; other contexts give the current activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return FrontlineApplication.getCurrentActivity();
    }

    /**
     * Falls back to the localized unknown string when the package lookup fails. If versionName is
     * null, the result is null.
     */
    public static String getVersion() {
        Context context = FrontlineApplication.getContext();
        String packageName = context.getPackageName();
        String version = getString(context, R.string.unknown);

        // Obtain package information for my application.
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(packageName, 0);
            if (pkgInfo != null) {
                version = pkgInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.log(Log.ERROR, "Package not found: " + packageName);
        }
        return version;
    }

    /**
     * Never throws: if resolving fails, the error is logged and the original file is returned
     * unchanged.
     */
    public static File getCanonicalFile(File file) {
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            log.log(Log.ERROR, "getCanonicalFile() failed for " + file, e);
        }
        return file;
    }

    public static InputStream getInputStream(URLConnection urlConn) throws IOException {
        return wrapInputStreamAsNeeded(urlConn, urlConn.getInputStream());
    }

    /**
     * The encoding check ignores case. GZIPInputStream reads the gzip header in its constructor,
     * so a malformed body fails here with an IOException rather than on the first read.
     */
    private static InputStream wrapInputStreamAsNeeded(URLConnection urlConn, InputStream inputStream) throws IOException {
        if ("gzip".equalsIgnoreCase(urlConn.getContentEncoding())) {
            log.log(Log.VERBOSE, "Response is gzipped; applying decompression on url: %s", urlConn.getURL());
            return new GZIPInputStream(inputStream, 8 * 1024);
        }
        return inputStream;
    }

    /**
     * True for an InterruptedIOException that stands for a real interruption rather than a
     * timeout. Only the top stack frame and the message are used to recognise okio timeouts.
     */
    public static boolean isNonTimeoutInterruptedIOException(Throwable t) {
        if (!(t instanceof InterruptedIOException)) {
            // not an InterruptedIOException
            return false;
        }
        // SocketTimeoutException extends InterruptedIOException, so this test must stay after the
        // instanceof check above and before the stack trace checks.
        if (t instanceof SocketTimeoutException) {
            // the socket timeout case
            return false;
        }
        StackTraceElement[] stackTraceElements = t.getStackTrace();
        // Without frames the origin cannot be checked, so the exception is treated as a real
        // interruption.
        if (stackTraceElements.length < 1) {
            // no stack trace
            return true;
        }
        StackTraceElement mostRecentStackTraceElement = stackTraceElements[0];
        if (mostRecentStackTraceElement == null) {
            // this should never happen
            return true;
        }
        String className = mostRecentStackTraceElement.getClassName();
        if (className == null || !className.startsWith("com.android.okhttp.okio.")) {
            // not an okio InterruptedIOException
            return true;
        }
        String message = t.getMessage();

        // From okio frames, only these two exact messages count as timeouts; any other message
        // counts as an interruption.
        if (Objects.equals(message, "timeout") || Objects.equals(message, "deadline reached")) {
            // the okio timeout case
            return false;
        }

        return true;
    }

    /**
     * The recommended approach to handling an InterruptedException, correct in the general case but
     * may not be suitable in some situations.
     *
     * To quote Brian Goetz Java Concurrency in Practice, "Only code that implements a thread's
     * interruption policy may swallow an interruption request. General-purpose task and library
     * code should never swallow interruption requests."
     *
     * Restore the interrupted status so that code which isn't aware of the InterruptedException
     * can know that there is interruption in the process and respond appropriately.
     *
     * If t is the InterruptedException thrown by a blocking method, it is very likely that there
     * are resources allocated that must be released or similar work that must be completed before
     * rethrowing the exception to let the thread die.
     *
     * If any component of FrontLine code needs to swallow an InterruptedException, interruptThreadIfAppropriate(t)
     * should still be called, but the interrupted status restoration should be immediately cleared
     * before handling the InterruptedException. This option is for specific circumstances where
     * this must be the case and should only be used if there is careful consideration of whether
     * this is the best approach.
     *
     * @param t
     *     Any Throwable.
     */
    public static void interruptThreadIfAppropriate(Throwable t){
        if (t instanceof InterruptedException || isNonTimeoutInterruptedIOException(t)) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Utility method that gets a tethered ThreadPoolExecutor instance that can be used to run
     * units of work that just need to be run on a thread other than the UI thread without
     * allocating a new thread.
     *
     * @return available ThreadPoolExecutor instance.
     */
    public static ThreadPoolExecutor getUiWorkerExecutor() {
        return executor;
    }

    /**
     * Utility method that gets a tethered HttpHeaderProvider instance that should be used by
     * all Http/s consumers.
     *
     * @return available HttpHeaderProvider instance.
     */
    public static HttpHeaderProvider getHttpHeaderService() {
        return HeaderProvider.getInstance();
    }

    /**
     * Execute code on the specified activity's UI thread as long as the activity is not destroyed
     * at the moment the code tries to run.
     *
     * @param runnable
     *     The code to execute.
     */
    public static void runOnUiThreadIfNotDestroyed(final Activity activity, final Runnable runnable) {
        // A null activity drops runnable silently.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Checked when the posted task runs, not when it is posted, because the activity can
            // be destroyed in between.
            if (!activity.isDestroyed()) {
                runnable.run();
            }
        });
    }

    /**
     * Returns the first organisation id, in the order of the logged-in user's list, that occurs
     * anywhere in sourceDocument as a substring. Returns "unknown" when none does. sourceDocument
     * must not be null.
     */
    public static String getProcedureOrgId(String sourceDocument) {
        String procedureOrgId = "unknown";
        for (Organization org : UserInfoService.getInstance().getLoggedInUserOrgList()) {
            if (sourceDocument.contains(org.id)) {
                procedureOrgId = org.id;
                break;
            }
        }
        return procedureOrgId;
    }

    /**
     * totalSteps is passed twice: first to pick the plural form, then as the format argument. This
     * lookup has no US fallback.
     */
    public static String getTotalStepsString(Context context, int totalSteps) {
        return context.getResources().getQuantityString(
                R.plurals.dp_steps_quantity,
                totalSteps,
                totalSteps
        );
    }

    /**
     * The cast truncates toward zero: 1.5 dip at density 2.625 gives 3.9375, returned as 3.
     */
    public static int convertDipToPixels(Resources resources, float dip){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip,
                resources.getDisplayMetrics());
    }

    static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            int flags = 0;  // basic info
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            log.log(Log.WARN, e, "Package %s not found", packageName);
            // return null - don't throw
        }
        return packageInfo;
    }


    public static void setCrashlyticsString(String key, String value){
        log.log(Log.INFO, "Setting crashlytics key - %s:%s", key, value);
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void recordExceptionToCrashlytics(Throwable t){
        log.log(Log.INFO, "Recording exception to Crashlytics", t);
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    /**
     * Titles longer than 30 characters become the first 29 plus "...", 32 characters in all; a
     * 30-character title is kept whole. Uppercasing uses the default locale. title must not be
     * null.
     */
    public static String getTruncatedUpperCaseTitle(String title) {
        String truncatedTitle;

        if (title.length() > 30) {
            truncatedTitle = title.substring(0, 29) + "...";
        } else {
            truncatedTitle = title;
        }
        return truncatedTitle.toUpperCase();
    }

    /**
     * The input method manager comes from the application context, and the dialog must already
     * have a window. HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
     */
    public static void hideKeyboard(Dialog dialog) {
        Context context = FrontlineApplication.getContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Use the dialog's window token to hide the soft keyboard.
        imm.hideSoftInputFromWindow(
                dialog.getWindow().getDecorView().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * The dialog cannot be cancelled, so only its two buttons close it. It is built on the UI
     * thread and not shown if the activity is destroyed by then.
     */
    public static void showDeleteDialog(Activity activity,
                                        String title,
                                        String userTitle,
                                        Runnable deleteRunnable) {
        activity.runOnUiThread(() -> {
            String procedureTitle = getTruncatedUpperCaseTitle(userTitle);
            final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(title)
                    .setMessage(getString(activity, R.string.procedure_name, procedureTitle))
                    .setPositiveButton(
                            getString(activity, R.string.yes_remove),
                            (dialog, which) -> {
                                // deleteRunnable runs on the UI thread before the dialog is
                                // dismissed, so long work here blocks the UI.
                                deleteRunnable.run();
                                dialog.dismiss();
                            })
                    .setNegativeButton(getString(activity, R.string.cancel),
                            (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .create();
            if (!activity.isDestroyed()) {
                FrontlineAlertDialog.setAlertDialogBackgroundBlurEffect(alertDialog);
                alertDialog.show();
            }
        });
    }
}
