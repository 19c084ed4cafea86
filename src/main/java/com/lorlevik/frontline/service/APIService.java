/*
 * Sends HTTP requests to configured service endpoints and turns the replies into JSON objects,
 * JSON arrays, integer ids or plain completion, each as a cancellable DPCompletableFuture. Most
 * entry points get a URL from ConfigService, return an AuthenticationException future at once when
 * that URL is null, and then call doGetRequest, doHeadRequest, doPostRequest or doDeleteRequest.
 * Those all reach the static executeRequest, which opens the connection on an executor, sets the
 * method, headers and body, and adds error messages that name the URL. Reader helpers then chain
 * onto the connection future with the same cancellation token, so cancelling the returned future
 * also stops the body read. Favourite, recent and device-flow requests each use their own
 * single-thread pool, so their connection steps run one at a time in the order they were
 * submitted.
 */
package com.lorlevik.frontline.service;

import com.lorlevik.vuforia.dpuc.util.CancellationToken;
import com.lorlevik.vuforia.dpuc.util.DPCompletableFuture;
import com.lorlevik.vuforia.dpuc.util.DPUtilities;
import com.lorlevik.vuforia.dpuc.util.HttpResponseException;
import com.lorlevik.vuforia.dpuc.util.URLConnectionConsumer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.SimpleTimeZone;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.lorlevik.frontline.service.NetworkUnavailableException.wrapExceptionsAsAppropriate;
import static com.lorlevik.vuforia.dpuc.util.CancellationToken.throwIfCancelled;
import static com.lorlevik.vuforia.dpuc.util.DPCompletableFuture.completedFuture;
import static com.lorlevik.vuforia.dpuc.util.DPCompletableFuture.failedFuture;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.asSupplier;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.getContentLength;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.getInputStream;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.getNamedThreadFactory;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.isCausedByCancellation;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.openConnection;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.readAsUtf8String;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.setForceRefresh;
import static com.lorlevik.vuforia.dpuc.util.DPUtilities.urlEncode;
import static java.lang.String.format;

/**
 * Callers reach the one instance through getInstance, because the constructor is private.
 */
public class APIService {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final APIService instance = new APIService();

