/*
 * Sets up process-wide infrastructure when the process starts and keeps state shared across the
 * app in static fields. The static initializer reads the process name to decide whether this is
 * the Unity process or the main app process. onCreate then configures, in order: logging,
 * preloading, analytics or Firebase, the database, a network listener, crash metadata, the HTTP
 * cache and the bitmap cache. The network listener keeps networkAvailable current and resumes
 * offline downloads when the connection returns. Static helpers such as getContext,
 * getCurrentActivity and resumeProcedureDownload depend on onCreate having stored
 * applicationContext first.
 */
package com.lorlevik.frontline.core;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.FirebaseApp;
import com.lorlevik.analytics_sdk.AnalyticsMessenger;
import com.lorlevik.frontline.core.database.DatabaseHelper;
import com.lorlevik.frontline.core.database.DatabaseManager;
import com.lorlevik.frontline.core.download.OfflineProceduresHelper;
import com.lorlevik.frontline.data.SxslJsonMetadata;
import com.lorlevik.frontline.service.AnalyticsService;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.frontline.service.UserInfoService;
import com.lorlevik.vuforia.dpuc.DaltonPlayerActivity;
import com.lorlevik.vuforia.dpuc.Preloader;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPImageManager;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.WrappedHttpResponseCache;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class FrontlineApplication extends Application {
	private static final FrontlineLogger log = new FrontlineLogger(FrontlineApplication.class);

	/** Display name of this app */
	public static final String APP_NAME = "Vuforia Vantage";

	// tracks the favourite status of procedures
	public static final Map<String, DPCompletableFuture<Integer>> procedureFavouriteStatusMap = new ConcurrentHashMap<>();

	// SXSL metadata of procedures
	public static final Map<String, DPCompletableFuture<SxslJsonMetadata>> procedureSxslJsonMetadataStatusMap = new ConcurrentHashMap<>();

	public static boolean isDownloadsCacheDirty;
	public static boolean isFavouritesCacheDirty;
    public static final MutableLiveData<Boolean> isRecentsCacheDirty = new MutableLiveData<>(false);

	/**
	 * Stays false until the online listener registered in onCreate first reports, so
	 * isNetworkAvailable returns false before then.
	 */
	private static boolean networkAvailable = false;

    /**
     * Null until onCreate runs; getCurrentActivity calls getApplicationContext on it, so it cannot
     * be used earlier.
     */
    private static Context applicationContext;

	/**
	 * Built only when still null and holds just the connectivity-change action.
	 */
	private static IntentFilter networkConnectivityIntentFilter;
	private static DaltonPlayerActivity daltonPlayerActivity;
    /**
     * These two flags are exact complements, fixed once per process by the static block below.
     */
    public static final boolean isInMainAppProcess;
    public static final boolean isInUnityProcess;

    static {
		final String unityProcessNameSuffix = ":Unity";
		// A process whose name ends in ":Unity" is the Unity process; every other name counts as
		// the main app process.
		isInUnityProcess = getProcessName().endsWith(unityProcessNameSuffix);
		isInMainAppProcess = !isInUnityProcess;
	}
	/**
	 * A weak reference, so holding the current activity here does not keep it alive after it is
	 * released; FrontlineActivity sets it in both onCreate and onResume.
	 */
	private WeakReference<FrontlineActivity> currentActivityRef;

	/**
	 * Does nothing unless a user is logged in; it uses the static applicationContext, so it needs
	 * onCreate to have run.
	 */
	public static void resumeProcedureDownload() {
		if (UserInfoService.getInstance().getLoggedInUserId() != null) {
			log.log(Log.DEBUG, "OfflineProcedure: resuming procedure download");
			OfflineProceduresHelper.getInstance(applicationContext).resumeDownload();
		}
	}

	public static DaltonPlayerActivity getDaltonPlayerActivity() {
		return daltonPlayerActivity;
	}

	public static void setDaltonPlayerActivity(DaltonPlayerActivity daltonPlayerActivity) {
		FrontlineApplication.daltonPlayerActivity = daltonPlayerActivity;
	}

	@Override
	public void onCreate() {
        // Logging is configured before the first log calls so that the chosen levels already apply
        // to them.
        LogConfigurator.prepareLogging(this);

		log.log(Log.DEBUG, "onCreate()");
		log.log(Log.INFO, "Overall log level set to %d", FrontlineLogger.getOverallLogLevel());
		log.log(Log.INFO, "App Version: 2.0.0.711 (711)");
		log.log(Log.INFO, "Device Model: " + android.os.Build.MODEL);

		super.onCreate();

		try {
			// This first preload is guarded because it can throw under unit tests; the second
			// preload at the end of onCreate is not guarded.
			Preloader.preload();
		}
		catch (Throwable tr) {
		    // may fail during unit tests
			log.log(Log.DEBUG, tr, "DaltonPlayer preload failed -- should only happen in unit tests");
		}

        // Must be stored before the network listener is added, because that listener can call
        // resumeProcedureDownload, which reads this context.
        applicationContext = this;

		if (networkConnectivityIntentFilter == null) {
			networkConnectivityIntentFilter = new IntentFilter();
			networkConnectivityIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		}

        // Analytics are only set up in the main app process; other processes initialize Firebase directly.
        if (isInMainAppProcess) {
            // The analytics endpoint is chosen from the tenant name that ConfigService reports.
            AnalyticsMessenger.init(this, APP_NAME, "FrontlineEventSchema.json",
                AnalyticsService.TenantNames.getAnalyticsEndpointEnumBasedOnSaasServerTenant(ConfigService.getInstance().getTenantName()));
        } else {
            FirebaseApp.initializeApp(this);
        }

        // initialize DatabaseManager so Services have access to it
        DatabaseManager.initializeInstance(new DatabaseHelper(this));

        // The following code sets up some infrastructure for our use. It's not particularly
		// related to DaltonPlayer integrations, though.
        DPUtilities.enableOfflineModeManagement(this);
		// Runs on every connectivity report, so the cached flag follows each change, and each
		// return to online retries pending downloads.
		DPUtilities.addNetworkOnlineListener(isOnline -> {
			networkAvailable = isOnline;
			if (isOnline) {
				resumeProcedureDownload();
			}
		});

		// Set information that helps debug crashes based on other aspects of the device environment
		FrontlineUtils.setCrashlyticsString("Android Build", android.os.Build.DISPLAY);
		FrontlineUtils.setCrashlyticsString("HW Manufacturer", android.os.Build.MANUFACTURER);
		FrontlineUtils.setCrashlyticsString("HW Model", android.os.Build.MODEL);
		FrontlineUtils.setCrashlyticsString("Supported ABIs", Arrays.toString(android.os.Build.SUPPORTED_ABIS));
		FrontlineUtils.setCrashlyticsString("Build Type", "release");
		final String arCoreVersion = getVersion("com.google.ar.core", "none");
		FrontlineUtils.setCrashlyticsString("ARCore Version", arCoreVersion);
		FrontlineUtils.setCrashlyticsString("Locales", ConfigurationCompat.getLocales(getResources().getConfiguration()).toString());

		// For HTTP request profiling
		DPUtilities.setUserAgentAddOn("Frontline/2.0.0.711");
		log.log(Log.DEBUG, "User-Agent: " + DPUtilities.getUserAgent());

		// 300 * 1024 * 1024 = 314,572,800 bytes passed as the HTTP response cache size.
		final long expectedMaxContentSize = 300 * 1024 * 1024;
		WrappedHttpResponseCache.install(this, expectedMaxContentSize);

		// 250 * 1024 * 1024 = 262,144,000 bytes for the bitmap cache.
		DPImageManager.setMaxBitmapCacheSize(250 * 1024 * 1024);

		Preloader.preload();
	}

	/**
	 * Returns the package's versionName, or defaultVersionName when FrontlineUtils.getPackageInfo
	 * returns null.
	 */
	private String getVersion(String packageName, String defaultVersionName) {
		String versionName;
		PackageInfo info = FrontlineUtils.getPackageInfo(this, packageName);
		if (info != null) {
			versionName = info.versionName;
		}
		else {
			versionName = defaultVersionName;
		}
		return versionName;
	}

	public static boolean isNetworkAvailable() {
		return networkAvailable;
	}

	/**
	 * Returns null when no activity was set, when the weak referent has been cleared, or when the
	 * activity is already destroyed.
	 */
	public static FrontlineActivity getCurrentActivity() {
		Context context = getContext();
		FrontlineApplication app = (FrontlineApplication) context.getApplicationContext();
		WeakReference<FrontlineActivity> currentActivityRef = app.currentActivityRef;
		FrontlineActivity currentActivity = currentActivityRef != null? currentActivityRef.get() : null;
		log.log(Log.DEBUG, "Current activity is: %s", currentActivity);
		if (currentActivity != null && ! currentActivity.isDestroyed()) {
			return currentActivity;
		}
		else {
			return null;
		}
	}

	public void setCurrentActivity(FrontlineActivity currentActivity) {
		log.log(Log.DEBUG, "Setting current activity to: %s", currentActivity);
		// Passing null clears the reference instead of wrapping null.
		this.currentActivityRef = currentActivity != null? new WeakReference<>(currentActivity) : null;
	}

    public static Context getContext() {
        return applicationContext;
    }

	/** Get process name of current (this app's) process.
	 * @return this app's process name, or an empty string if the reflection call returned null.
	 * @throws RuntimeException if a reflection call fails unexpectedly.
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getProcessName() {
		// From API 28 the public Application.getProcessName is used, and reflection is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		}

		// use reflection
		try {
			// Below API 28, a static method on ActivityThread is called by reflection; its name
			// depends on whether the API level is at least 18.
			final String methodName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
					"currentProcessName" : "currentPackageName";

			@SuppressLint("PrivateApi")
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method currentProcessNameMethod = activityThreadClass.getDeclaredMethod(methodName);
			// invoke is given a null receiver because the method is static, and a null result
			// becomes an empty string.
			return Objects.toString(currentProcessNameMethod.invoke(null), "");
		}
		catch (RuntimeException | Error ex) {
			// Unchecked exceptions and errors pass through unchanged, while checked reflection
			// exceptions are wrapped below; raised from the static initializer, either one fails
			// class initialization.
			throw ex;
		}
		catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}
}
