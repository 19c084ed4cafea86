package com.lorlevik.vuforia.dpuc.customerEvents;

import android.content.Context;
import android.util.Log;

import com.lorlevik.vuforia.customerEvents.CustomerEventService;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpHeaderProvider;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import java9.util.function.Consumer;

public final class CustomerEventsHelper {
	
    /**
     * Set by the first successful compareAndSet and never reset, so later configureService calls
     * do not add a second network listener.
     */
    private static final AtomicBoolean offlineModeManagementEnabled = new AtomicBoolean(false);

    public static void configureService(Context context, String serverHost, String userId, HttpHeaderProvider headerProvider, Consumer<Throwable> eventRecordErrorCallback) {
        configureService(context, CustomerEventService.newUniqueId(), serverHost, userId, headerProvider, eventRecordErrorCallback);
    }

    public static void configureService(Context context, String uniqueId, String serverHost, String userId, HttpHeaderProvider headerProvider, Consumer<Throwable> eventRecordErrorCallback) {
        CustomerEventService service = CustomerEventService.getInstance();
        service.configure(
            context,
            uniqueId,
            serverHost != null ? "https://" + serverHost : null,
            headerProvider != null ? (uri -> getHttpHeaders(headerProvider, uri)) : null,
            eventRecordError -> handleEventRecordError(eventRecordErrorCallback, eventRecordError)
        );
        service.setUserId(userId);
        enableOfflineModeManagement(context);
    }
    
    private static Map<String, String> getHttpHeaders(final HttpHeaderProvider headerProvider, final String uri) {
        try {
            // Any throwable from apply or get is handed to DPUtilities.rethrowFromContinuation;
            // the null return is reached only if that call returns normally.
            return headerProvider.apply(uri).get();
        } catch (Throwable t) {
            DPUtilities.rethrowFromContinuation(t);
            return null;
        }
    }
    
    private static void handleEventRecordError(Consumer<Throwable> eventRecordErrorCallback, Throwable error) {
        // Logged before the optional callback, so the failure is recorded even when the caller
        // passed null.
        Log.e("CustomerEvents", "Failed to persist event to device", error);
        if (eventRecordErrorCallback != null) {
            eventRecordErrorCallback.accept(error);
        }
    }
	
    private static void enableOfflineModeManagement(final Context context) {
        if (offlineModeManagementEnabled.compareAndSet(false, true)) {
            DPUtilities.enableOfflineModeManagement(context);
            DPUtilities.addNetworkOnlineListener(networkAvailable -> {
                // Sending is paused while the network is reported unavailable and resumed when it
                // returns.
                CustomerEventService.getInstance().setSendingPaused(!networkAvailable);
            });
        }
    }
    
    private static void enableOfflineModeManagement() {
        enableOfflineModeManagement(Objects.requireNonNull(UnityPlayer.currentActivity, "UnityPlayer.currentActivity must not be null here!"));
    }
}
