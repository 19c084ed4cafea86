/*
 * Hosts a WebView that loads the URL given as the launching intent's data and watches its
 * navigations and resource requests. When a request URL starts with the configured redirect URI,
 * it hands that URI to AppAuth's AuthorizationManagementActivity as the authorization response and
 * closes itself. Separately, a background worker waits five seconds and then, on the UI thread,
 * broadcasts the current help-command list followed by a UI refresh request. The nested client
 * holds the activity so it can start the handoff and finish the activity from inside the WebView
 * callbacks.
 */
package com.lorlevik.frontline.auth.appauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.R;
import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.frontline.service.ConfigService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.openid.appauth.AuthorizationManagementActivity;

/**
 * Browser activity.
 *
 * <p>Loads the URL passed in the intent data and hands a request to the configured
 * {@code redirect_uri} over to AppAuth.</p>
 */
public class BrowserActivity extends AppCompatActivity {

    private static final FrontlineLogger log = new FrontlineLogger(BrowserActivity.class);
    private WebView webView;
    /**
     * Keys are ordered by a locale-sensitive Collator rather than by raw string order, so the list
     * broadcast by updateVoiceCommandHelp follows that order; only the key set is read here.
     */
    private final Map<String, Set<Object>> voiceCommandsToOwnersMap = new TreeMap<>(Collator.getInstance());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = findViewById(R.id.browser_web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true); // javascript is not enabled by default
        webView.setWebViewClient(new FrontlineWebViewClient(this));
        // Posting defers the loads to the view's message queue; about:blank loads first, then the
        // intent data, which must be non-null or toString throws inside the posted runnable.
        webView.post(() -> {
            webView.loadUrl("about:blank");
            webView.loadUrl(getIntent().getData().toString());
        });

        // The five-second wait runs on a separate worker so the UI thread is not blocked; an
        // interrupt is only logged, and the broadcasts then go out without waiting the full time.
        DPUtilities.newSingleThreadExecutor("BrowserActivity.waitAndRefreshVoiceCmdsWorker").execute(() -> {
            try {
                // wait a while before refreshing voice commands
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                log.log(Log.ERROR, e, "Interrupted Error while waiting for updating RW voice command");
            }
            // Help commands are sent before the refresh request, and both are skipped by the
            // helper once the activity is destroyed.
            FrontlineUtils.runOnUiThreadIfNotDestroyed(BrowserActivity.this, () -> {
                updateVoiceCommandHelp();
                refreshVoiceCommand();
            });
        });
    }

    /**
     * Copies the map's keys into a list in collator order and broadcasts it through the
     * application context, tagged with this app's package name as the source.
     */
    void updateVoiceCommandHelp() {
        ArrayList<String> voiceCommands = new ArrayList<>(this.voiceCommandsToOwnersMap.keySet());
        Intent broadcastIntent = new Intent("com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS");
        broadcastIntent.putStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS", voiceCommands);
        broadcastIntent.putExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE", FrontlineApplication.getContext().getPackageName());
        FrontlineApplication.getContext().sendBroadcast(broadcastIntent);
    }

    void refreshVoiceCommand() {
        sendBroadcast(new Intent("com.realwear.wearhf.intent.action.REFRESH_UI"));
    }

    /**
     * Static, so the only link to the activity is the explicit field set by the constructor.
     */
    private static final class FrontlineWebViewClient extends WebViewClient {
        final Activity activity;

        FrontlineWebViewClient(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith(ConfigService.getInstance().getRedirectUriString())) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setData(Uri.parse(url));
                // The full URL, query included, is passed to AppAuth so it can read the response
                // parameters; finishing removes the browser from the back stack.
                activity.startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(activity, Uri.parse(url)));
                activity.finish();
            } else {
                super.shouldInterceptRequest(view, request);
            }
            return null;
        }

        /**
         * Does the same redirect handoff for top-level navigations; returning true stops the
         * WebView from loading the redirect itself, while false lets other URLs load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith(ConfigService.getInstance().getRedirectUriString())) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setData(Uri.parse(url));
                activity.startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(activity, Uri.parse(url)));
                activity.finish();
                return true;
            } else {
                super.shouldInterceptRequest(view, request);
            }
            return false;
        }
    }

}
