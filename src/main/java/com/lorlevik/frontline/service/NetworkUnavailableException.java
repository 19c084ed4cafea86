/*
 * Defines an IOException for failures put down to missing network access, together with helpers
 * that decide whether to wrap another throwable in it. Wrapping happens only for http or https
 * URLs, when the error is not already caused by this type, when no HTTP response code other than
 * -1 is present, and when DPUtilities reports offline mode. In every other case the original
 * throwable is returned unchanged. wrapExceptionsAsAppropriate applies the same rule to the
 * failure of a future.
 */
package com.lorlevik.frontline.service;

import android.net.Uri;

import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpResponseException;

import java.io.IOException;

public final class NetworkUnavailableException extends IOException
{
    public NetworkUnavailableException()
    {
        super("Failure apparently due to lack of network access");
    }

    public NetworkUnavailableException(Throwable cause)
    {
        super("Failure apparently due to lack of network access", cause);
    }

    public static Throwable wrapAsAppropriate(Throwable throwable, String url)
    {
        Throwable wrappedThrowable;

        if (!isNetworkUrl(url))
        {
            wrappedThrowable = throwable;
        }
        else if (DPUtilities.isCausedBy(throwable, NetworkUnavailableException.class))
        {
            wrappedThrowable = throwable;
        }
        else
        {
            HttpResponseException httpResponseException = DPUtilities.getCauseOfType(throwable, HttpResponseException.class);
            // A real response code means the server answered, so the network is not blamed; -1 is
            // treated as no response at all.
            if (httpResponseException != null && httpResponseException.httpResponseCode != -1)
            {
                wrappedThrowable = throwable;
            }
            else if (!DPUtilities.isOfflineMode())
            {
                wrappedThrowable = throwable;
            }
            else
            {
                wrappedThrowable = new NetworkUnavailableException(throwable);
            }
        }

        return wrappedThrowable;
    }

    /**
     * Only failures are changed; a successful value passes through untouched, and the possibly
     * wrapped error is rethrown to later stages.
     */
    public static <T> DPCompletableFuture<T> wrapExceptionsAsAppropriate(DPCompletableFuture<T> future, String url)
    {
        return future.
            exceptionally(throwable ->
            {
                throwable = wrapAsAppropriate(throwable, url);
                DPUtilities.rethrowFromContinuation(throwable);
                return null;
            });
    }

    private static boolean isNetworkUrl(String url)
    {
        if (url == null)
        {
            return false;
        }

        String protocol = Uri.parse(url).getScheme();

        if (protocol == null)
        {
            return false;
        }

        switch (protocol)
        {
            case "http":
            case "https":
                return true;
            default:
                return false;
        }
    }
}
