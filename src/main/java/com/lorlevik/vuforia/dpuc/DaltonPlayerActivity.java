package com.lorlevik.vuforia.dpuc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;

import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.customerEvents.CustomerEventsHelper;
import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPAnalyticsUtils;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpHeaderProvider;
import com.unity3d.player.UnityPlayerActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.BiFunction;
import java9.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DaltonPlayerActivity hosts the Unity player in which DaltonPlayer is
 * loaded and run, and provides callbacks for the loading/unloading of
 * DaltonPlayer and Experiences which subclasses may override as needed.
 *
 * This class is also responsible for generating 'launch args' to be passed
 * along to DaltonPlayer on start-up. The launch args are assembled from
 * the Map instances provided under the
 * {@link DaltonPlayerActivity#INTENT_EXTRA_DALTON_LAUNCH_ARGS} and
 * {@link DaltonPlayerActivity#INTENT_EXTRA_DALTON_LAUNCH_SECRETS} Intent
 * extras. The following key/value pairs are read from or written to the
 * launch args:
 *
 * <pre>
 *        "singleExperienceMode": <boolean> // read from the launch args
 *        "cameraOffsetToPortrait": <int> // determined from camera characteristics
 *        "Analytics.OsName": <String>
 *        "Analytics.OsVersion": <String>
 *        "Analytics.OsLocale": <String>
 *        "Analytics.DeviceModel": <String>
 *        "initialExperience": <String> // determined from Intent Data field (intent.setData())
 *        "savedInstanceState": <Object> // Obtained from saved activity state
 *        "dpLaunchNanoTime": <long> (string) // Added if it doesn't already exist (epoch for monotonic clock)
 * </pre>
 */
@SuppressWarnings({"FieldMayBeFinal", "unused", "WeakerAccess"})
public class DaltonPlayerActivity extends UnityPlayerActivity {

    public static final String INTENT_EXTRA_DALTON_LAUNCH_ARGS;

    public static final String INTENT_EXTRA_DALTON_LAUNCH_SECRETS;

    public static final String INTENT_EXTRA_HTTP_HEADER_PROVIDER;

    public static final String INTENT_EXTRA_PREVIOUS_ACTIVITY;

    public static final String INTENT_EXTRA_USER_ID;

    public static final String INTENT_EXTRA_CUSTOMER_EVENT_SERVER;

    public static final String INTENT_EXTRA_DP_INIT_FAILURE_CALLBACK;

    public static final String INTENT_EXTRA_EXPERIENCE_LOAD_FAILURE_CALLBACK;

    public static final String INTENT_EXTRA_CUSTOMER_EVENTS_ERROR_CALLBACK;

    /**
     * Flag that controls reliance on the
     * {@link UnityPlayerActivity#onUnityPlayerQuitted()} feature to terminate
     * the current process when Unity quits. If this flag is true then the
     * superclass method is not called and Unity does not kill the process.
     */
    private boolean doNotLetUnityKillProcess;

    private Bundle savedInstanceState;

    private boolean daltonPlayerStarted;

    private boolean daltonPlayerUnloading;

    private boolean singleExperienceMode;

    private String launchArgs;

    private String launchSecrets;

    private HttpHeaderProvider httpHeaderProvider;

    // A single bound method reference kept in a final field. The fallback is recognised by
    // identity (==) with this instance, so it must not be replaced by a fresh lambda.
    private final HttpHeaderProvider fallbackHttpHeaderProvider = this::getFallbackHttpHeaders;

    private DPCompletableFuture<HttpHeaderProvider> fallbackHttpHeaderProviderFuture;

    private InitFailureCallback dpInitFailureCallback;

    private ExperienceLoadFailureCallback experienceLoadFailureCallback;

    private CompletableFuture<?> experienceLoadFailureCallbackFuture;

    private Consumer<Throwable> customerEventsErrorCallback;

    private String previousActivity;

    private boolean intentHasBeenProcessed;

    // Volatile so that a state recorded by onUnityPaused is seen by onSaveInstanceState, whichever
    // thread each runs on.
    private volatile String unityInstanceState;

    private View progressView;

    // With no core threads and a SynchronousQueue that holds nothing, each submitted task goes
    // straight to an idle worker or to a newly created thread, so tasks never wait in a queue.
    // Idle workers exit after one second, so no threads remain when nothing is running.
    private final ThreadPoolExecutor asyncThreadExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            1L, TimeUnit.SECONDS, new SynchronousQueue<>(), asyncThreadFactory);

    // Holds, per task name, the number of starts not yet matched by an end. It is only touched on
    // the UI thread through runOnUiThread, so a plain HashMap needs no locking.
    private final Map<String, Integer> inProgressTasks;

    /**
     * The currently active DaltonPlayerActivity instance.
     *
     * This field is set by {@link #onCreate(Bundle)} and unset by
     * {@link #onDestroy()}.
     */
    private static DaltonPlayerActivity currentDaltonPlayerActivity;

    private static final String LOG_TAG = DaltonPlayerActivity.class.getSimpleName();

    // Extra keys are prefixed with this package name, for example
    // "com.lorlevik.vuforia.dpuc.daltonLaunchArgs".
    private static final String PACKAGE_NAME = Objects.requireNonNull(DaltonPlayerActivity.class.getPackage()).getName();

    private static final String LAUNCH_ARG_KEY_SAVED_INSTANCE_STATE = "savedInstanceState";

    private static final String DALTON_PLAYER_START_TASK_NAME = "Start DaltonPlayer";

    private static final String DALTON_PLAYER_UNLOAD_TASK_NAME = "Unload DaltonPlayer";

    private static final String LOAD_EXPERIENCE_TASK_PREFIX = "Load Experience: ";

    // Key under which onSaveInstanceState stores the Unity state, read back by adjustLaunchArgs.
    private static final String SAVED_STATE_KEY_UNITY_INSTANCE_STATE =
            DaltonPlayerActivity.class.getName() + ".unityInstanceState";

    private static final ThreadFactory asyncThreadFactory = DPUtilities.getNamedThreadFactory("DP-async-worker");

    static {
        INTENT_EXTRA_DALTON_LAUNCH_ARGS = PACKAGE_NAME + ".daltonLaunchArgs";
        INTENT_EXTRA_DALTON_LAUNCH_SECRETS = PACKAGE_NAME + ".daltonLaunchSecrets";
        INTENT_EXTRA_HTTP_HEADER_PROVIDER = PACKAGE_NAME + ".httpHeaderProvider";
        INTENT_EXTRA_PREVIOUS_ACTIVITY = PACKAGE_NAME + ".previousActivity";
        INTENT_EXTRA_USER_ID = PACKAGE_NAME + ".userId";
        INTENT_EXTRA_CUSTOMER_EVENT_SERVER = PACKAGE_NAME + ".customerEventServer";
        INTENT_EXTRA_DP_INIT_FAILURE_CALLBACK = PACKAGE_NAME + ".dpInitFailureCallback";
        INTENT_EXTRA_EXPERIENCE_LOAD_FAILURE_CALLBACK = PACKAGE_NAME + ".experienceLoadFailureCallback";
        INTENT_EXTRA_CUSTOMER_EVENTS_ERROR_CALLBACK = PACKAGE_NAME + ".customerEventsErrorCallback";
    }

    /**
     * Construct a DaltonPlayerActivity instance.
     */
    public DaltonPlayerActivity() {
        super();
        inProgressTasks = new HashMap<>();
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");
        Log.i(LOG_TAG, "DPUC Version: 1.0.5-ci-build-012");
        super.onCreate(savedInstanceState);
        currentDaltonPlayerActivity = this;

        this.savedInstanceState = savedInstanceState;
        final FrameLayout unityPlayer = getUnityPlayer();
        final View root = getLayoutInflater().inflate(R.layout.dp_dalton_player, unityPlayer, false);
        unityPlayer.addView(root);

        progressView = root.findViewById(R.id.dalton_player_progress_bar);

        // Registered enabled, so every back press requests an unload instead of the default back
        // handling.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                unload();
            }
        });
    }

    /**
     * @see Activity#onSaveInstanceState(Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(LOG_TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        final String unityInstance = unityInstanceState;
        Log.i(LOG_TAG, "Saving Unity instance state: " + unityInstance);
        outState.putString(SAVED_STATE_KEY_UNITY_INSTANCE_STATE, unityInstance);
    }

    /**
     * @see Activity#onNewIntent(Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        intentHasBeenProcessed = false;
    }

    /**
     * @see Activity#setIntent(Intent)
     */
    @Override
    public void setIntent(Intent newIntent) {
        Log.i(LOG_TAG, "setIntent");
        super.setIntent(newIntent);
        intentHasBeenProcessed = false;
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume");
        super.onResume();
        // Cleared on every resume, so onSaveInstanceState stores only a state reported by a pause
        // since this resume, and null otherwise.
        unityInstanceState = null;

        // process intent if it hasn't been processed yet
        if (!intentHasBeenProcessed) {
            // Runs once per Intent. onNewIntent and setIntent reset the flag, so a replaced Intent
            // is handled on the next resume.
            handleIntentInternal();
            intentHasBeenProcessed = true;
        } else if (!daltonPlayerStarted) {
            // Reached when the current Intent was already handled and DaltonPlayer has since
            // stopped, for example on a resume after an unload. Subclasses may override this to
            // avoid finishing.
            onResumeWithoutDaltonPlayer();
        }
    }

    protected void onResumeWithoutDaltonPlayer() {
        Log.w(LOG_TAG, "onResumeWithoutDaltonPlayer: automatically finishing this activity which will kill this process");
        finish();
    }

    @SuppressWarnings("RedundantSuppression")
    private void handleIntentInternal() {
        Log.d(LOG_TAG, "handleIntentInternal");

        // Fetch launch args from intent extra...
        final Intent intent = getIntent();

        obtainLaunchArgs(intent);
        Log.i(LOG_TAG, "Launch args: " + launchArgs);
        obtainLaunchSecrets(intent);

        // A fresh future for each handled Intent. Header requests through the fallback provider
        // compose on it, so they wait until it is completed with a provider.
        // getFallbackHttpHeaderProviderFuture hands it out for that purpose.
        fallbackHttpHeaderProviderFuture = new DPCompletableFuture<>();

        // if we were given an HttpHeaderProvider via Intent then use it
        httpHeaderProvider = getHttpHeaderProviderFromIntent(intent);
        // When the Intent supplies a provider, the fallback future is cancelled because nothing
        // will use the fallback.
        if (httpHeaderProvider != null) {
            // we don't need the fallback HTTP header provider
            fallbackHttpHeaderProviderFuture.cancel(true);
        } else {
            // use the fallback HTTP header provider
            httpHeaderProvider = fallbackHttpHeaderProvider;
        }
        Log.i(
                LOG_TAG,
                "httpHeaderProvider: " +
                        (httpHeaderProvider == fallbackHttpHeaderProvider ? "fallback provider" : httpHeaderProvider)
        );

        dpInitFailureCallback =
                getInstanceFromIntent(intent, INTENT_EXTRA_DP_INIT_FAILURE_CALLBACK, InitFailureCallback.class,
                        DPUtilities::instantiate);

        experienceLoadFailureCallback =
                getInstanceFromIntent(intent, INTENT_EXTRA_EXPERIENCE_LOAD_FAILURE_CALLBACK,
                        ExperienceLoadFailureCallback.class, DPUtilities::instantiate);

        // Starts completed so that, in single-Experience mode, onAllExperiencesUnloaded unloads at
        // once unless a load failure has replaced it.
        experienceLoadFailureCallbackFuture = CompletableFuture.completedFuture(null);

        customerEventsErrorCallback =
                getInstanceFromIntent(intent, INTENT_EXTRA_CUSTOMER_EVENTS_ERROR_CALLBACK, Consumer.class,
                        DPUtilities::instantiate);

        // obtain the class name of the Activity that started this DaltonPlayerActivity
        final String previousActivityName = intent.getStringExtra(INTENT_EXTRA_PREVIOUS_ACTIVITY);
        // A launch from an instance of this same class is not recorded. The field is not cleared
        // either, so the earlier previous activity is kept.
        if (!Objects.equals(previousActivityName, this.getClass().getName())) {
            previousActivity = previousActivityName;
        }
        Log.i(LOG_TAG, "previousActivity: " + previousActivity);

        // ensure the CustomerEventService singleton is configured
        ensureCustomerEventServiceIsConfigured(intent);

        // Let DaltonPlayerActivity subclasses handle the intent.
        savedInstanceState = null;
        // savedInstanceState was read above by obtainLaunchArgs and
        // ensureCustomerEventServiceIsConfigured. Clearing it here means a restored Unity state
        // and a fresh session id apply only to the first Intent after creation.
        handleIntent(intent);

        // if DaltonPlayer has not yet been started, start now...
        if (!daltonPlayerStarted) {

            // The secrets message is sent ahead of StartDaltonPlayer. Later Intents skip this
            // block until onDaltonPlayerStopped clears daltonPlayerStarted.
            Log.i(LOG_TAG, "Starting DaltonPlayer");

            // Send secrets to the DPUCBootstrapper GameObject
            DPUtilities.sendMessage("DPUCBootstrapper", "SetSecrets", launchSecrets);

            // Start DaltonPlayer
            DPUtilities.sendMessage("DPUCBootstrapper", "StartDaltonPlayer", getDaltonPlayerLaunchArgs());

            // Ended by onDaltonPlayerInitialized, whether initialization succeeded or not.
            startNamedProgressTask(DALTON_PLAYER_START_TASK_NAME);

            daltonPlayerStarted = true;
        }
    }

    @Nullable
    private static <T> T getInstanceFromIntent(Intent intent, String name, Class<T> cls,
            BiFunction<Class<T>, String, T> fromString) {
        if (intent == null) {
            return null;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        // Serializable is tried before Parcelable. A String value is handed with cls to fromString
        // instead of being cast. Any other value of the wrong type is logged and yields null.
        Object instance = extras.getSerializable(name);
        if (instance == null) {
            instance = extras.getParcelable(name);
            if (instance == null) {
                return null;
            }
        } else if (instance instanceof String) {
            return fromString.apply(cls, (String) instance);
        }
        if (cls.isInstance(instance)) {
            return cls.cast(instance);
        }
        Log.w(LOG_TAG, "Intent extra " + name + " value is neither a String nor is it an instance of " + cls.getName());
        return null;
    }

    private void ensureCustomerEventServiceIsConfigured(Intent intent) {

        // The service is a process-wide singleton. Once it is configured, later Intents and
        // activities do not change its session, server, user or header provider.
        if (CustomerEventService.getInstance().isConfigured()) {
            return;
        }
        String sessionId;
        // After a restore, a new session id is generated rather than reusing the one in the launch
        // args. Otherwise "Analytics.AppLaunchSessionId" is used, and any failure, such as a
        // missing key or invalid JSON, also falls back to a new id.
        if (savedInstanceState != null) {
            sessionId = CustomerEventService.newUniqueId();
        } else {
            try {
                final JSONObject launchArgsRoot = new JSONObject(getDaltonPlayerLaunchArgs());
                sessionId = launchArgsRoot.getString("Analytics.AppLaunchSessionId");
            } catch (Throwable t) {
                sessionId = CustomerEventService.newUniqueId();
            }
        }
        // Relies on httpHeaderProvider and customerEventsErrorCallback having been set earlier in
        // handleIntentInternal.
        CustomerEventsHelper.configureService(
                this,
                sessionId,
                intent.getStringExtra(INTENT_EXTRA_CUSTOMER_EVENT_SERVER),
                intent.getStringExtra(INTENT_EXTRA_USER_ID),
                getHttpHeaderProvider(),
                customerEventsErrorCallback
        );
    }

    public void startNamedProgressTask(final String taskName) {
        runOnUiThread(() -> startNamedProgressTaskInternal(taskName));
    }

    private void startNamedProgressTaskInternal(final String taskName) {
        Log.d(LOG_TAG, "Starting named progress task: " + taskName);
        // A name started twice, such as two loads of the same Experience URI, counts 2 and needs
        // two ends before it is removed.
        inProgressTasks.compute(
                taskName,
                (s, count) -> count == null ? 1 : count + 1
        );
        progressView.setVisibility(View.VISIBLE);
    }

    public void endNamedProgressTask(final String taskName) {
        runOnUiThread(() -> endNamedProgressTaskInternal(taskName));
    }

    private void endNamedProgressTaskInternal(final String taskName) {
        Log.d(LOG_TAG, "Ending named progress task: " + taskName);
        // Returning null removes the key, so counts step 2 -> 1 -> gone. Ending a name that was
        // never started, or was already ended, changes nothing.
        inProgressTasks.computeIfPresent(
                taskName,
                (s, count) -> count > 1 ? count - 1 : null
        );

        // The progress view stays visible until every named task has ended, whichever name ends
        // last.
        if (inProgressTasks.isEmpty()) {
            progressView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    private void obtainLaunchArgs(Intent intent) {
        final Serializable launchArgs = intent != null ?
                intent.getSerializableExtra(INTENT_EXTRA_DALTON_LAUNCH_ARGS)
                : null;

        // A Map becomes a JSON object. Any other Serializable, such as a JSON string, is used via
        // toString, and a missing extra becomes "{}".
        final String launchArgsString =
                launchArgs instanceof Map ?
                        new JSONObject((Map<String, Object>) launchArgs).toString() :
                        Objects.toString(launchArgs, "{}");

        this.launchArgs = adjustLaunchArgs(intent, launchArgsString);
    }

    @SuppressWarnings("unchecked")
    private void obtainLaunchSecrets(Intent intent) {
        final Serializable launchSecrets = intent != null ?
                intent.getSerializableExtra(INTENT_EXTRA_DALTON_LAUNCH_SECRETS)
                : null;

        // Same conversion as for the launch args, but the result is not adjusted and is only sent
        // through SetSecrets, never logged here.
        this.launchSecrets =
                launchSecrets instanceof Map ?
                        new JSONObject((Map<String, Object>) launchSecrets).toString() :
                        Objects.toString(launchSecrets, "{}");
    }

    private String adjustLaunchArgs(Intent intent, String launchArgsString) {

        JSONObject launchArgsRoot;
        try {
            // Invalid JSON is dropped and replaced by an empty object, so the values added below
            // are still sent.
            launchArgsRoot = new JSONObject(launchArgsString);
        } catch (final JSONException exception) {
            Log.e(LOG_TAG, "Provided launch args were invalid; ignoring.", exception);
            launchArgsRoot = new JSONObject();
        }

        // If any put below fails, the caller's string is returned unchanged and none of the
        // additions apply, although singleExperienceMode may already have been updated.
        try {
            // add dpLaunchNanoTime if needed
            addDPLaunchNanoTimeAsNeeded(launchArgsRoot);

            // add device and OS info
            launchArgsRoot.put("Analytics.DeviceModel", DPAnalyticsUtils.getDeviceModel());
            launchArgsRoot.put("Analytics.OsName", DPAnalyticsUtils.getOperatingSystemName());
            launchArgsRoot.put("Analytics.OsVersion", DPAnalyticsUtils.getOperatingSystemVersion());
            launchArgsRoot.put("Analytics.OsLocale", DPAnalyticsUtils.getOperatingSystemLocales());

            // Read single-Experience mode flag
            singleExperienceMode = launchArgsRoot.optBoolean("singleExperienceMode");
            Log.i(LOG_TAG, "singleExperienceMode: " + singleExperienceMode);

            // get camera orientation and convert to relative to portrait mode
            int cameraOffsetToPortrait = getCameraOrientation();

            // get current device orientation
            if (!zeroRotationIsPortrait()) {
                // our device is rotated by 90 degrees so add 90 degrees
                cameraOffsetToPortrait += 90;
            }

            // Example: a back camera with sensor orientation 90 on a device whose natural
            // orientation is landscape gives 90 + 90 = 180. On a natural-portrait device it stays
            // 90. If no back camera can be read, the base is 0.
            launchArgsRoot.put("cameraOffsetToPortrait", cameraOffsetToPortrait);

            // newDaltonPlayerActivityLaunchIntent sets ACTION_VIEW, so the data URI of such an
            // Intent takes precedence over an "initialExperience" launch arg.
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                final Uri data = intent.getData();
                if (data != null) {
                    final String intentInitialExperience = data.toString();
                    final Object launchArgsInitialExperience = launchArgsRoot.opt("initialExperience");
                    if (launchArgsInitialExperience != null &&
                            !Objects.equals(intentInitialExperience, launchArgsInitialExperience.toString())) {
                        Log.w(LOG_TAG,
                                "Different initial experiences were specified via Intent.setData() and the 'initialExperience' launch arg; the latter experience ("
                                        +
                                        launchArgsInitialExperience + ") will be ignored");
                    }
                    launchArgsRoot.put("initialExperience", intentInitialExperience);
                }
            }

            // The Unity state saved by onSaveInstanceState is passed back as a nested JSON object
            // under "savedInstanceState". Invalid JSON is logged and left out.
            if (savedInstanceState != null) {
                final String savedStateString =
                        savedInstanceState.getString(SAVED_STATE_KEY_UNITY_INSTANCE_STATE, null);
                if (savedStateString != null) {
                    try {
                        final JSONObject savedState = new JSONObject(savedStateString);
                        launchArgsRoot.put(LAUNCH_ARG_KEY_SAVED_INSTANCE_STATE, savedState);
                    } catch (JSONException exception) {
                        Log.e(LOG_TAG,
                                "Saved unity instance state was not valid JSON; ignoring",
                                exception);
                    }
                }
            }

            return launchArgsRoot.toString(2);

        } catch (JSONException exception) {
            Log.e(LOG_TAG, "Failed to adjust launch args", exception);
            return launchArgsString;
        }
    }

    private void addDPLaunchNanoTimeAsNeeded(JSONObject launchArgsRoot) throws JSONException {

        // A given dpLaunchNanoTime is only comparable with this value if it also came from
        // System.nanoTime in this process, since the clock's origin is arbitrary.
        final long nowNanos = System.nanoTime();

        // On a restore the given value is ignored and replaced by the current time. Example: a
        // given "1000000000" with nowNanos 1500000000 logs 500 ms and is kept. An empty or
        // non-numeric value is overwritten with nowNanos as a decimal string.
        String launchNanoTimeString =
                savedInstanceState == null ?
                        launchArgsRoot.optString("dpLaunchNanoTime") : "";

        if (!launchNanoTimeString.isEmpty()) {
            final long givenLaunchNanoTime;
            try {

                givenLaunchNanoTime = Long.parseLong(launchNanoTimeString);

                Log.i(LOG_TAG, "addDPLaunchNanoTimeAsNeeded: Time since DP launch was requested: " +
                        TimeUnit.NANOSECONDS.toMillis(nowNanos - givenLaunchNanoTime)
                        + " ms");
                return;
            } catch (final NumberFormatException exception) {
                Log.d(LOG_TAG, "Failed to parse launch arg: dpLaunchNanoTime", exception);
            }
        }

        launchArgsRoot.put("dpLaunchNanoTime", Long.toString(nowNanos));
    }

    @SuppressLint("NewApi")
    private int getCameraOrientation() {
        final CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        if (cameraManager == null) {
            Log.e(LOG_TAG, "Failed to obtain CameraManager");
            return 0;
        }
        final String[] cameraIds;
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (Exception exception) {
            Log.e(LOG_TAG, "Failed to get list of cameras", exception);
            return 0;
        }
        // Returns the sensor orientation of the first back-facing camera that reports one. Cameras
        // that throw or lack either value are skipped, and 0 is returned when none qualify.
        for (String cameraId : cameraIds) {
            try {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                final Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (sensorOrientation == null) {
                    continue;
                }
                Log.d(LOG_TAG, String.format("Orientation for camera ID %s: %d", cameraId, sensorOrientation));
                return sensorOrientation;
            } catch (Exception exception) {
                Log.e(LOG_TAG, "Failed to read characteristics for camera ID " + cameraId, exception);
            }
        }
        Log.e(LOG_TAG, "Failed to access any back facing camera");
        return 0;
    }

    private boolean zeroRotationIsPortrait() {
        // Tells whether rotation 0 is portrait. Example: portrait at ROTATION_0 gives true, while
        // portrait at ROTATION_90 means rotation 0 is landscape, giving false. ROTATION_180 leaves
        // the answer unchanged.
        boolean zeroIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        final int screenRotation = getWindowManager().getDefaultDisplay().getRotation();
        if (screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270) {
            zeroIsPortrait = !zeroIsPortrait;
        }
        return zeroIsPortrait;
    }

    // Overridable. Both the StartDaltonPlayer message and the session id lookup read the launch
    // args through this method.
    protected String getDaltonPlayerLaunchArgs() {
        return launchArgs;
    }

    protected final boolean isSingleExperienceMode() {
        return singleExperienceMode;
    }

    protected final boolean isDaltonPlayerStarted() {
        return daltonPlayerStarted;
    }

    protected final boolean isDaltonPlayerUnloading() {
        return daltonPlayerUnloading;
    }

    /**
     * @param intent the Intent from which to obtain the HttpHeaderProvider
     * @return The HttpHeaderProvider obtained from the given Intent instance
     *         via its extras under the
     *         {@link DaltonPlayerActivity#INTENT_EXTRA_HTTP_HEADER_PROVIDER}
     *         key, or null if no HttpHeaderProvider instance was provided.
     */
    @Nullable
    protected HttpHeaderProvider getHttpHeaderProviderFromIntent(Intent intent) {
        final HttpHeaderProvider httpHeaderProvider = getInstanceFromIntent(intent, INTENT_EXTRA_HTTP_HEADER_PROVIDER, HttpHeaderProvider.class, DPUtilities::instantiate);
        Log.i(LOG_TAG, "HttpHeaderProvider implementation: " + (httpHeaderProvider != null ? httpHeaderProvider.getClass().getName() : null));
        if (httpHeaderProvider == null) {
            Log.w(LOG_TAG, "HttpHeaderProvider is null");
        }
        return httpHeaderProvider;
    }

    public HttpHeaderProvider getHttpHeaderProvider() {
        return httpHeaderProvider;
    }

    /**
     * Perform {@link DaltonPlayerActivity} subclass-specific
     * handling for the given launch Intent instance. The default
     * implementation only logs the call.
     *
     * @param intent the launch Intent instance
     */
    protected void handleIntent(Intent intent) {
        Log.d(LOG_TAG, "handleIntent");
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        // shutdown lets tasks that are already running finish but rejects new ones.
        asyncThreadExecutor.shutdown();
        // From here on the static accessors return null.
        currentDaltonPlayerActivity = null;
        super.onDestroy();
    }

    /**
     * @see UnityPlayerActivity#onKeyUp(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * @see UnityPlayerActivity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is consumed on key down so that only the key-up path acts on it. That path calls
        // onBackPressed, which reaches the callback registered in onCreate and requests an unload.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * @return FrameLayout reference to the Unity content view.
     */
    public FrameLayout getUnityPlayer() {
        return mUnityPlayer;
    }

    public Executor getAsyncThreadExecutor() {
        return asyncThreadExecutor;
    }

    /**
     * Load an Experience by sending a LoadExperience message to the
     * DPUCBootstrapper.
     * 
     * @param experienceUri The URI associated with the Experience
     */
    public void loadExperience(String experienceUri) {
        Log.i(LOG_TAG, "loadExperience: " + experienceUri);
        DPUtilities.sendMessage("DPUCBootstrapper", "LoadExperience", experienceUri);
    }

    /**
     * Unload an Experience by sending an UnloadExperience message to the
     * DPUCBootstrapper.
     * 
     * @param experienceUri The URI associated with the Experience
     */
    public void unloadExperience(String experienceUri) {
        Log.i(LOG_TAG, "unloadExperience: " + experienceUri);
        DPUtilities.sendMessage("DPUCBootstrapper", "UnloadExperience", experienceUri);
    }

    /**
     * Toggle an Experience by sending a ToggleExperience message to the
     * DPUCBootstrapper.
     *
     * @param experienceUri The URI associated with the Experience
     */
    public void toggleExperience(String experienceUri) {
        Log.i(LOG_TAG, "toggleExperience: " + experienceUri);
        DPUtilities.sendMessage("DPUCBootstrapper", "ToggleExperience", experienceUri);
    }

    //
    // ==== CALLBACK IMPLEMENTATIONS ====
    //

    /**
     * Callback triggered when DaltonPlayer initialization has finished.
     *
     * @param succeeded whether DaltonPlayer initialized successfully
     */
    protected void onDaltonPlayerInitialized(boolean succeeded) {
        Log.i(LOG_TAG, "onDaltonPlayerInitialized: succeeded: " + succeeded);
        endNamedProgressTask(DALTON_PLAYER_START_TASK_NAME);
        if (!succeeded) {
            // A synchronous throw from the override becomes a failed future, so the unload below
            // still runs. whenComplete unloads whether the future succeeds or fails.
            CompletableFuture<Void> future;
            try {
                future = onDaltonPlayerInitializationFailedAsync();
            } catch (Throwable t) {
                future = CompletableFuture.failedFuture(t);
            }
            future.whenComplete((x, exception) ->
                unload()
            );
        }
    }

    /**
     * Asynchronous callback triggered when DaltonPlayer fails to initialize.
     *
     * Notifies {@link #dpInitFailureCallback} if it isn't null. Subclasses
     * may choose to override and not call super().
     *
     * @return the CompletableFuture that was obtained from the 'initFailed' method of the
     * callback provided via the launch Intent, or a completed future if there is none.
     */
    protected CompletableFuture<Void> onDaltonPlayerInitializationFailedAsync() {
        final InitFailureCallback initFailureCallback = dpInitFailureCallback;
        return initFailureCallback != null ?
                initFailureCallback.initFailed(this) :
                CompletableFuture.completedFuture(null);
    }

    /**
     * Callback triggered when Unity pauses; records the given Unity instance state.
     * 
     * @param state The Unity instance state
     */
    private void onUnityPaused(final String state) {

        // record Unity's paused state
        this.unityInstanceState = state;

        Log.i(LOG_TAG, "onUnityPaused: unityInstanceState: " + unityInstanceState);
    }

    protected void onExperienceLoadRequested(final String uriString, final boolean isRedundantRequest) {
        Log.i(LOG_TAG, "onExperienceLoadRequested: experience: " + uriString + "; isRedundant: " + isRedundantRequest);
        startNamedProgressTask(LOAD_EXPERIENCE_TASK_PREFIX + uriString);
    }

    /**
     * Callback triggered when Unity has acknowledged that an Experience has started loading
     * 
     * @param experienceUri The URI associated with the Experience
     * @param experienceSessionIdString session Id associated with experience load session
     */
    protected void onExperienceLoading(final String experienceUri, final String experienceSessionIdString) {
        Log.i(LOG_TAG, "onExperienceLoading: " + experienceUri + " with session:" + experienceSessionIdString);
    }

    /**
     * Callback triggered when a particular Experience has failed to load
     * 
     * @param experienceUri The URL associated with the Experience
     * @param exception The Exception that occurred when attempting to run the Experience
     */
    private void onExperienceLoadFailed(final String experienceUri, Throwable exception) {
        Log.e(LOG_TAG, "onExperienceLoadFailed: " + experienceUri, exception);

        endNamedProgressTask(LOAD_EXPERIENCE_TASK_PREFIX + experienceUri);

        try {
            // Stored so that onAllExperiencesUnloaded can wait for it. Only the latest failure's
            // future is kept.
            experienceLoadFailureCallbackFuture = onExperienceLoadFailedAsync(experienceUri, exception);
        } catch (Throwable th) {
            experienceLoadFailureCallbackFuture = CompletableFuture.failedFuture(th);
        }
    }

    protected CompletableFuture<Void> onExperienceLoadFailedAsync(final String experienceUri, Throwable exception) {
        final ExperienceLoadFailureCallback experienceLoadFailureCallback = this.experienceLoadFailureCallback;
        return
                experienceLoadFailureCallback != null ?
                        experienceLoadFailureCallback.experienceLoadFailed(this, experienceUri, exception) :
                        CompletableFuture.completedFuture(null);
    }

    protected void onExperienceLoadCancelled(final String experienceUri) {
        Log.i(LOG_TAG, "onExperienceLoadCancelled: " + experienceUri);
        endNamedProgressTask(LOAD_EXPERIENCE_TASK_PREFIX + experienceUri);
    }

    /**
     * Callback triggered when Unity has acknowledged the successful load of an Experience
     * 
     * @param experienceUri The URI associated with the Experience
     */
    protected void onExperienceLoaded(final String experienceUri) {
        Log.i(LOG_TAG, "onExperienceLoaded: " + experienceUri);
        endNamedProgressTask(LOAD_EXPERIENCE_TASK_PREFIX + experienceUri);
    }

    /**
     * Callback triggered when Unity has acknowledged an Experience's unload request
     *
     * @param experienceUri The URI associated with the Experience.
     */
    protected void onExperienceUnloadRequested(final String experienceUri, final boolean isRedundantRequest) {
        Log.i(LOG_TAG, "onExperienceUnloadRequested: experience: " + experienceUri + "; isRedundant: " + isRedundantRequest);
    }

    /**
     * Callback triggered when Unity has acknowledged the completed unload of an Experience
     * 
     * @param experienceUri The URI associated with the Experience
     */
    protected void onExperienceUnloaded(final String experienceUri) {
        Log.i(LOG_TAG, "onExperienceUnloaded: " + experienceUri);
    }

    /**
     * Callback triggered when all Experiences have been unloaded.
     *
     * If in single-Experience mode, {@link #experienceLoadFailureCallbackFuture} is
     * monitored so that the unload request is triggered after any
     * onExperienceLoadFailedAsync task has completed.
     */
    protected void onAllExperiencesUnloaded() {
        Log.i(LOG_TAG, "onAllExperiencesUnloaded");

        // if we are using the single-experience launch pattern then we trigger our own unload request
        if (singleExperienceMode) {
            // Unloads after the stored future completes, whether it succeeds or fails. If it has
            // already completed, unload is requested immediately.
            experienceLoadFailureCallbackFuture.whenComplete((x, exception) -> unload());
        }
    }

    /**
     * Request that DaltonPlayer is unloaded.
     *
     * The unload is performed on the main thread. If previous activity info is available then
     * the Unity player is unloaded, after which {@link #onUnityPlayerUnloaded()} brings the previous
     * activity back to the front; otherwise this activity is finished instead.
     *
     * A state variable ensures that only one unload sequence can be in progress at a time.
     */
    public void unload() {
        // The Exception is created only to log the caller's stack.
        Log.i(LOG_TAG, "unload() called", new Exception("stack trace"));
        runOnUiThread(this::unloadInternal);
    }

    public void unloadInternal() {

        // ignore request if we are already unloading
        if (daltonPlayerUnloading) {
            Log.d(LOG_TAG, "Ignoring request to unload - already unloading");
            return;
        }

        // Cleared again only by onDaltonPlayerStopped. Until then every further unload request is
        // ignored.
        daltonPlayerUnloading = true;

        startNamedProgressTask(DALTON_PLAYER_UNLOAD_TASK_NAME);

        // With previousActivity set, onUnityPlayerUnloaded later ends the progress task and
        // returns to that activity. Otherwise the activity is finished, and the progress task
        // started above is not ended here.
        if (previousActivity != null) {
            Log.i(LOG_TAG, "unload: calling UnityPlayer.unload()...");
            mUnityPlayer.unload();
        } else {
            // called without previous activity info -- just finish activity
            Log.i(LOG_TAG, "unload: called without previous activity info -- finishing activity rather than unloading");
            finishAfterTransition();
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
        if (doNotLetUnityKillProcess) {
            Log.w(LOG_TAG, "onUnityPlayerQuitted: doNotLetUnityKillProcess==true so we are not calling superclass method and letting Unity kill the process", new Exception("stack trace"));
        } else {
            Log.w(LOG_TAG, "onUnityPlayerQuitted: calling super.onUnityPlayerQuitted() which will kill this process", new Exception("stack trace"));
            super.onUnityPlayerQuitted();
        }
        // Runs in both branches, after the superclass call where one is made.
        onDaltonPlayerStopped();
    }

    protected void onDaltonPlayerStopped() {
        daltonPlayerStarted = false;
        daltonPlayerUnloading = false;
        endNamedProgressTask(DALTON_PLAYER_UNLOAD_TASK_NAME);
    }

    @Override
    public void onUnityPlayerUnloaded() {
        Log.i(LOG_TAG, "onUnityPlayerUnloaded");
        onDaltonPlayerStopped();

        // bring the previous activity back to the front
        final Intent intent = new Intent().setComponent(new ComponentName(this, previousActivity));
        // previousActivity is non-null here because unloadInternal only unloads Unity when it is
        // set. REORDER_TO_FRONT brings an existing instance of that activity forward rather than
        // creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Sets both {@link #doNotLetUnityKillProcess} and disableUnityPlayerKill, so that Unity quitting
     * does not go through the {@link UnityPlayerActivity#onUnityPlayerQuitted()} mechanism that
     * kills the process while the value is true.
     *
     * @see UnityPlayerActivity#onUnityPlayerQuitted()
     * @param doNotLetUnityKillProcess new value for disableUnityPlayerKill
     */
    public void setDoNotLetUnityKillProcess(final boolean doNotLetUnityKillProcess) {
        Log.d(LOG_TAG, "Setting doNotLetUnityKillProcess and disableUnityPlayerKill to " + doNotLetUnityKillProcess);
        this.doNotLetUnityKillProcess = doNotLetUnityKillProcess;
        // Both flags are kept equal; disableUnityPlayerKill is the superclass field.
        disableUnityPlayerKill = doNotLetUnityKillProcess;
    }

    private DPCompletableFuture<Map<String, String>> getFallbackHttpHeaders(final String uri) {
        // Each call gets its own token. It is checked before the provider is reached and passed to
        // both cancelOnCancellationOf and whenCompleteCancel, so one request's token never touches
        // another's.
        final CancellationToken cancellationToken = CancellationToken.newToken();
        return
                fallbackHttpHeaderProviderFuture.thenCompose(
                    provider -> {
                        CancellationToken.throwIfCancelled(cancellationToken);
                        return provider.apply(uri).cancelOnCancellationOf(cancellationToken);
                    }
                ).whenCompleteCancel(cancellationToken);
    }

    private static HttpHeaderProvider getHttpHeaderProviderNoFallback() {
        final DaltonPlayerActivity instance = currentDaltonPlayerActivity;
        if (instance == null) {
            Log.w(LOG_TAG, "getHttpHeaderProviderNoFallback() failed - no current DaltonPlayerActivity");
            return null;
        }

        final HttpHeaderProvider provider = instance.getHttpHeaderProvider();

        // Identity comparison: returns null while the fallback is in use, so callers only see a
        // provider supplied via the Intent.
        if (provider == instance.fallbackHttpHeaderProvider) {
            return null;
        } else {
            return provider;
        }
    }

    private static DPCompletableFuture<HttpHeaderProvider> getFallbackHttpHeaderProviderFuture() {

        final DaltonPlayerActivity instance = currentDaltonPlayerActivity;
        if (instance == null) {
            Log.w(LOG_TAG, "getFallbackHttpHeaderProviderFuture() failed - no current DaltonPlayerActivity");
            return null;
        }

        return instance.fallbackHttpHeaderProviderFuture;
    }

    /**
     * @param previousActivity The first argument of this method should be the current {@link Activity}, i.e. the one that
     * is starting a DaltonPlayerActivity.
     *
     * @param daltonPlayerActivityClass The Class instance for the {@link DaltonPlayerActivity} subclass to use
     *
     * @param daltonLaunchArgs The launch args to use (one can use {@link Map#of()} to easily initialize this argument),
     * or null if no such args are to be passed.
     *
     * @param daltonLaunchSecrets The launch secrets to use (one can use {@link Map#of()} to easily initialize this argument),
     * or null if no such secrets are to be passed.
     *
     * @return the Intent instance with which to start a {@link DaltonPlayerActivity}.
     */
    public static Intent newDaltonPlayerActivityLaunchIntent(
            final Activity previousActivity,
            final Class<? extends DaltonPlayerActivity> daltonPlayerActivityClass,
            final Map<String, Object> daltonLaunchArgs,
            final Map<String, Object> daltonLaunchSecrets
    ) {
        // boilerplate
        final Intent intent = new Intent();
        intent.setClass(previousActivity.getApplicationContext(), daltonPlayerActivityClass);
        intent.setAction(Intent.ACTION_VIEW);
        // With REORDER_TO_FRONT an existing instance is brought forward and receives the Intent
        // through onNewIntent, which makes onResume handle it again.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra(
                INTENT_EXTRA_PREVIOUS_ACTIVITY,
                previousActivity.getClass().getName()
        );

        // add the launch args iff they were given by the caller
        if (daltonLaunchArgs != null) {
            // Maps that are not Serializable are copied into a HashMap so they can be stored as a
            // Serializable extra.
            intent.putExtra(
                    DaltonPlayerActivity.INTENT_EXTRA_DALTON_LAUNCH_ARGS,
                    daltonLaunchArgs instanceof Serializable ? (Serializable) daltonLaunchArgs : new HashMap<>(daltonLaunchArgs)
            );
        }

        // ...ditto for secrets
        if (daltonLaunchSecrets != null) {
            intent.putExtra(
                    DaltonPlayerActivity.INTENT_EXTRA_DALTON_LAUNCH_SECRETS,
                    daltonLaunchSecrets instanceof Serializable ? (Serializable) daltonLaunchSecrets : new HashMap<>(daltonLaunchSecrets)
            );
        }

        return intent;
    }

    /**
     * @return the currently active DaltonPlayerActivity instance, or null if there is currently no such instance
     * (for example during start-up or shut-down of the host {@link Activity}).
     */
    public static DaltonPlayerActivity currentDaltonPlayerActivity() {
        return currentDaltonPlayerActivity;
    }

    public interface InitFailureCallback {
        /**
         * Initialization failure callback.
         *
         * This method is invoked if and when DaltonPlayer fails to initialize. After the returned future has
         * completed, DaltonPlayer is unloaded.
         *
         * @param daltonPlayerActivity the DaltonPlayerActivity in which initialization failed
         * @return A CompletableFuture instance which will be monitored by the caller of this method for completion.
         */
        CompletableFuture<Void> initFailed(DaltonPlayerActivity daltonPlayerActivity);
    }

    public interface ExperienceLoadFailureCallback {

        /**
         * Experience load failure callback.
         *
         * This method is invoked if and when an Experience fails to load. In single-Experience mode the
         * unload triggered once all Experiences have been unloaded waits for the returned future to complete.
         *
         * @param daltonPlayerActivity the DaltonPlayerActivity in which the Experience failed to load
         * @param experienceUriString the URI associated with the Experience
         * @param exception the cause of the failure
         * @return A CompletableFuture instance which will be monitored by the caller of this method for completion.
         */
        CompletableFuture<Void> experienceLoadFailed(
                DaltonPlayerActivity daltonPlayerActivity,
                String experienceUriString,
                Throwable exception
        );
    }
}
