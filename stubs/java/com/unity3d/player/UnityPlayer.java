// Stand-in for the engine's player view (the engine is not available on these machines).
// Hosts the engine's content in a FrameLayout, keeps the current activity, and hands each
// UnitySendMessage to one replaceable receiver, which a later engine stand-in can take over.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    /**
     * Receives the messages sent to the engine's game objects.
     */
    public interface MessageReceiver {
        void onMessage(String gameObject, String method, String message);
    }

    private static final String LOG_TAG = UnityPlayer.class.getSimpleName();

    /**
     * Default receiver: logs the target only, since some messages carry secrets.
     */
    private static final MessageReceiver LOGGING_RECEIVER = (gameObject, method, message) ->
            Log.d(LOG_TAG, "UnitySendMessage: " + gameObject + "." + method
                    + " (" + (message != null ? message.length() : 0) + " chars)");

    private static volatile MessageReceiver messageReceiver = LOGGING_RECEIVER;

    /**
     * The activity hosting the most recently created player.
     */
    public static Activity currentActivity;

    private final UnityPlayerActivity activity;

    public UnityPlayer(UnityPlayerActivity activity) {
        super(activity);
        this.activity = activity;
        currentActivity = activity;
    }

    /**
     * Replaces the receiver of UnitySendMessage; null restores the logging receiver.
     */
    public static void setMessageReceiver(MessageReceiver receiver) {
        messageReceiver = receiver != null ? receiver : LOGGING_RECEIVER;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messageReceiver.onMessage(gameObject, method, message);
    }

    /**
     * Unloads the engine's content; the hosting activity is told once it is done, on the main
     * thread.
     */
    public void unload() {
        Log.i(LOG_TAG, "unload");
        post(activity::onUnityPlayerUnloaded);
    }
}
