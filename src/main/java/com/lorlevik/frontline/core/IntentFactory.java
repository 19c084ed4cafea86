package com.lorlevik.frontline.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lorlevik.frontline.LoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class IntentFactory {

    private static final FrontlineLogger log = new FrontlineLogger(IntentFactory.class);

    /**
     * Creates a chooser intent for sending one or multiple files, for example
     * as email attachments.
     *
     * @param context
     *     The context to use to find resources.
     * @param subject
     *     The subject to use for the attachment email.
     * @param files
     *     A non-null list of file pointers to add as attachments.
     * @param mimeType
     *     The mime type of the attached files.
     * @param title
     *     The title to use for the chooser.
     *
     * @return An intent suitable for firing with startActivity()
     */
    public static Intent createSendFilesIntent(Context context,
                                               String subject,
                                               Collection<File> files,
                                               String mimeType,
                                               String title) {
        // The authority must match the FileProvider declared for the app, and every file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException. An
        // empty collection yields a share intent with no streams.
        ArrayList<Uri> uris = new ArrayList<>(files.size());
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, "com.lorlevik.frontline.provider.file", file));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
        // The chooser wraps the share intent, so the user picks the receiving app each time.
        return Intent.createChooser(shareIntent, title);
    }

    public static Intent createLoginActivityIntent(Context context){
        return createNextActivityIntent(context, LoginActivity.class, null);
    }

    /**
     * uri is optional; when it is null, the intent carries no data.
     */
    public static Intent createNextActivityIntent(Context context, Class<?> activityClass, Uri uri){
        log.log(Log.INFO, "Starting next activity " + activityClass.getSimpleName());
        Intent intent = new Intent(context, activityClass);
        if (uri != null) {
            intent.setData(uri);
        }
        return intent;
    }
}
