// Stand-in for the engine's host activity (the engine is not available on these machines).
// Creates the UnityPlayer as the content view and offers the unload and quit callbacks that
// DaltonPlayerActivity overrides.
package com.unity3d.player;

import android.os.Bundle;
import android.os.Process;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity {

    protected UnityPlayer mUnityPlayer;

    /**
     * While true, the engine quitting does not kill the process.
     */
    protected boolean disableUnityPlayerKill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Called once the engine has unloaded after {@link UnityPlayer#unload()}.
     */
    public void onUnityPlayerUnloaded() {
    }

    /**
     * Called when the engine quits: kills this process unless disableUnityPlayerKill is set.
     */
    public void onUnityPlayerQuitted() {
        if (!disableUnityPlayerKill) {
            Process.killProcess(Process.myPid());
        }
    }
}