    /**
     * With 12 core threads, 12 maximum threads and an unbounded queue, the pool never grows past
     * 12 and extra requests wait in the queue. The one-second keep-alive applies to core threads
     * only because the static block turns on allowCoreThreadTimeOut. It is public so callers can
     * pass it in as an executor.
     */
    public static final ThreadPoolExecutor defaultExecutor = new ThreadPoolExecutor(12, 12, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), getNamedThreadFactory("APIService.defaultExecutor"));
    private static final ThreadPoolExecutor favoritesExecutor;
    private static final ThreadPoolExecutor recentsExecutor;
    private static final ThreadPoolExecutor deviceFlowAuthExecutor;

    /**
     * Each constant's name is passed to HttpURLConnection.setRequestMethod through toString, so
     * the names must stay valid HTTP method tokens.
     */
    private static enum RequestMethod {GET, POST, HEAD, DELETE}

    static {
        // Each pool lets its threads time out after one second of idleness.
        defaultExecutor.allowCoreThreadTimeOut(true);

        // One thread with an unbounded queue runs favourite requests one at a time, in FIFO order.
        favoritesExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), getNamedThreadFactory("APIService.favoritesExecutor"));
        favoritesExecutor.allowCoreThreadTimeOut(true);

        recentsExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), getNamedThreadFactory("APIService.recentsExecutor"));
        recentsExecutor.allowCoreThreadTimeOut(true);

        deviceFlowAuthExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), getNamedThreadFactory("APIService.deviceFlowAuthExecutor"));
        deviceFlowAuthExecutor.allowCoreThreadTimeOut(true);
    }

    private APIService() {
    }

    public static APIService getInstance() {
        return instance;
    }

    /**
     * Instance shorthand that always sends the HeaderProvider headers (withToken is true).
     */
    private DPCompletableFuture<URLConnection> executeRequest(RequestMethod requestMethod, String urlString, boolean forceRefresh, URLConnectionConsumer connectionAdjuster, Executor executor) {
        return executeRequest(true, requestMethod, urlString, forceRefresh, connectionAdjuster, executor);
    }

    /**
     * A new cancellation token is made for each request and handed to openConnection and the
     * adjuster. It is tied to the future through cancelOnCancellationOf. A null executor means
     * defaultExecutor. When withToken is false, openConnection gets null instead of
     * HeaderProvider.
     */
    private static DPCompletableFuture<URLConnection> executeRequest(boolean withToken, RequestMethod requestMethod, String urlString, boolean forceRefresh, URLConnectionConsumer connectionAdjuster, Executor executor) {
        CancellationToken cancellationToken = CancellationToken.newToken();

        return DPCompletableFuture.supplyAsync(asSupplier(() ->
                        openConnection(urlString, (withToken ? HeaderProvider.getInstance() : null), cancellationToken,
                                (connection, token) -> adjustUrlConnection(connection, token, requestMethod, forceRefresh, connectionAdjuster))),
                executor != null ? executor : defaultExecutor
        ).cancelOnCancellationOf(cancellationToken)
                .map(prevFuture -> wrapExceptionsAsAppropriate(prevFuture, urlString))
                // Report failures with the request method and URL
                .exceptionally(throwable -> {
                            throw new CompletionException(format("%s request for %s %s", requestMethod, urlString, isCausedByCancellation(throwable) ? "was cancelled" : "failed"), throwable);
                        }
                ).whenCompleteCancel(cancellationToken);
    }


    /**
     * The order matters. The method is set before the caller's adjuster runs, because the adjuster
     * may open the output stream to write a body, and HttpURLConnection refuses setRequestMethod
     * once it is connected.
     */
    private static void adjustUrlConnection(URLConnection urlConnection, CancellationToken cancellationToken, RequestMethod requestMethod, boolean forceRefresh, URLConnectionConsumer connectionAdjuster) throws IOException {
        if (forceRefresh)
            setForceRefresh(urlConnection);

        // Connections that are not HTTP, such as for file URLs, have no request method and go on
        // unchanged.
        if (urlConnection instanceof HttpURLConnection)
            ((HttpURLConnection) urlConnection).setRequestMethod(requestMethod.toString());

        if (connectionAdjuster != null) {
            connectionAdjuster.accept(urlConnection, cancellationToken);
        }
    }

    /**
     * GET request supports etags and returns URLConnection
     *
     * @param urlString            the URL to request
     * @param forceRefresh         true to require contacting the origin server for a fresh response
     * @param eTagAndLastModified  optional ETag (index 0) and last-modified UTC time in milliseconds (index 1)
     *                             from a previous retrieval, sent as conditional request headers; may be null
     * @param executor             the Executor for performing the request, or null for the APIService default
     * @return a <code>DPCompletableFuture</code> that yields the response URLConnection
     */
    public DPCompletableFuture<URLConnection> doGetRequest(String urlString, boolean forceRefresh, Object[] eTagAndLastModified, Executor executor) {
        // Adds the If-None-Match and If-Modified-Since headers from eTagAndLastModified through
        // the adjuster, so they are set after the GET method.
        return executeRequest(RequestMethod.GET, urlString, forceRefresh, (connection, token) -> updateETagAndLastModified(eTagAndLastModified, connection), executor);
    }

    /**
     * Passes the connection through DPUtilities.throwOnNonSuccessResponse, so the future's outcome
     * depends on that check and not just on opening the connection.
     */
    public DPCompletableFuture<URLConnection> doHeadRequest(String urlString, boolean forceRefresh, Object[] eTagAndLastModified, Executor executor) {
        return executeRequest(RequestMethod.HEAD, urlString, forceRefresh, (connection, token) -> updateETagAndLastModified(eTagAndLastModified, connection), executor)
                .thenApply(connection -> asSupplier(() -> DPUtilities.throwOnNonSuccessResponse(connection)).get());
    }

    /**
     * DELETE always forces a refresh and always sends the token headers. A null payload sends no
     * body.
     */
    private DPCompletableFuture<URLConnection> doDeleteRequest(String urlString, String payload, Executor executor) {
        return executeRequest(true, payload, RequestMethod.DELETE, urlString, true, executor);
    }

    /**
     * POST always forces a refresh. The device-flow methods pass withToken false, so those
     * requests go out without HeaderProvider.
     */
    private DPCompletableFuture<URLConnection> doPostRequest(boolean withToken, String urlString, String payload, Executor executor) {
        return executeRequest(withToken, payload, RequestMethod.POST, urlString, true, executor);
    }

    /**
     * Builds the adjuster that does the body work. It checks cancellation first, so no headers or
     * body are sent after a cancel. It sets X-requested-with on every request. With a null payload
     * it returns early, so no JSON content headers and no body are sent. Otherwise it writes the
     * payload as UTF-8 through an 8 KB buffer.
     */
    private DPCompletableFuture<URLConnection> executeRequest(boolean withToken, String payload, RequestMethod requestMethod, String urlString, boolean forceRefresh, Executor executor) {
        return executeRequest(withToken, requestMethod, urlString, forceRefresh, (connection, token) -> {
            try {
                throwIfCancelled(token);
                connection.setRequestProperty("X-requested-with", "com.lorlevik.frontline");

                if (payload == null) {
                    return;
                }

                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // Closing these resources in reverse order flushes the writer and the buffer into
                // the connection stream. Without the close, part of the payload could stay unsent.
                try (OutputStream out = connection.getOutputStream();
                     BufferedOutputStream bufferedOutput = new BufferedOutputStream(out, 8192);
                     Writer writer = new OutputStreamWriter(bufferedOutput, StandardCharsets.UTF_8)) {

                    writer.write(payload);
                }
            } catch (Throwable throwable) {
                // The adjuster's accept may only throw IOException, so any other checked
                // throwable, such as a cancellation exception, is rethrown unchanged through
                // sneakyThrow. The leading throw only satisfies the compiler's flow analysis,
                // because sneakyThrow never returns.
                throw sneakyThrow(throwable);
            }
        }, executor);
    }

    /**
     * Reads the whole body as UTF-8, using the content length and the token. An empty body becomes
     * an empty JSONObject, so a reply with no content yields {}. A read, parse or cancel failure
     * becomes a CompletionException whose message names the URL and says whether the cause was a
     * cancellation.
     */
    private static JSONObject getJSONObjectResponse(URLConnection conn, String urlString, CancellationToken cancellationToken) {
        try (InputStream inputStream = getInputStream(conn)) {
            String jsonString = readAsUtf8String(urlString, inputStream, getContentLength(conn), cancellationToken);
            return jsonString.isEmpty() ? new JSONObject() : new JSONObject(jsonString);
        } catch (Throwable throwable) {
            throw new CompletionException(format("Attempt to read JSONObject from %s %s", urlString, isCausedByCancellation(throwable) ? "was cancelled" : "failed"), throwable);
        }
    }

    /**
     * Same as the JSONObject reader, but an empty body becomes an empty JSONArray and the text is
     * parsed as an array.
     */
    private static JSONArray getJSONArrayResponse(URLConnection conn, String urlString, CancellationToken cancellationToken) {
        try (InputStream inputStream = getInputStream(conn)) {
            String jsonString = readAsUtf8String(urlString, inputStream, getContentLength(conn), cancellationToken);
            return jsonString.isEmpty() ? new JSONArray() : new JSONArray(jsonString);
        } catch (Throwable throwable) {
            throw new CompletionException(format("Attempt to read JSONArray from %s %s", urlString, isCausedByCancellation(throwable) ? "was cancelled" : "failed"), throwable);
        }
    }

    /**
     * Index 0 is turned into a string, and a null or empty value sends no If-None-Match. Index 1
     * is used only when it is a Number. For example, {"\"abc\"", 0L} sends If-None-Match "abc" and
     * If-Modified-Since "Thu, 01 Jan 1970 00:00:00 GMT". A one-element array sends only the ETag.
     */
    private static void updateETagAndLastModified(Object[] eTagAndLastModified, URLConnection conn) {
        if (eTagAndLastModified != null) {
            if (eTagAndLastModified.length > 0) {
                String eTag = Objects.toString(eTagAndLastModified[0], "");
                if (!eTag.isEmpty())
                    conn.addRequestProperty("If-None-Match", eTag);
            }
            if (eTagAndLastModified.length > 1 && eTagAndLastModified[1] instanceof Number) {
                conn.addRequestProperty("If-Modified-Since", toHttpDate(((Number) eTagAndLastModified[1]).longValue()));
            }
        }
    }

    /**
     * Formats a time with the HTTP-date format used by the 'If-Modified-Since' HTTP header.
     *
     * @param utcTime a UTC time in milliseconds since the epoch
     */
    private static String toHttpDate(long utcTime) {
        final Date date = new Date(utcTime);
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on pool threads. Locale.US keeps the day and month names in English, as the
        // HTTP-date format needs.
        final DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return formatter.format(date);
    }

    /**
     * Always forces a refresh. It yields {body JSONObject, ETag header or null, Last-Modified in
     * milliseconds, or 0 when the header is absent}. Elements 1 and 2 follow the same layout as
     * the eTagAndLastModified input, so a caller can pass them back on the next call. The body is
     * read on the chain's token, so cancelling stops the read.
     */
    public DPCompletableFuture<Object[]> getProcedureConfigData(String experienceUrl, Object[] eTagAndLastModified, Executor executor) {
        return doGetRequest(experienceUrl, true, eTagAndLastModified, executor).chainWithCancellationToken((future, cancellationToken) ->
                future.thenApply(connection ->
                        new Object[]{getJSONObjectResponse(connection, experienceUrl, cancellationToken),
                                connection.getHeaderField("ETag"),
                                connection.getLastModified()}
                ).cancelOnCancellationOf(cancellationToken)
                        .map(prevFuture ->
                                wrapExceptionsAsAppropriate(prevFuture, experienceUrl)));
    }

    /**
     * Adds a message naming this operation and the URL on top of the errors from the request and
     * the read.
     */
    public DPCompletableFuture<JSONObject> getOfflineProcedure(String offlineSXSL2URL, boolean forceRefresh, Executor executor) {
        return getJSONObjectResponse(doGetRequest(offlineSXSL2URL, forceRefresh, null, executor), offlineSXSL2URL)
                .chainWithCancellation(future ->
                        future.exceptionally(throwable -> {
                            throw new CompletionException("getOfflineProcedure API failed for " + offlineSXSL2URL, throwable);
                        }));
    }

    /**
     * Reads the body after the connection future completes, using the chain's cancellation token.
     * Failures are wrapped with the URL through wrapExceptionsAsAppropriate.
     */
    private DPCompletableFuture<JSONObject> getJSONObjectResponse(DPCompletableFuture<URLConnection> connectionFuture, String urlString) {
        return connectionFuture.chainWithCancellationToken((future, cancellationToken) ->
                future.thenApply(connection ->
                        getJSONObjectResponse(connection, urlString, cancellationToken)
                ).cancelOnCancellationOf(cancellationToken)
                        .map(prevFuture ->
                                wrapExceptionsAsAppropriate(prevFuture, urlString)
                        ));
    }

    /**
     * A null library URL fails at once with AuthenticationException and makes no network call.
     * Otherwise the request runs on defaultExecutor.
     */
    public DPCompletableFuture<JSONObject> getLibraryProcedureList(boolean forceRefresh) {
        String libraryUrl = ConfigService.getInstance().getLibraryUrl();
        if (libraryUrl == null)
            return failedFuture(new AuthenticationException());

        return getJSONObjectResponse(doGetRequest(libraryUrl, forceRefresh, null, null), libraryUrl);
    }

    /**
     * Runs on favoritesExecutor, so list reads stay in order with favourite create, check and
     * delete requests.
     */
    DPCompletableFuture<JSONObject> getFavouritesList(boolean forceRefresh) {
        String favouriteListUrl = ConfigService.getInstance().getFavouriteListUrl();
        if (favouriteListUrl == null)
            return failedFuture(new AuthenticationException());

        return getJSONObjectResponse(doGetRequest(favouriteListUrl, forceRefresh, null, favoritesExecutor), favouriteListUrl);
    }

    /**
     * Runs on recentsExecutor, in order with createUpdateRecent and deleteRecent.
     */
    DPCompletableFuture<JSONObject> getRecentsList(boolean forceRefresh) {
        String recentsListUrl = ConfigService.getInstance().getRecentsListUrl();
        if (recentsListUrl == null)
            return failedFuture(new AuthenticationException());

        return getJSONObjectResponse(doGetRequest(recentsListUrl, forceRefresh, null, recentsExecutor), recentsListUrl);
    }

    /**
     * Sends the caller's JSON payload by POST, with the token headers, on defaultExecutor, and
     * parses the reply as a JSONObject.
     */
    public DPCompletableFuture<JSONObject> getProcedureInfoFromCMS(String payload) {
        String procedureInfoUrl = ConfigService.getInstance().getProcedureInfoUrl();
        if (procedureInfoUrl == null)
            return failedFuture(new AuthenticationException());

        return getJSONObjectResponse(doPostRequest(true, procedureInfoUrl, payload, null), procedureInfoUrl);
    }

    /**
     * Yields the id found in the reply by processMyStuffId. No URL filter is passed, so any first
     * item counts.
     */
    DPCompletableFuture<Integer> createUpdateFavourite(String payload) {
        String favouriteListUrl = ConfigService.getInstance().getFavouriteListUrl();
        if (favouriteListUrl == null)
            return failedFuture(new AuthenticationException());

        return processMyStuffId(doPostRequest(true, favouriteListUrl, payload, favoritesExecutor), favouriteListUrl, null);
    }

    /**
     * Same chaining pattern as the JSON readers, but the body is reduced to an int id on the
     * chain's cancellation token.
     */
    private static DPCompletableFuture<Integer> processMyStuffId(DPCompletableFuture<URLConnection> connectionFuture, String urlString, String experienceUrlString) {
        return connectionFuture.chainWithCancellationToken((future, cancellationToken) ->
                future.thenApply(connection ->
                        processMyStuffId(connection, urlString, experienceUrlString, cancellationToken)
                ).cancelOnCancellationOf(cancellationToken)
                        .map(prevFuture ->
                                wrapExceptionsAsAppropriate(prevFuture, urlString)
                        ));
    }

    DPCompletableFuture<Integer> createUpdateRecent(String payload) {
        String recentsListUrl = ConfigService.getInstance().getRecentsListUrl();
        if (recentsListUrl == null)
            return failedFuture(new AuthenticationException());

        return processMyStuffId(doPostRequest(true, recentsListUrl, payload, recentsExecutor), recentsListUrl, null);
    }

    /**
     * The experience URL is URL-encoded into the query string, and it is also passed as a filter,
     * so a first item only counts when its url matches exactly.
     */
    DPCompletableFuture<Integer> isProcedureFavourite(String experienceUrl) {
        String favouriteListUrl = ConfigService.getInstance().getFavouriteListUrl();
        if (favouriteListUrl == null)
            return failedFuture(new AuthenticationException());

        String urlString = favouriteListUrl + "?url=" + urlEncode(experienceUrl);
        return processMyStuffId(doGetRequest(urlString, true, null, favoritesExecutor), urlString, experienceUrl);
    }

    /**
     * Checks a top-level "id" first. If there is none, it checks only the first element of
     * "items", and returns its id when no filter is given or its url equals the filter. For
     * example, {"items":[{"id":7,"url":"u"}]} gives 7 with filter "u" and 0 with filter "v".
     * optInt gives 0 for a value that is missing or not a number, so callers treat 0 as not found.
     */
    private static int processMyStuffId(URLConnection conn, String myStuffUrlString, String experienceUrlString, CancellationToken cancellationToken) {
        JSONObject jsonObject = getJSONObjectResponse(conn, myStuffUrlString, cancellationToken);
        if (jsonObject.has("id"))
            return jsonObject.optInt("id");

        JSONArray items = jsonObject.optJSONArray("items");
        if (items != null && items.length() > 0) {
            JSONObject item = items.optJSONObject(0);
            if (item != null
                    && (experienceUrlString == null || Objects.equals(experienceUrlString, item.optString("url"))))
                return item.optInt("id");
        }

        return 0;
    }

    /**
     * First looks up the favourite id, and then deletes only when that id is positive. The future
     * yields true after a delete and false when nothing matched. The delete future is tied to the
     * chain's token, so cancelling the result also cancels the delete.
     */
    DPCompletableFuture<Boolean> deleteFavourite(String experienceUrl) {
        return isProcedureFavourite(experienceUrl).chainWithCancellationToken((future, cancellationToken) ->
                future.thenCompose(favoriteId ->
                        (favoriteId > 0) ? deleteFavouriteAsync(favoriteId).cancelOnCancellationOf(cancellationToken).thenApply(voidResult -> true)
                                : completedFuture(false)
                ).map(prevFuture ->
                        wrapExceptionsAsAppropriate(prevFuture, experienceUrl)
                ));
    }

    /**
     * Sends a DELETE with no body to the list URL plus "/" and the id, for example
     * ".../favourites/42" for id 42.
     */
    private DPCompletableFuture<Void> deleteFavouriteAsync(int favouriteId) {
        String favouriteListUrl = ConfigService.getInstance().getFavouriteListUrl();
        if (favouriteListUrl == null)
            return failedFuture(new AuthenticationException());

        return deleteExpectingNoContentResponse(favouriteListUrl + "/" + favouriteId, null, favoritesExecutor);
    }

    /**
     * For HTTP connections, only status 204 counts as success. Any other code, 200 included, fails
     * with an HttpResponseException that carries the code. Connections that are not HTTP complete
     * with null.
     */
    private DPCompletableFuture<Void> deleteExpectingNoContentResponse(String urlString, String payload, Executor executor) {
        return doDeleteRequest(urlString, payload, executor).chainWithCancellation(future ->
                future.thenApply(connection -> (Void) asSupplier(() -> {
                    if (connection instanceof HttpURLConnection) {
                        int responseCode = ((HttpURLConnection) connection).getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT)
                            throw new CompletionException("Unexpected HTTP(S) response status code", new HttpResponseException(urlString, responseCode, null));
                    }
                    return (Void) null;
                }).get()).map(prevFuture ->
                        wrapExceptionsAsAppropriate(prevFuture, urlString)
                ));
    }

    /**
     * Deletes by URL instead of by id. It sends the DELETE to the list URL itself, with the body
     * {"url": "<experienceUrl>"}, and JSONObject.quote escapes quotes and backslashes in the URL.
     */
    public DPCompletableFuture<Void> deleteRecent(String experienceUrl) {
        String recentsListUrl = ConfigService.getInstance().getRecentsListUrl();
        if (recentsListUrl == null)
            return failedFuture(new AuthenticationException());

        return deleteExpectingNoContentResponse(recentsListUrl, "{\"url\": " + JSONObject.quote(experienceUrl) + "}", recentsExecutor);
    }


    /**
     * Sends the caller's payload by POST with the token headers on defaultExecutor, and parses the
     * reply as a JSONObject.
     */
    public DPCompletableFuture<JSONObject> getProcedureListStatus(String payload) {
        String proceduresStatusUrl = ConfigService.getInstance().getProceduresStatusUrl();
        if (proceduresStatusUrl == null)
            return failedFuture(new AuthenticationException());

        return getJSONObjectResponse(doPostRequest(true, proceduresStatusUrl, payload, null), proceduresStatusUrl);
    }

    /**
     * Sends the POST without HeaderProvider headers, on the single-thread deviceFlowAuthExecutor.
     */
    public DPCompletableFuture<JSONObject> getDeviceFlowCode(String payload) {
        String deviceFlowCodeUrl = ConfigService.getInstance().getDeviceFlowCodeUrl();
        return getJSONObjectResponse(doPostRequest(false, deviceFlowCodeUrl, payload, deviceFlowAuthExecutor), deviceFlowCodeUrl);
    }

    /**
     * The flag chooses the refresh URL or the token URL. Either way the POST runs without token
     * headers on deviceFlowAuthExecutor, so code and token requests run one after another.
     */
    public DPCompletableFuture<JSONObject> getDeviceFlowToken(boolean isDeviceFlowRefresh, String payload) {
        String deviceFlowTokenUrl = isDeviceFlowRefresh ? ConfigService.getInstance().getDeviceFlowRefreshUrl()
                : ConfigService.getInstance().getDeviceFlowTokenUrl();
        return getJSONObjectResponse(doPostRequest(false, deviceFlowTokenUrl, payload, deviceFlowAuthExecutor), deviceFlowTokenUrl);
    }

    /**
     * Always forces a refresh and uses defaultExecutor.
     */
    DPCompletableFuture<JSONObject> getUserInfo() {
        String userInfoEndpoint = ConfigService.getInstance().getUserInfoEndpoint();

        return getJSONObjectResponse(doGetRequest(userInfoEndpoint, true, null, null), userInfoEndpoint);
    }

    /**
     * The account id goes into the endpoint through ConfigService. The reply is parsed as a JSON
     * array, not an object.
     */
    DPCompletableFuture<JSONArray> getOrgEntitlements(String accountId) {
        String urlString = ConfigService.getInstance().getEntitlementsEndpoint(accountId);

        return getJSONArrayResponse(doGetRequest(urlString, true, null, null), urlString);
    }

    /**
     * Array version of the JSONObject chain. It reads on the chain's token and wraps failures with
     * the URL.
     */
    private static DPCompletableFuture<JSONArray> getJSONArrayResponse(DPCompletableFuture<URLConnection> connectionFuture, String urlString) {
        return connectionFuture.chainWithCancellationToken((future, cancellationToken) ->
                future.thenApply(connection ->
                        getJSONArrayResponse(connection, urlString, cancellationToken)
                ).cancelOnCancellationOf(cancellationToken)
                        .map(prevFuture ->
                                wrapExceptionsAsAppropriate(prevFuture, urlString)
                ));
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked at run time, so the throwable goes up
        // unchanged. Callers infer T as an unchecked type, so they need no throws clause.
        throw (T) thrown;
    }

}
