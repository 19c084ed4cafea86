/*
 * Holds the process-wide AppAuth AuthState in memory and mirrors every change into encrypted
 * shared preferences as JSON. getCurrent loads the stored state once and caches it. replace and
 * both update methods write to storage first and then swap the cached reference. A lock serializes
 * preference reads and writes, and the cache sits in an AtomicReference so that concurrent first
 * reads settle on one object.
 */
package com.lorlevik.frontline.auth.appauth;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.service.EncryptService;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class AuthStateManager {

    private static final FrontlineLogger log = new FrontlineLogger(AuthStateManager.class);

    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";


    /**
     * Held through a weak reference, so once no caller keeps the manager it can be collected, and
     * getInstance then builds a new one that reloads the state from storage.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> INSTANCE_REF =
            new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences sharedPreferences;
    private final ReentrantLock mPrefsLock;
    private final AtomicReference<AuthState> mCurrentAuthState;

    public static AuthStateManager getInstance() {
        AuthStateManager manager = INSTANCE_REF.get().get();
        if (manager == null) {
            manager = new AuthStateManager();
            INSTANCE_REF.set(new WeakReference<>(manager));
        }

        return manager;
    }

    private AuthStateManager() {
        sharedPreferences = EncryptService.getEncryptedSharedPreference(STORE_NAME);
        mPrefsLock = new ReentrantLock();
        mCurrentAuthState = new AtomicReference<>();
    }

    @AnyThread
    @NonNull
    AuthState getCurrent() {
        if (mCurrentAuthState.get() != null) {
            return mCurrentAuthState.get();
        }

        AuthState state = readState();
        // If another thread cached a state first, that state is returned and the freshly read copy
        // is dropped, so all callers share one object.
        if (mCurrentAuthState.compareAndSet(null, state)) {
            return state;
        } else {
            return mCurrentAuthState.get();
        }
    }

    @AnyThread
    void replace(@NonNull AuthState state) {
        // Storage is written before the cache, and writeState throws if the commit fails, which
        // leaves the cached state unchanged.
        writeState(state);
        mCurrentAuthState.set(state);
    }

    @AnyThread
    void updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        // Mutates the shared cached object in place, then persists it through replace.
        current.update(response, ex);
        replace(current);
    }

    @AnyThread
    void updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        replace(current);
    }

    @AnyThread
    @NonNull
    private AuthState readState() {
        mPrefsLock.lock();
        try {
            String currentState = sharedPreferences.getString(KEY_STATE, null);
            if (currentState == null) {
                // Nothing stored yields an empty, unauthorized AuthState rather than null.
                return new AuthState();
            }

            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                log.log(Log.WARN,"Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    @AnyThread
    private void writeState(@Nullable AuthState state) {
        mPrefsLock.lock();
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (state == null) {
                editor.remove(KEY_STATE);
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString());
            }

            // commit() writes synchronously and returns false on failure, which is turned into an
            // exception for the caller.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

}
