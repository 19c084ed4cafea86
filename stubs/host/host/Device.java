// Host stand-in for the phone's system side under Robolectric, which starts activities only when
// told to: the activity manager that starts each activity the app asks for (in this app or, through
// its intent filters, from a link), pauses and resumes the ones below, and hands results back to
// the caller; the system's permission dialog, answered as the user chooses; and the browser
// (Browser), whose pages the stand-in servers answer; and the phone's network connection, which can
// be turned off and on. What leaves the phone's apps (settings, share sheets) is kept in `outside`.
// At each start it also puts on the phone what Robolectric leaves out: Play services
// (ShadowGoogleSignatureVerifier), the media store (MediaStoreProvider), the public folders on the
// shared storage and free space on the app's storage. The tests and the start command drive the
// app through it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class Device {

    /** What the user answers in the system's permission dialog. */
    public boolean allowPermissions = true;
    /** Whether the user completes the pages the browser shows, or closes the browser instead. */
    public boolean completeBrowserPages = true;
    /** Intents for other apps (settings, share sheets, pages left open in the browser), in order. */
    public final List<Intent> outside = new ArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Task> tasks = new ArrayList<>();
    private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    /** The phone's network while it is on. */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    /** One activity on the back stack; controller is null for a page open in the browser. */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;
        final Intent intent;

        Task(ActivityController<? extends Activity> controller, Task caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    public Device() {
        Browser.install(context);
        ShadowGoogleSignatureVerifier.install(context);
        MediaStoreProvider.install();
        // the public folders (Documents, ...) lie on the shared storage, as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the app's storage: 32 GiB, half of it free
        ShadowStatFs.registerStats(context.getDataDir(), 8 * 1024 * 1024, 4 * 1024 * 1024, 4 * 1024 * 1024);
    }

    /** Taps the app's icon: starts the manifest's launcher activity. */
    public Activity startApp() {
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Opens a link (or starts an activity) from outside the app, as the system would. */
    public Activity launch(Intent intent) {
        start(null, -1, intent);
        settle();
        return top();
    }

    public Activity top() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).controller != null) {
                return tasks.get(i).activity();
            }
        }
        return null;
    }

    /** The activity on top, which must be of the given type. */
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("Expected " + type.getSimpleName() + " on top, found " + top);
        }
        return type.cast(top);
    }

    /** Runs what the main thread has to do and answers what the app asked of the system. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!step()) {
                return;
            }
        }
    }

    /** Lets background work and the main thread run until the condition holds. */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; top activity: " + top());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // the phone's clock runs on while the app waits
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits until an activity of the given type is on top, and returns it. */
    public <T extends Activity> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /**
     * Turns the phone's network off (no active network, as in airplane mode) or back on, and
     * broadcasts the connectivity change to the apps, as the system does.
     */
    public void setNetworkOn(boolean on) {
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle();
    }

    /** The back button. */
    public void pressBack() {
        Task top = tasks.get(tasks.size() - 1);
        if (top.controller == null) {
            finish(top);
        } else {
            top.activity().onBackPressed();
        }
        settle();
    }

    /** One round over the stack; true when something changed. */
    private boolean step() {
        // Robolectric keeps one list of started activities for the whole app: the activity in
        // front is taken to be the one that asked.
        Task front = topActivityTask();
        ShadowActivity.IntentForResult started = front == null ? null
                : shadowOf(front.activity()).getNextStartedActivityForResult();
        if (started != null) {
            shadowOf(front.activity()).getNextStartedActivity();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                answerPermissions(front, started);
            } else {
                start(front, started.requestCode, started.intent);
            }
            return true;
        }
        for (Task task : new ArrayList<>(tasks)) {
            if (task.controller != null && (task.activity().isFinishing() || task.activity().isDestroyed())) {
                finish(task);
                return true;
            }
        }
        return false;
    }

    /** The system's permission dialog in front of the activity, answered as the user chooses. */
    private void answerPermissions(Task task, ShadowActivity.IntentForResult request) {
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        pause(task);
        int[] results = new int[permissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allowPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        task.activity().onRequestPermissionsResult(request.requestCode, permissions, results);
        resume(task);
    }

    private void start(Task caller, int requestCode, Intent intent) {
        if (Browser.handles(context, intent)) {
            openInBrowser(caller, intent);
            return;
        }
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(context.getPackageManager());
        if (component == null || !component.getPackageName().equals(context.getPackageName())) {
            outside.add(intent);
            return;
        }
        Task running = runningTask(component);
        if (running != null && reusesRunning(component, intent)) {
            bringBack(running, intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Task below = topTask();
        if (below != null && below.controller != null) {
            pause(below);
        }
        Task task = new Task(Robolectric.buildActivity(type, intent.setComponent(component)), caller, requestCode, intent);
        // the first activity of the app's task is its root (a link opened while the app is not running)
        shadowOf(task.activity()).setIsTaskRoot(topActivityTask() == null);
        tasks.add(task);
        task.controller.setup();
        if (below != null && below.controller != null && !below.activity().isFinishing()) {
            stop(below);
        }
        System.out.println("Reached " + type.getSimpleName());
    }

    private void openInBrowser(Task caller, Intent intent) {
        if (caller != null && caller.controller != null) {
            stop(caller);
        }
        Task page = new Task(null, caller, -1, intent);
        tasks.add(page);
        if (!completeBrowserPages) {
            outside.add(intent);
            return;
        }
        Uri appLink;
        try {
            appLink = Browser.open(intent.getData());
        } catch (UnknownHostException e) {
            // a site beyond the stand-ins: the page stays open, saying it can't be reached
            appLink = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (appLink == null) {
            outside.add(intent);
            return;
        }
        start(null, -1, new Intent(Intent.ACTION_VIEW, appLink).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    private boolean reusesRunning(ComponentName component, Intent intent) {
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            return true;
        }
        try {
            int launchMode = context.getPackageManager().getActivityInfo(component, 0).launchMode;
            return launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Delivers a new intent to a running activity, closing what lies above it. */
    private void bringBack(Task running, Intent intent) {
        for (int i = tasks.size() - 1; tasks.get(i) != running; i--) {
            Task above = tasks.get(i);
            if (above.controller != null && !above.activity().isFinishing()) {
                above.activity().finish();
            }
            remove(above);
        }
        running.controller.newIntent(intent);
        resume(running);
    }

    private void finish(Task task) {
        boolean wasTop = task == topTask();
        if (task.controller != null && task.caller != null && task.requestCode >= 0 && tasks.contains(task.caller)) {
            ShadowActivity shadow = shadowOf(task.activity());
            shadowOf(task.caller.activity()).receiveResult(task.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        remove(task);
        Task top = topTask();
        if (wasTop && top != null && top.controller != null) {
            resume(top);
        }
    }

    private void remove(Task task) {
        tasks.remove(task);
        if (task.controller != null && !task.activity().isDestroyed()) {
            stop(task);
            task.controller.destroy();
        }
    }

    private static Stage state(Task task) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(task.activity());
    }

    private static void pause(Task task) {
        if (state(task) == Stage.RESUMED) {
            task.controller.pause();
        }
    }

    private static void stop(Task task) {
        pause(task);
        if (state(task) == Stage.PAUSED || state(task) == Stage.STARTED) {
            task.controller.stop();
        }
    }

    private static void resume(Task task) {
        Activity activity = task.activity();
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (state(task) == Stage.STOPPED) {
            task.controller.restart().start();
        }
        if (state(task) == Stage.STARTED || state(task) == Stage.PAUSED || state(task) == Stage.CREATED) {
            task.controller.resume();
        }
    }

    private Task runningTask(ComponentName component) {
        for (Task task : tasks) {
            if (task.controller != null && task.intent.getComponent() != null
                    && task.intent.getComponent().getClassName().equals(component.getClassName())) {
                return task;
            }
        }
        return null;
    }

    private Task topActivityTask() {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).controller != null) {
                return tasks.get(i);
            }
        }
        return null;
    }

    private Task topTask() {
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
    }
}
