/*
 * Builds the HTTP header map for a request URL asynchronously. Each call adds the app session id
 * when there is one, a fresh random correlation id and a fixed requested-with value. When the URL
 * host equals the configured host name, it also asks the authentication service for a token and
 * completes only once the token callback adds a bearer Authorization header. A malformed URL, any
 * thrown error or a null token makes the returned future fail, and its outcome is logged.
 */
package com.lorlevik.frontline.service;

import android.util.Log;

import com.lorlevik.frontline.auth.AuthenticationServiceProvider;
import com.lorlevik.frontline.core.FrontlineLogger;
import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpHeaderProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class HeaderProvider implements HttpHeaderProvider
{
    private static final FrontlineLogger log = new FrontlineLogger(HeaderProvider.class);
    /**
     * Shared instance for getInstance; the constructor stays public, so other instances can also
     * be made.
     */
    private static final HeaderProvider instance = new HeaderProvider();

    public HeaderProvider()
    {
        log.log(Log.DEBUG, "HeaderProvider instantiated");
    }

    public static HeaderProvider getInstance()
    {
        return instance;
    }

    @Override
    public DPCompletableFuture<Map<String, String>> apply(String urlString)
    {
        log.log(Log.VERBOSE, "Collecting request headers for %s ...", urlString);
        DPCompletableFuture<Map<String, String>> futureHeaders = new DPCompletableFuture<>();
        try
        {
            URL url = new URL(urlString);
            String urlHost = url.getHost();
            // Filled before the token request so that the callback only has to add Authorization
            // and complete.
            Map<String, String> headers = new HashMap<>();

            String appSessionId = CustomerEventService.getInstance().getAppSessionId();
            if (appSessionId != null)
            {
                headers.put("X-app-session-id", appSessionId);
            }
            headers.put("X-correlation-id", UUID.randomUUID().toString());
            headers.put("X-requested-with", "com.lorlevik.frontline");

            String configHostName = ConfigService.getInstance().getHostName();
            // Only the configured host gets the bearer token; any other host receives the request
            // without Authorization.
            if (configHostName != null && Objects.equals(configHostName, urlHost))
            {
                AuthenticationServiceProvider.getInstance().getAuthenticationService().getToken(token ->
                {
                    // A token that arrives after the future has already finished, for example
                    // after cancellation or a repeated callback, is dropped.
                    if (futureHeaders.isDone())
                    {
                        return;
                    }

                    if (token != null)
                    {
                        headers.put("Authorization", "Bearer " + token);
                        futureHeaders.complete(headers);
                    }
                    else
                    {
                        futureHeaders.completeExceptionally(new FailedToAcquireTokenException());
                    }
                });
            }
            else
            {
                futureHeaders.complete(headers);
            }
        }
        catch (Throwable t)
        {
            // Catches the MalformedURLException from parsing urlString as well as any failure in
            // the service lookups, and reports it through the future instead of throwing.
            futureHeaders.completeExceptionally(t);
        }

        // Logs the outcome, telling cancellation apart from real failure, and returns the future
        // produced by whenComplete, which ends with the same value or error.
        return futureHeaders.whenComplete((value, t) ->
        {
            futureHeaders.cancel(true);
            if (t == null)
            {
                log.log(Log.VERBOSE, "Done collecting request headers for %s", urlString);
            }
            else if (DPUtilities.isCausedByCancellation(t))
            {
                log.log(Log.VERBOSE, "Collection of request headers for %s cancelled", urlString);
            }
            else
            {
                log.log(Log.ERROR, t, "Collection of request headers for %s failed", urlString);
            }
        });
    }

    /**
     * Used when the authentication service delivers a null token for a request to the configured
     * host.
     */
    public final static class FailedToAcquireTokenException extends AuthenticationException
    {
        public FailedToAcquireTokenException()
        {
            super("Failed to acquire bearer token");
        }
    }
}
