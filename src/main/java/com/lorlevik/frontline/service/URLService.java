/*
 * Validates and parses the app's link URLs: frontline-scheme links on the lorlevik.com host, and
 * http or https links on the two vuforia hosts. parseDeepLinkUri rewrites a web link on either
 * vuforia host into the frontline-scheme form. It then resolves the command through the path map
 * in AppLinkCommand, or falls back to viewExperience with an https URL. createUniversalLinkFromURL
 * goes the other way, wrapping a URL as the url parameter of an https vantage link. Each parse
 * result is an AppLinkCommandAndDataImpl pairing a command with its data string.
 */
package com.lorlevik.frontline.service;

import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlevik.frontline.core.FrontlineLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class URLService {

    public static final String FRONTLINE_SCHEME = "frontline";
    public static final String FRONTLINE_SCHEME_PROTOCOL_PREFIX = FRONTLINE_SCHEME + "://";
    public static final String HTTP_SCHEME = "http";
    public static final String HTTP_PROTOCOL_PREFIX = HTTP_SCHEME + "://";
    public static final String HTTPS_SCHEME = "https";
    public static final String HTTPS_PROTOCOL_PREFIX = HTTPS_SCHEME + "://";

    private static final FrontlineLogger log = new FrontlineLogger(URLService.class);

    private static final String VUFORIA_VANTAGE_LINK_COMMAND_HOST = "vantage.vuforia.com";
    /**
     * Used as a plain string prefix by parseDeepLinkUri, so it matches by exact case.
     */
    public static final String UNIVERSAL_VUFORIA_VANTAGE_LINK = HTTPS_PROTOCOL_PREFIX + VUFORIA_VANTAGE_LINK_COMMAND_HOST;

    private static final String VUFORIA_VIEW_LINK_COMMAND_HOST = "view.vuforia.com";
    public static final String UNIVERSAL_VUFORIA_VIEW_LINK = HTTPS_PROTOCOL_PREFIX + VUFORIA_VIEW_LINK_COMMAND_HOST;

    private static final String DEEP_LINK_COMMAND_HOST = "lorlevik.com";
    public static final String FRONTLINE_SCHEMA_VIEW_LINK = FRONTLINE_SCHEME_PROTOCOL_PREFIX + DEEP_LINK_COMMAND_HOST;

    private static final String VIEW_PROCEDURE_COMMAND = "/command/view-procedure";
    private static final String URL_PROTOCOL_SUFFIX = "://";

    /**
     * Accepts only links whose scheme, host and "/command/<name>" path fit a known command,
     * comparing all parts without regard to case. The query is never inspected, so a link is
     * accepted even without a url parameter.
     */
    public boolean hasCorrectFormat(String urlString) {
        if (urlString == null || Objects.equals(urlString.trim(), "")) {
            return false;
        }

        final Uri uri = Uri.parse(urlString);

        if (uri.getScheme() == null || uri.getHost() == null) {
            return false;
        }

        final boolean isFrontlineScheme = uri.getScheme().equalsIgnoreCase(FRONTLINE_SCHEME);
        // A frontline link must use the lorlevik.com host.
        if (isFrontlineScheme && !uri.getHost().equalsIgnoreCase(DEEP_LINK_COMMAND_HOST)) {
            return false;
        }

        final boolean isWebScheme = uri.getScheme().equalsIgnoreCase(HTTP_SCHEME) || uri.getScheme().equalsIgnoreCase(HTTPS_SCHEME);

        // A web link must use one of the two vuforia hosts; lorlevik.com is refused under http or
        // https here.
        if (isWebScheme
                && !uri.getHost().equalsIgnoreCase(VUFORIA_VIEW_LINK_COMMAND_HOST)
                && (!uri.getHost().equalsIgnoreCase(VUFORIA_VANTAGE_LINK_COMMAND_HOST))) {
            return false;
        }

        // Any other scheme, such as ftp, is rejected.
        if (!isFrontlineScheme && !isWebScheme) {
            return false;
        }

        final String path = uri.getPath();

        final String commandPrefix = "/command/";
        if (!path.startsWith(commandPrefix)) {
            return false;
        }

        // For example, "/command/share-logs" leaves "share-logs", which matches shareLogs and
        // returns true.
        String commandName = path.substring(commandPrefix.length());
        for (AppLinkCommand command : AppLinkCommand.values()) {
            if (command.getCommandName().equalsIgnoreCase(commandName)) {
                return true;
            }
        }

        return false;
    }

    public AppLinkCommandAndData parseDeepLinkUri(Uri uri, AppCompatActivity context) {
        if (uri == null) {
            return null;
        }
        if (uri.toString().startsWith(UNIVERSAL_VUFORIA_VIEW_LINK)) {
            uri = convertUniversalLinkToUseFrontlinePrefix(uri, UNIVERSAL_VUFORIA_VIEW_LINK);
        } else if (uri.toString().startsWith(UNIVERSAL_VUFORIA_VANTAGE_LINK)) {
            uri = convertUniversalLinkToUseFrontlinePrefix(uri, UNIVERSAL_VUFORIA_VANTAGE_LINK);
        } else if (uri.toString().startsWith(HTTP_PROTOCOL_PREFIX + VUFORIA_VIEW_LINK_COMMAND_HOST)) {
            uri = convertUniversalLinkToUseFrontlinePrefix(uri, HTTP_PROTOCOL_PREFIX + VUFORIA_VIEW_LINK_COMMAND_HOST);
        } else if (uri.toString().startsWith(HTTP_PROTOCOL_PREFIX + VUFORIA_VANTAGE_LINK_COMMAND_HOST)) {
            uri = convertUniversalLinkToUseFrontlinePrefix(uri, HTTP_PROTOCOL_PREFIX + VUFORIA_VANTAGE_LINK_COMMAND_HOST);
        }
        // A failed conversion yields null here, which ends the parse.
        if (uri == null) {
            return null;
        }

        final String scheme = uri.getScheme() != null ? uri.getScheme() : "";
        // The switch compares the scheme exactly, so an upper-case scheme reaches the default
        // branch and returns null.
        switch (scheme) {
            case FRONTLINE_SCHEME:
                AppLinkCommandAndData data = processDeepLinkAsCommandUri(uri, context);
                if (data != null) {
                    return data;
                } else {
                    String urlString = uri.toString().replaceFirst(FRONTLINE_SCHEME, HTTPS_SCHEME);
                    return new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, urlString);
                }
            // Web links reaching here are not on either vuforia prefix. Only an lorlevik.com host
            // can yield a command; anything else opens as viewExperience.
            case HTTP_SCHEME:
            case HTTPS_SCHEME:
                AppLinkCommand appLinkCommand = AppLinkCommand.getAppLinkCommand(uri);
                if (appLinkCommand != null) {
                    return new AppLinkCommandAndDataImpl(appLinkCommand, appLinkCommand.getDeepLinkData(uri));
                }

                String urlString;
                if (scheme.equals(HTTP_SCHEME)) {
                    // Only the first "http" is replaced, which upgrades the scheme to https.
                    urlString = uri.toString().replaceFirst(HTTP_SCHEME, HTTPS_SCHEME);
                } else {
                    urlString = uri.toString();
                }
                return new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, urlString);
            default:
                return null;
        }
    }

    private Uri convertUniversalLinkToUseFrontlinePrefix(Uri uri, String urlToReplace) {
        // replaceFirst reads urlToReplace as a regular expression, in which each dot matches any
        // character.
        String convertedUrl = uri.toString().replaceFirst(urlToReplace, FRONTLINE_SCHEMA_VIEW_LINK);
        try {
            return Uri.parse(convertedUrl);
        } catch (NullPointerException e) {
            log.log(Log.ERROR, e, "Cannot convert url string to uri %s", convertedUrl);
            return null;
        }
    }

    /**
     * Returns null when the host or path names no command, which lets the caller fall back to
     * viewExperience.
     */
    private AppLinkCommandAndDataImpl processDeepLinkAsCommandUri(Uri uri, AppCompatActivity activity) {
        AppLinkCommand command = AppLinkCommand.getAppLinkCommand(uri);
        if (command == null) {
            return null;
        }
        return new AppLinkCommandAndDataImpl(command, command.getDeepLinkData(uri));
    }

    /**
     * A null or blank string gives null, the same result as a null Uri.
     */
    public AppLinkCommandAndData parseDeepLinkUri(String urlString, AppCompatActivity context) {
        if (urlString == null || urlString.trim().equals("")) {
            return null;
        }
        final Uri uri = Uri.parse(urlString);

        return parseDeepLinkUri(uri, context);
    }

    public String createUniversalLinkFromURL(String url) {
        String params = "url=" + url;

        try {
            URI uri = new URI(HTTPS_SCHEME, VUFORIA_VANTAGE_LINK_COMMAND_HOST, VIEW_PROCEDURE_COMMAND, params);

            // the params are built as the fragment; turning the first # into ? makes them the query
            // instead, and an & of the url is encoded so that the url parameter keeps its own query
            return uri.toString().replaceFirst("#", "?").replace("&", "%26");
        } catch (URISyntaxException e) {
            log.log(Log.ERROR, e, "Unexpected error in URI handling");
        }

        // An empty string signals that the URI could not be built.
        return "";
    }

    public interface AppLinkCommandAndData {
        String getData();

        AppLinkCommand getCommand();
    }

    public enum AppLinkCommand {
        viewExperience("view-experience") {
        },
        viewProcedure("view-procedure") {
        },
        shareLogs("share-logs") {
        },
        /**
         * Its data is the whole link rather than the url parameter, so no http check applies.
         */
        setSaasService("set-saas-service") {
            @Override
            public String getDeepLinkData(Uri uri) {
                return uri.toString();
            }
        },
        switchToDevAnalyticsServer("switch-to-dev-analytics-server") {
        },
        toggleVisualDebug("toggle-visual-debug") {
        },
        toggleAdvancedMenu("toggle-advanced-menu") {
        };

        private static final String COMMAND_PATH_PREFIX = "/command/";

        private final String commandName;

        private static final Map<String, AppLinkCommand> pathToCommandMap = new HashMap<>();

        static {
            for (AppLinkCommand command : values()) {
                pathToCommandMap.put(COMMAND_PATH_PREFIX + command.getCommandName(), command);
            }
        }

        AppLinkCommand(String commandName) {
            this.commandName = commandName;
        }

        /**
         * Both host and path must match exactly and by case. A path such as
         * "/command/View-Procedure", or one with a trailing slash, gives null.
         */
        public static AppLinkCommand getAppLinkCommand(Uri uri) {
            if (!DEEP_LINK_COMMAND_HOST.equals(uri.getHost())) {
                return null;
            }

            return pathToCommandMap.get(uri.getPath());
        }

        public String getCommandName() {
            return commandName;
        }

        public String getDeepLinkData(Uri uri) {
            String urlParam = getSingleValuedNonEmptyUrlParam(uri);

            if (urlParam != null && (urlParam.startsWith(HTTP_PROTOCOL_PREFIX) || urlParam.startsWith(HTTPS_PROTOCOL_PREFIX))) {
                return urlParam;
            }

            return null;
        }

        /**
         * Zero or repeated url parameters give null, as does a single empty value.
         */
        protected static String getSingleValuedNonEmptyUrlParam(Uri uri) {
            List<String> urlParams = uri.getQueryParameters("url");
            if (urlParams.size() != 1) {
                return null;
            }
            String urlParam = urlParams.get(0);
            if (urlParam.isEmpty()) {
                urlParam = null;
            }
            return urlParam;
        }
    }

    public static final class AppLinkCommandAndDataImpl implements URLService.AppLinkCommandAndData {

        private final URLService.AppLinkCommand command;
        private final String data;

        /**
         * The command is required, while data may be null, as when getDeepLinkData finds no usable
         * url parameter.
         */
        public AppLinkCommandAndDataImpl(URLService.AppLinkCommand command, String data) {
            this.command = Objects.requireNonNull(command, "Must provide command");
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        @Override
        public URLService.AppLinkCommand getCommand() {
            return command;
        }
    }
}
