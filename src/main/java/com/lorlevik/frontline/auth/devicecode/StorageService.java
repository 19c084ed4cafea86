/*
 * Persists a single DeviceCodeToken as a Java-serialized object inside an encrypted file named
 * token.dat in the app's files directory, with a static in-memory copy. readToken returns the
 * cached copy when present, otherwise deserializes the file; a token read from disk is not cached,
 * so each call re-reads the file until writeToken runs. writeToken deletes the old token before
 * writing the new one, and deleteToken clears both the cache and the file. Failures are logged and
 * produce a null read or a skipped write.
 */
package com.lorlevik.frontline.auth.devicecode;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;

import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.frontline.service.EncryptService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.GeneralSecurityException;

/**
 * The type Storage service.
 */
public class StorageService {
    private static final FrontlineLogger log = new FrontlineLogger(StorageService.class);

    private static final String tokenFileName = "token.dat";

    /**
     * Shared cache for the whole process; set only by a successful writeToken and cleared by
     * deleteToken.
     */
    private static DeviceCodeToken token = null;

    /***
     * Delete token file.
     *
     * @param context the context
     */
    static void deleteToken(Context context) {
        // The cache is cleared first, so it is empty even if the file delete below fails.
        token = null;
        File tokenFile = new File(context.getFilesDir(), tokenFileName);
        if (tokenFile.exists()) {
            log.log(Log.DEBUG, "Deleting existing token file..");
            boolean deleted = tokenFile.delete();
            if (!deleted) {
                log.log(Log.ERROR, "Unable to delete token file");
            }
        }
    }

    /***
     * Write device flow token.
     *
     * @param context the context
     * @param deviceCodeToken the device code token
     */
    public static void writeToken(Context context, DeviceCodeToken deviceCodeToken) {
        // Deleting first is required because EncryptedFile refuses to open output for a file that
        // already exists; it also means a failed write leaves no stored token at all.
        deleteToken(context);
        try {
            EncryptedFile encryptedFile = EncryptService.getEncryptedFile(context, new File(context.getFilesDir(), tokenFileName));

            if (encryptedFile == null) {
                log.log(Log.ERROR, "Unable to get encryptedFile for writing token");
                return;
            }

            try (FileOutputStream fos = encryptedFile.openFileOutput();
                 BufferedOutputStream bos = new BufferedOutputStream(fos);
                 ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(deviceCodeToken);
            }
            // The cache is updated only after the streams close without error, so it never holds a
            // token that failed to reach disk.
            token = deviceCodeToken;

        } catch (GeneralSecurityException e) {
            log.log(Log.ERROR, "GeneralSecurityException for write token", e);
        } catch (IOException e) {
            log.log(Log.ERROR, "IOException for write token", e);
        }

    }

    /***
     * Read device flow token.
     *
     * @param context the context
     */
    static DeviceCodeToken readToken(Context context) {
        // A cached token skips both file access and decryption.
        if (token != null) {
            return token;
        }

        File tokenFile = new File(context.getFilesDir(), tokenFileName);
        // A missing file is the normal state before the first login or after logout.
        if (!tokenFile.exists()) {
            log.log(Log.ERROR, "Token file not found..");
            return null;
        }
        try {
            EncryptedFile encryptedFile = EncryptService.getEncryptedFile(context, tokenFile);

            if (encryptedFile == null) {
                log.log(Log.ERROR, "Unable to get encryptedFile for reading token");
                return null;
            }

            try (FileInputStream fis = encryptedFile.openFileInput();
                 BufferedInputStream bis = new BufferedInputStream(fis);
                 ObjectInputStream ois = new ObjectInputStream(bis)) {

                return (DeviceCodeToken) ois.readObject();
            }

        } catch (GeneralSecurityException e) {
            log.log(Log.ERROR, "GeneralSecurityException for read token", e);
        } catch (IOException e) {
            log.log(Log.ERROR, "IOException for read token", e);
        } catch (ClassNotFoundException e) {
            log.log(Log.ERROR, "ClassNotFoundException for read token", e);
        }

        // Every failure path, whether key, decryption, I/O or unknown class, returns null, which
        // callers treat the same as no token.
        return null;
    }
}
