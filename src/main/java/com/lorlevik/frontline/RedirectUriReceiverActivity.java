/*
 * Receives deep-link intents. When this activity is the root of its task, meaning the app was not
 * already running, it forwards the same intent to SplashActivity and finishes. Otherwise it passes
 * the intent's URI to DeepLinkService and finishes when the service's callback fires. It also
 * finishes when a share-logs request returns.
 */
package com.lorlevik.frontline;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.PermissionType;
import com.lorlevik.frontline.service.DeepLinkService;

/**
 * This activity receives and handles deeplink (redirect url) request.
 */

public class RedirectUriReceiverActivity extends AppCompatActivity {

    private static final FrontlineLogger log = new FrontlineLogger(RedirectUriReceiverActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);

        if (isTaskRoot()) {
            // start the app if it is not running
            startAppFromSplashActivity();
            finish();
        } else {
            DeepLinkService.getInstance().handleDeepLinkAction(
                    this, getIntent().getData(), completed -> finish());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the share-logs request code closes this activity; other results leave it open.
        if (requestCode == PermissionType.REQUEST_SHARE_LOGS.requestCode) {
            finish();
        }
    }

    private void startAppFromSplashActivity() {
        log.log(Log.INFO, "startAppFromSplashActivity: %s", getIntent().getData());

        Intent intent = getIntent();
        // The received intent is reused so that its data URI and extras reach the splash screen
        // unchanged.
        intent.setClass(this, SplashActivity.class);
        startActivity(intent);
    }
}
