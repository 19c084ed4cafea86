package com.lorlevik.frontline.auth.appauth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.core.FrontlineUtils;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;

/**
 * Sends the device code verification request (a GET with the app's request headers) on a
 * background thread and hands the HTTP status to the callback on the main thread. Redirects are
 * followed as for every request made through DPUtilities. When no status is received, for example
 * offline or when the bearer token cannot be acquired, the callback gets -1.
 */
public class VerifyUserCodeTask {
    private static final FrontlineLogger log = new FrontlineLogger(VerifyUserCodeTask.class);

    /**
     * Shared by all instances, so verification requests run one at a time.
     */
    private static final ExecutorService executorService = DPUtilities.newSingleThreadExecutor("VerifyUserCodeTask.executorService");

    private final Consumer<Integer> resultCallback;

    public VerifyUserCodeTask(Consumer<Integer> resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void execute(String verifyUrl) {
        executorService.execute(() -> {
            int responseCode = -1;
            URLConnection connection = null;
            try {
                connection = DPUtilities.openConnection(verifyUrl, FrontlineUtils.getHttpHeaderService(), null, null);
                if (connection instanceof HttpURLConnection) {
                    responseCode = ((HttpURLConnection) connection).getResponseCode();
                }
                log.log(Log.DEBUG, "User code verification returned %d", responseCode);
            } catch (Exception e) {
                log.log(Log.ERROR, e, "User code verification request failed");
                FrontlineUtils.interruptThreadIfAppropriate(e);
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            final int result = responseCode;
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.accept(result));
        });
    }
}
