// Stand-in for the servers the app talks to (API and sign-in hosts), on loopback; see the class comment.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to: one HTTPS server on 127.0.0.1 (or the address in the
 * stub.server.address property, one per test fork) port 443 answering
 * for the API host (api.frontline.test: content API in {@link Content}, device-code sign-in in
 * {@link SignIn}) and the sign-in host (frontlinetest.b2clogin.com: the browser sign-in in
 * {@link SignIn}). Its data is under stubs/data; its state lives in memory and reset() restores
 * it. At start it makes target/stub-server.p12 (key and self-signed certificate, via keytool)
 * and target/stub-trust.p12 (that certificate as a trusted entry) when they are missing.
 * <p>
 * A JVM that reaches it needs these properties (paths relative to the project folder):
 * <pre>
 *   -Djdk.net.hosts.file=stubs/server/hosts-1
 *   -Djavax.net.ssl.trustStore=target/stub-trust.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit
 *   -Djavax.net.ssl.trustStoreType=PKCS12
 * </pre>
 * Tests call start() (idempotent), reset() before each test, and the drivers below to act as the
 * world would. A copy of this class loaded by another class loader (Robolectric's sandbox) hands
 * every call to the copy of the system class loader, so there is one server per JVM and it runs
 * outside the sandbox. Run alone with main(); the drivers are then reachable as
 * POST https://api.frontline.test/_stub/NAME?ARG=... (reset, sign-in-user?email,
 * changed?url, asset-changed?url&file&new, withdrawn?url, hold-media?held, approve?user_code,
 * expire-device-codes, token-lifetime?seconds, revoke-tokens).
 */
public final class StubServer {

    public static final String API_HOST = "api.frontline.test";
    public static final String LOGIN_HOST = "frontlinetest.b2clogin.com";
    public static final String STORE_PASSWORD = "changeit";

    static final String API = "https://" + API_HOST;
    static final Path KEY_STORE = Paths.get("target", "stub-server.p12");
    static final Path TRUST_STORE = Paths.get("target", "stub-trust.p12");
    static final Path DATA_DIR = Paths.get("stubs", "data");

