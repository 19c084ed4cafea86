package com.lorlevik.frontline.core;

import com.lorlevik.frontline.service.AuthenticationException;
import com.lorlevik.frontline.service.NetworkUnavailableException;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpResponseException;

import java.net.HttpURLConnection;

/**
 * Codes a caller can act on, derived from an HTTP status or from the cause chain of a Throwable.
 */
public enum ErrorCode {
    USER_NOT_AUTHENTICATED,
    USER_NOT_AUTHORIZED,
    PAGE_NOT_FOUND,
    HTTP_NOT_MODIFIED,
    STORAGE_READ_PERMISSION_ERROR,
    INVALID_URL,
    PROCEDURE_NOT_FOUND,
    UNKNOWN_ERROR,
    NETWORK_UNAVAILABLE,
    CANCELLED,
    BAD_REQUEST;

    /**
     * Derive one of the above "well-known" ErrorCodes from a more arbitrary HTTP error code. If there
     * isn't a specific, unique ErrorCode for the given HTTP error code, UNKNOWN_ERROR is returned.
     * @param httpResponseCode An HTTP error code
     * @return a "well-known" ErrorCode
     */
    public static ErrorCode getErrorCode(int httpResponseCode) {
        // Only these five statuses have their own code; every other status, including 2xx and 5xx,
        // maps to UNKNOWN_ERROR.
        switch (httpResponseCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return ErrorCode.BAD_REQUEST;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return ErrorCode.USER_NOT_AUTHENTICATED;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return ErrorCode.USER_NOT_AUTHORIZED;
            case HttpURLConnection.HTTP_NOT_FOUND:
                return ErrorCode.PAGE_NOT_FOUND;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                return ErrorCode.HTTP_NOT_MODIFIED;
        }
        return ErrorCode.UNKNOWN_ERROR;
    }

    /** Examine the given Throwable or its "cause," however deeply nested, searching for a problem
     * that we can represent or describe with an ErrorCode.
     * @param throwable Throwable to be examined
     * @return an ErrorCode, possibly UNKNOWN_ERROR if no particular ErrorCode seems to apply.
     */
    public static ErrorCode getErrorCode(Throwable throwable) {
        // look for an HTTP response code anywhere in the cause chain
        HttpResponseException httpResponseException = DPUtilities.getCauseOfType(throwable, HttpResponseException.class);
        // An HTTP status wins over every other cause. A code of -1 is passed over, so the network,
        // cancellation and authentication checks below still apply.
        if (httpResponseException != null && httpResponseException.httpResponseCode != -1) {
            return getErrorCode(httpResponseException.httpResponseCode);
        }

        // Checks run in this order. A chain holding both a NetworkUnavailableException and a
        // cancellation reports NETWORK_UNAVAILABLE.
        if (DPUtilities.isCausedBy(throwable, NetworkUnavailableException.class)) {
            return ErrorCode.NETWORK_UNAVAILABLE;
        }

        if (DPUtilities.isCausedByCancellation(throwable)) {
            return ErrorCode.CANCELLED;
        }

        // also look for an AuthenticationException
        if (DPUtilities.isCausedBy(throwable, AuthenticationException.class)) {
            return ErrorCode.USER_NOT_AUTHENTICATED;
        }

        return ErrorCode.UNKNOWN_ERROR;
    }
}
