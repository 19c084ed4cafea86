/*
 * Runs the OAuth device-authorization flow for the sign-in screen and publishes its progress as
 * LiveData. fetchCode posts a code request, stores the device code and poll interval from the
 * answer, sets CODE_RETURNED, and starts a countdown that feeds codeExpiresInSeconds once a
 * second. fetchToken needs the device code stored by fetchCode. It schedules one token request
 * after pollInterval seconds and maps the answer to AUTH_PENDING, AUTHENTICATED, TOKEN_EXPIRED or
 * AUTH_ERROR; the observing fragment calls fetchToken again on AUTH_PENDING, which forms the
 * polling loop. A received token is stored and decoded for the user's email. onStop and onCleared
 * cancel the countdown and any waiting poll.
 */
package com.lorlevik.frontline.ui.login;

import android.app.Application;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lorlevik.frontline.auth.devicecode.DeviceCodeToken;
import com.lorlevik.frontline.auth.devicecode.StorageService;
import com.lorlevik.frontline.core.ErrorCode;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.service.APIService;
import com.lorlevik.frontline.service.ConfigService;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCodeViewModel extends AndroidViewModel {
    private static final FrontlineLogger log = new FrontlineLogger(DeviceCodeViewModel.class);
    /**
     * Set by fetchCode from the server's device_code and sent in every token request. It is null
     * until the first code arrives, so fetchToken must follow a successful fetchCode.
     */
    private String deviceCode;
    private CountDownTimer countDownTimer;
    /**
     * Seconds to wait before each token poll, taken from the code response's interval and raised
     * by slow_down answers. optInt makes it 0 when the field is missing, and polls then run
     * without delay.
     */
    private int pollInterval;
    /** Runs the token polls on the main thread; pendingPoll is the one waiting for its delay. */
    private final Handler pollHandler = new Handler();
    private Runnable pendingPoll;
    public enum AuthenticationState {
        UNAUTHENTICATED,
        CODE_RETURNED,
        AUTH_PENDING,
        TOKEN_EXPIRED,
        AUTHENTICATED,
        AUTH_ERROR
    }

    /**
     * setValue must run on the main thread, which is why every completion below is posted through
     * a Handler before it touches these values.
     */
    final MutableLiveData<AuthenticationState> authState = new MutableLiveData<>();
    final MutableLiveData<String> userCode = new MutableLiveData<>();
    final MutableLiveData<Integer> codeExpiresInSeconds = new MutableLiveData<>();

    /**
     * Holds the email decoded from the access token, or the empty string when decoding fails.
     */
    final MutableLiveData<String> userEmail = new MutableLiveData<>();

    public DeviceCodeViewModel(@NonNull Application application) {
        super(application);
        // Starting at UNAUTHENTICATED makes the observing fragment request a code as soon as it
        // observes this state.
        authState.setValue(AuthenticationState.UNAUTHENTICATED);
    }

    private String createCodeRequest() {
        String clientId = ConfigService.getInstance().getClientId();
        StringBuilder scopeBuilder = new StringBuilder();
        // Each scope is followed by a space, so the scopes openid and email become "openid email "
        // with a trailing space.
        for (String scope : ConfigService.getInstance().getScopes()) {
            scopeBuilder.append(scope);
            scopeBuilder.append(' ');
        }
        String scopeValues = scopeBuilder.toString();
        try {
            // A fresh random nonce goes into each request, and a JSONException from put is
            // rethrown unchecked.
            JSONObject jsonObject = new JSONObject()
                    .put("client_id", clientId)
                    .put("nonce", UUID.randomUUID().toString())
                    .put("scope", scopeValues);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    void fetchCode() {
        // The no-argument Handler binds to the calling thread's Looper, so the completion runs on
        // the thread that called fetchCode, which is the main thread when the fragment calls it.
        Handler handler = new Handler();
        String jsonRequestData = createCodeRequest();

        APIService.getInstance().getDeviceFlowCode(jsonRequestData)
            .whenCompleteAsync((result, ex) -> {
                if (ex == null) {
                    // store the result
                    userCode.setValue(result.optString("user_code"));
                    deviceCode = result.optString("device_code");
                    // A missing expires_in reads as 0 through optInt, which gives a zero-length
                    // countdown.
                    int expiresIn = result.optInt("expires_in");
                    pollInterval = result.optInt("interval");

                    // CODE_RETURNED is set after pollInterval is stored, so the fragment's first
                    // token poll is scheduled with the new interval.
                    authState.setValue(AuthenticationState.CODE_RETURNED);
                    log.log(Log.DEBUG, "Code received %s", userCode.getValue());
                    startTimer(expiresIn);
                } else {
                    log.e("Failed to get device flow code", ex);
                    authState.setValue(AuthenticationState.AUTH_ERROR);
                }
            }, handler::post);
    }

    private String createTokenRequest() {
        String clientId = ConfigService.getInstance().getClientId();
        String grantType = ConfigService.getInstance().getDeviceCodeGrantType();
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("grant_type", grantType)
                    .put("client_id", clientId)
                    .put("device_code", deviceCode);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    void fetchToken() {
        // The request body is built now, before the delay, so it carries the device code current
        // at scheduling time.
        String jsonRequestData = createTokenRequest();

        // Waits pollInterval seconds before each request, for example 5000 ms for an interval of
        // 5. Each accepted slow_down adds 5000 ms. A poll still waiting is replaced, so one chain
        // of polls runs even when a new view observes the state again.
        pollHandler.removeCallbacks(pendingPoll);
        pendingPoll = () -> APIService.getInstance().getDeviceFlowToken(false, jsonRequestData)
            .whenCompleteAsync((result, ex) -> {
            if (ex == null) {
                // optString returns an empty string when error is absent; any value other than the
                // two handled below, including that empty string, takes the token branch.
                String errorResponse = result.optString("error");

                if(errorResponse.equals("authorization_pending")) {
                    log.log(Log.DEBUG, "Auth pending..");
                    authState.setValue(AuthenticationState.AUTH_PENDING);
                } else if(errorResponse.equals("slow_down")) {
                    // increase the poll interval by 5 seconds while the code is still valid long enough
                    int timerSecondsRemaining = codeExpiresInSeconds.getValue();
                    // The interval grows only while more than interval + 5 seconds remain, for
                    // example interval 5 with 8 seconds left stays at 5. AUTH_PENDING then makes
                    // the fragment schedule the next poll.
                    if(timerSecondsRemaining > pollInterval + 5) {
                        log.log(Log.DEBUG, "Slow down timer by 5 seconds, effective poll interval is " + pollInterval);
                        pollInterval += 5;
                    }
                    authState.setValue(AuthenticationState.AUTH_PENDING);
                }
                else {
                    DeviceCodeViewModel.log.log(Log.DEBUG,"Token received.");

                    // Stopping the countdown first keeps it from reaching zero and making the
                    // fragment request a new code after sign-in.
                    stopTimer();

                    DeviceCodeToken deviceCodetoken = new DeviceCodeToken();
                    deviceCodetoken.build(result);
                    // The token is written to storage before the email check, so it is kept even
                    // when this branch ends in AUTH_ERROR.
                    StorageService.writeToken(getApplication(), deviceCodetoken);
                    String emailId = getUserEmailId(deviceCodetoken.getAccessToken());
                    if(emailId != null) {
                        // authState is set before userEmail, and setValue notifies active
                        // observers at once, so an authState observer runs while userEmail still
                        // holds its earlier value.
                        authState.setValue(AuthenticationState.AUTHENTICATED);
                        this.userEmail.setValue(emailId);
                    }
                    else{
                        authState.setValue(AuthenticationState.AUTH_ERROR);
                        this.userEmail.setValue("");
                    }
                }
            } else {
                // A PAGE_NOT_FOUND error on the token call is treated as an expired code; every
                // other failure becomes AUTH_ERROR.
                ErrorCode errorCode = ErrorCode.getErrorCode(ex);
                if (errorCode == ErrorCode.PAGE_NOT_FOUND) {
                    log.log(Log.ERROR, "Token has expired");
                    authState.setValue(AuthenticationState.TOKEN_EXPIRED);
                } else {
                    log.log(Log.ERROR, ex, "Error while fetching token");
                    authState.setValue(AuthenticationState.AUTH_ERROR);
                }
            }
        }, pollHandler::post);
        // pendingPoll is both stored and posted, so a later fetchToken or onStop can remove it
        // while it still waits.
        pollHandler.postDelayed(pendingPoll, pollInterval * 1000);
    }

    /**
     *
     * @param encodedToken the JWT access token to decode
     * @return the user email address, or null if it cannot be extracted
     */
    public String getUserEmailId(String encodedToken) {
        // Reads a JWT payload: the token is split on dots, the second segment is decoded from
        // URL-safe Base64 as UTF-8 JSON, and its email claim is returned. For a token a.b.c, the
        // segment b is decoded.
        String[] parts = encodedToken.split("\\.");
        // An empty token or one without a dot also sets AUTH_ERROR here; the caller then sets it
        // again and clears userEmail.
        if (Objects.equals(encodedToken.trim(), "") || parts.length < 2) {
            log.log(Log.ERROR, "Token is not in expected format or empty");
            authState.setValue(AuthenticationState.AUTH_ERROR);
            return null;
        }
        String payload = parts[1];
        String decoded = new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(decoded);
            // With a null fallback, optString returns null when the claim is missing, and the
            // caller treats that as failure.
            return json.optString("email", null);
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Error while parsing json to extract user emailId");
                return null;
        }
    }

    private void startTimer(int seconds) {
        // Counts down the code's lifetime with one tick per second; seconds * 1000 is int
        // arithmetic, so 600 seconds gives 600000 ms.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 599950 ms remaining is published as 599 seconds;
                // the range check keeps published values between 0 and the full lifetime.
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                log.log(Log.DEBUG, "Timer --- Actual: " + millisUntilFinished + ", calculated:" + secondsRemaining);
                if(secondsRemaining >=0 && secondsRemaining <= seconds) {
                    codeExpiresInSeconds.setValue(secondsRemaining);
                }
            }

            // Finishing only logs; the fragment reacts to the published tick values, not to this
            // callback.
            public void onFinish() {
                log.log(Log.DEBUG, "timer stopped.");
            }
        };
        countDownTimer.start();
        log.log(Log.DEBUG, "timer started.");
    }

    private void stopTimer() {
        // The null check turns repeated calls into no-ops, such as onStop running after a received
        // token has already stopped the timer.
        if (countDownTimer != null) {
            log.log(Log.DEBUG, "stopTimer called");
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Stops the countdown and drops a token poll still waiting for its delay.
     */
    void onStop() {
        // The countdown and any poll still waiting for its delay are cancelled; a poll whose
        // request is already sent still completes.
        stopTimer();
        pollHandler.removeCallbacks(pendingPoll);
    }

    @Override
    protected void onCleared() {
        // Clearing the ViewModel runs the same cleanup, so the timer and the pending poll do not
        // outlive it.
        onStop();
        super.onCleared();
    }
}
