package com.lorlevik.vuforia.dpuc.util;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;

/**
 * Exception thrown when making a resource request resulted in HTTP response having a response code
 * that did not indicate success.
 */
public final class HttpResponseException extends IOException {
    private static final String LOG_TAG = "HttpResponseException";

    /**
     * The url of the resource that is being requested, unmodified.
     */
    public final String url;

    /**
     * HTTP response code returned as part of making resource request.
     */
    public final int httpResponseCode;

    /**
     * HTTP response message returned as part of making resource request.
     */
    public final String httpResponseMessage;


    /**
     * Creates new exception instance.
     *
     * @param httpURLConnection The {@link HttpURLConnection} to use to access an HTTP resource.
     *     It should already have been {@link HttpURLConnection#connect connected}.
     * @param responseCode HTTP response code received when requesting a resource from connection.
     */
    public HttpResponseException(HttpURLConnection httpURLConnection, int responseCode) {
        // The URL and message are read from the connection. A failure to read the message gives
        // null rather than an exception here.
        this(httpURLConnection.getURL().toString(), responseCode, getResponseMessage(httpURLConnection));
    }

    public HttpResponseException(String url, int httpResponseCode, String httpResponseMessage) {
        this.url = url;
        this.httpResponseCode = httpResponseCode;
        this.httpResponseMessage = httpResponseMessage;
    }

    @Override
    public String getMessage() {
        return String.format("url=%s, httpResponseCode=%s, httpResponseMessage=%s",
                url, httpResponseCode, httpResponseMessage);
    }

    @Nullable
    private static String getResponseMessage(HttpURLConnection httpURLConnection) {
        try {
            return httpURLConnection.getResponseMessage();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to get response message", e);
            return null;
        }
    }


    /**
     * Whether this {@code HttpResponseException} has same values for various properties as those of another
     * {@link HttpResponseException}.
     *
     * @param other The other {@link HttpResponseException} to compare with this one.
     * @return {@code true} if this {@code HttpResponseException} has same values for various properties as those
     * of {@code other} {@link HttpResponseException}.
     */
    @Override
    public boolean equals(Object other) {
        // Only url, code and message are compared. Cause and stack trace are ignored.
        if (!(other instanceof HttpResponseException)) {
            return false;
        }
        final HttpResponseException that = (HttpResponseException)other;
        return Objects.equals(url, that.url)
                && Objects.equals(httpResponseCode, that.httpResponseCode)
                && Objects.equals(httpResponseMessage, that.httpResponseMessage);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal exceptions hash alike.
        return Objects.hash(url, httpResponseCode, httpResponseMessage);
    }
}
