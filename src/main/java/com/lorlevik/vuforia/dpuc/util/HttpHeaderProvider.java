package com.lorlevik.vuforia.dpuc.util;

import java.util.Map;

import java9.util.function.Function;

/**
 * A function that can provide http headers that need to be used when measuring or downloading
 * resource as String parameter. The http headers
 * are returned as async result of the function. If there is no http headers to be provided then
 * the implementation should complete the async result of the function with empty or null http headers map.
 * Exceptions if any in getting http headers would result in the function encapsulating the exceptions
 * as exceptional completion.
 */
@java9.lang.FunctionalInterface
public interface HttpHeaderProvider extends Function<String, DPCompletableFuture<Map<String, String>>> {}
