/*
 * Static helpers that wrap the AndroidX security library to produce encrypted shared preferences
 * and encrypted files. Both are protected by one master key kept in the Android Keystore.
 */
package com.lorlevik.frontline.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.lorlevik.frontline.core.FrontlineApplication;
import com.lorlevik.frontline.core.FrontlineLogger;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public final class EncryptService {

    private final static FrontlineLogger log = new FrontlineLogger(EncryptService.class);

    private EncryptService() {
    }

    /**
     * MasterKeys.getOrCreate creates this AES-256-GCM key on first use and returns the same alias
     * afterwards, so all preference sets and files share it.
     */
    private static final KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
    private static final EncryptedFile.FileEncryptionScheme fileEncryptionScheme =
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB;

    /**
     * Preference keys use AES-SIV, which is deterministic so a key can still be looked up, and
     * values use AES-GCM. Returns null on key or I/O failure, so callers must check the result.
     */
    public static SharedPreferences getEncryptedSharedPreference(final String fileName) {
        try {
            return EncryptedSharedPreferences.create(
                    fileName,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    FrontlineApplication.getContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            log.log(Log.ERROR, e, "Error while getting encrypted shared preference");
            return null;
        }
    }

    public static EncryptedFile getEncryptedFile(final Context context, final File file) {
        try {
            final String mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);
            // File content is encrypted in 4 KB segments with keys derived by HKDF; any failure
            // returns null.
            return new EncryptedFile.Builder(file, context, mainKeyAlias, fileEncryptionScheme).build();
        } catch (GeneralSecurityException | IOException e) {
            log.log(Log.ERROR, e, "Error while getting encrypted file");
            return null;
        }
    }
}