    private static final Logger log = Logger.getLogger(StubServer.class.getName());
    private static final Class<?> OUTSIDE = outsideCopy();
    private static final byte[] KEY = new byte[32];
    private static final Object MEDIA_HOLD = new Object();

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Content content;
    private static SignIn signIn;
    private static boolean mediaHeld;

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private StubServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on https://" + API_HOST + " and https://" + LOGIN_HOST
                + " (127.0.0.1:443); users: " + content.userEmails());
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (OUTSIDE != null) {
            outside("start");
            return;
        }
        if (server != null)
            return;
        try {
            makeKeyStores();
            content = new Content(DATA_DIR);
            signIn = new SignIn(content);
            InetAddress address = InetAddress.getByName(System.getProperty("stub.server.address", "127.0.0.1"));
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
            s.createContext("/", StubServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("Stand-in server failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (OUTSIDE != null) {
            outside("stop");
            return;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            synchronized (MEDIA_HOLD) {
                mediaHeld = false;
            }
            server = null;
            content = null;
            signIn = null;
        }
    }

    /**
     * Back to the state of the data: no favourites, recents, codes or device codes, procedures
     * unchanged and published, the first user of users.json signs in, new tokens last an hour.
     * Tokens issued before stay valid (or revoked) as they were.
     */
    public static synchronized void reset() {
        if (OUTSIDE != null) {
            outside("reset");
            return;
        }
        running();
        content.reset();
        signIn.reset();
        holdMedia(false);
    }

    /** The user who signs in at the next browser step (unless its URL carries login_hint). */
    public static synchronized void setSignInUser(String email) {
        if (OUTSIDE != null) {
            outside("setSignInUser", email);
            return;
        }
        running();
        signIn.setSignInUser(email);
    }

    /** The procedure is published again: new ETag, later Last-Modified and publish date. */
    public static synchronized void markChanged(String experienceUrl) {
        if (OUTSIDE != null) {
            outside("markChanged", experienceUrl);
            return;
        }
        running();
        content.markChanged(experienceUrl);
    }

    /**
     * The procedure is published again (as markChanged) with newFile, a file of stubs/data/media,
     * wherever it had file (e.g. "yellow triangle.png"): file is no longer one of its assets and
     * newFile is a new one, while the others stay. A newFile missing from media/ is listed but
     * answered with 500, as by a server that has lost it. reset() restores the files.
     */
    public static synchronized void changeAsset(String experienceUrl, String file, String newFile) {
        if (OUTSIDE != null) {
            outside("changeAsset", experienceUrl, file, newFile);
            return;
        }
        running();
        content.changeAsset(experienceUrl, file, newFile);
    }

    /** The procedure is taken off the server: 404, left out of lists, "unavailable" in checks. */
    public static synchronized void withdraw(String experienceUrl) {
        if (OUTSIDE != null) {
            outside("withdraw", experienceUrl);
            return;
        }
        running();
        content.withdraw(experienceUrl);
    }

    /**
     * While held, the answers to media requests (the files of the procedures) wait until released,
     * as over a slow network; stop() drops them unanswered. reset() releases them.
     */
    public static void holdMedia(boolean held) {
        if (OUTSIDE != null) {
            outside("holdMedia", held);
            return;
        }
        synchronized (MEDIA_HOLD) {
            mediaHeld = held;
            MEDIA_HOLD.notifyAll();
        }
    }

    /** Waits while media is held; false when the server stops meanwhile. */
    private static boolean mediaReleased() {
        synchronized (MEDIA_HOLD) {
            try {
                while (mediaHeld)
                    MEDIA_HOLD.wait();
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The sign-in user approves a pending device code, as the phone's browser step does. */
    public static synchronized void approveDeviceCode(String userCode) {
        if (OUTSIDE != null) {
            outside("approveDeviceCode", userCode);
            return;
        }
        running();
        signIn.approve(userCode, null);
    }

    /** Every device code issued so far expires now. */
    public static synchronized void expireDeviceCodes() {
        if (OUTSIDE != null) {
            outside("expireDeviceCodes");
            return;
        }
        running();
        signIn.expireDeviceCodes();
    }

    /** Every access and refresh token issued so far is refused from now on (401, invalid_grant). */
    public static synchronized void revokeTokens() {
        if (OUTSIDE != null) {
            outside("revokeTokens");
            return;
        }
        running();
        signIn.revokeTokens();
    }

    /** Lifetime (expires_in) of the access tokens issued from now on. */
    public static synchronized void setTokenLifetime(int seconds) {
        if (OUTSIDE != null) {
            outside("setTokenLifetime", seconds);
            return;
        }
        running();
        signIn.setTokenLifetime(seconds);
    }

    /** The experience URL of a procedure of the data, e.g. ("org-north", "pump-inspection"). */
    public static synchronized String experienceUrl(String orgId, String procedureId) {
        if (OUTSIDE != null)
            return (String) outside("experienceUrl", orgId, procedureId);
        running();
        return content.procedure(orgId, procedureId).experienceUrl();
    }

    private static void running() {
        if (server == null)
            throw new IllegalStateException("StubServer.start() first");
    }

    private static void handle(HttpExchange exchange) {
        Call call = new Call(exchange);
        try {
            String host = call.host();
            String path = call.path();
            log.fine(() -> call.method() + " https://" + host + exchange.getRequestURI());
            if (LOGIN_HOST.equals(host))
                signIn.handleLogin(call);
            else if (!API_HOST.equals(host))
                call.sendJson(404, Json.obj("error", "unknown host"));
            else if (path.startsWith("/auth/device/"))
                signIn.handleDevice(call);
            else if (path.startsWith("/_stub/"))
                drive(call);
            else if (path.startsWith("/media/")) {
                if (mediaReleased())
                    content.handleMedia(call);
            }
            else {
                String email = signIn.userOf(call);
                if (email == null)
                    call.sendJson(401, Json.obj("error", "invalid_token"), "WWW-Authenticate", "Bearer error=\"invalid_token\"");
                else
                    content.handle(call, email);
            }
        } catch (IllegalArgumentException e) {
            call.sendJson(400, Json.obj("error", "invalid_request", "error_description", e.getMessage()));
        } catch (Exception e) {
            log.log(Level.WARNING, "Stand-in server failed on " + exchange.getRequestURI(), e);
            call.sendJson(500, Json.obj("error", "server_error"));
        } finally {
            exchange.close();
        }
    }

    /** The drivers over HTTP, for a server run alone with main(). */
    private static void drive(Call call) {
        Map<String, String> q = call.query();
        switch (call.path()) {
            case "/_stub/reset": reset(); break;
            case "/_stub/sign-in-user": setSignInUser(q.get("email")); break;
            case "/_stub/changed": markChanged(q.get("url")); break;
            case "/_stub/asset-changed": changeAsset(q.get("url"), q.get("file"), q.get("new")); break;
            case "/_stub/withdrawn": withdraw(q.get("url")); break;
            case "/_stub/hold-media": holdMedia(Boolean.parseBoolean(q.get("held"))); break;
            case "/_stub/approve": approveDeviceCode(q.get("user_code")); break;
            case "/_stub/expire-device-codes": expireDeviceCodes(); break;
            case "/_stub/token-lifetime": setTokenLifetime(Integer.parseInt(q.get("seconds"))); break;
            case "/_stub/revoke-tokens": revokeTokens(); break;
            default:
                call.sendJson(404, Json.obj("error", "unknown driver"));
                return;
        }
        call.sendStatus(204);
    }

    /** base64url HMAC-SHA256 of the text with this JVM's random key (tokens, media links). */
    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return base64Url(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void makeKeyStores() throws IOException, InterruptedException {
        Files.createDirectories(KEY_STORE.getParent());
        // Test forks start at the same time: one makes the stores, the others wait for them.
        try (FileChannel lock = FileChannel.open(KEY_STORE.resolveSibling("stub-server.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock held = lock.lock()) {
            makeKeyStoresOnce();
        }
    }

    private static void makeKeyStoresOnce() throws IOException, InterruptedException {
        if (!Files.exists(KEY_STORE)) {
            Files.deleteIfExists(TRUST_STORE);
            keytool("-genkeypair", "-alias", "stub-server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + API_HOST,
                    "-ext", "SAN=dns:" + API_HOST + ",dns:" + LOGIN_HOST,
                    "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        if (!Files.exists(TRUST_STORE)) {
            Path certificate = KEY_STORE.resolveSibling("stub-server.crt");
            keytool("-exportcert", "-rfc", "-alias", "stub-server", "-file", certificate.toString(),
                    "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "stub-server", "-file", certificate.toString(),
                    "-keystore", TRUST_STORE.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            Files.delete(certificate);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IOException("keytool " + args[0] + " failed: " + output);
    }

    /**
     * TLS from the first provider that offers it: the JDK's, or Conscrypt once Robolectric has put
     * it first (the JDK's TLS then fails to initialise: its NamedGroup class asks Conscrypt for
     * binary-field EC parameters, which Conscrypt refuses with an unchecked exception).
     */
    private static SSLContext serverSslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Initialises the provider's engine classes now, under the provider order they were
        // chosen with.
        context.createSSLEngine();
        return context;
    }

    private static Class<?> outsideCopy() {
        try {
            Class<?> copy = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            return copy == StubServer.class ? null : copy;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object outside(String name, Object... args) {
        try {
            for (Method method : OUTSIDE.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length)
                    return method.invoke(null, args);
            }
            throw new IllegalStateException("No method " + name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request and its answer. */
    static final class Call {
        private final HttpExchange exchange;
        private String body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
        }

        String method() {
            return exchange.getRequestMethod();
        }

        /** Host header without its port. */
        String host() {
            String host = header("Host");
            if (host == null)
                return "";
            int colon = host.lastIndexOf(':');
            return colon > 0 ? host.substring(0, colon) : host;
        }

        /** Decoded path. */
        String path() {
            return exchange.getRequestURI().getPath();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        Map<String, String> query() {
            return decodeForm(exchange.getRequestURI().getRawQuery());
        }

        String body() {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new IllegalArgumentException("unreadable body");
                }
            }
            return body;
        }

        /** The JSON object of the body; an empty body gives an empty object. */
        Map<String, Object> json() {
            return body().isBlank() ? new LinkedHashMap<>() : Json.parseObject(body());
        }

        /** The application/x-www-form-urlencoded fields of the body. */
        Map<String, String> form() {
            return decodeForm(body());
        }

        private static Map<String, String> decodeForm(String text) {
            Map<String, String> fields = new LinkedHashMap<>();
            if (text == null || text.isEmpty())
                return fields;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return fields;
        }

        /**
         * Sends the status, the header pairs and the body; a HEAD answer gets the Content-Length
         * of the body it leaves out.
         */
        void send(int status, String contentType, byte[] content, String... headerPairs) {
            try {
                for (int i = 0; i < headerPairs.length; i += 2)
                    exchange.getResponseHeaders().set(headerPairs[i], headerPairs[i + 1]);
                if (content == null || status == 204 || status == 304) {
                    exchange.sendResponseHeaders(status, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                if ("HEAD".equals(method())) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(content.length));
                    exchange.sendResponseHeaders(status, -1);
                    return;
                }
                exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
            } catch (IOException e) {
                log.log(Level.FINE, "Answer not sent", e);
            }
        }

        void sendJson(int status, Object value, String... headerPairs) {
            send(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8), headerPairs);
        }

        void sendStatus(int status, String... headerPairs) {
            send(status, null, null, headerPairs);
        }

        void redirect(String location) {
            sendStatus(302, "Location", location);
        }
    }
}
