// Stand-in for sign-in, a plain identity provider (browser code flow and device code); see the class comment.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for sign-in, a plain identity provider.
 * <ul>
 * <li>Sign-in host, AppAuth's code flow with PKCE:
 *     GET /tfp/{tenant}/{policy}/oauth2/v2.0/authorize redirects to redirect_uri with a code and
 *     the request's state (or error=access_denied for an unknown user);
 *     POST .../token (form) exchanges the code with its code_verifier (S256 of it must equal the
 *     code_challenge) or a refresh_token for {access_token, token_type, expires_in, refresh_token}.
 * <li>API host, device flow: POST /auth/device/code, /auth/device/token, /auth/device/refresh
 *     (JSON bodies); GET /auth/device/verify?user_code= (200 pending, 400 already authorised,
 *     404 unknown or expired); GET /auth/device/authorize, the browser step, which approves the
 *     user code and redirects like authorize.
 * </ul>
 * The user who signs in at a browser step is the login_hint parameter if the URL has one, else
 * the one set by StubServer.setSignInUser, else the first of users.json. Access tokens are JWTs
 * (HS256 with the JVM's random key) whose payload has sub, email, iat, exp and typ "access";
 * refresh tokens are the same with typ "refresh" and thirty days of life. Both also carry gen,
 * the revocation generation: revokeTokens() moves it on, which invalidates every token issued
 * before, as when the provider ends a user's sessions.
 */
final class SignIn {

    /**
     * Any tenant and any policy segment match; neither is checked.
     */
    private static final Pattern LOGIN_PATH = Pattern.compile("/tfp/[^/]+/[^/]+/oauth2/v2\\.0/(authorize|token)");
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final int DEVICE_CODE_LIFETIME = 300;
    private static final int DEVICE_POLL_INTERVAL = 2;
    private static final int REFRESH_LIFETIME = 30 * 24 * 3600;

    private final Content content;
    private final SecureRandom random = new SecureRandom();

    private String signInUser;
    private int tokenLifetime;
    private long generation;
    private final Map<String, AuthCode> codes = new HashMap<>();
    private final Map<String, DeviceCode> deviceCodes = new HashMap<>();

    SignIn(Content content) {
        this.content = content;
        reset();
    }

    synchronized void reset() {
        signInUser = content.userEmails().get(0);
        tokenLifetime = 3600;
        codes.clear();
        deviceCodes.clear();
    }

    synchronized void setSignInUser(String email) {
        signInUser = email;
    }

    synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    synchronized void revokeTokens() {
        generation++;
    }

    synchronized void expireDeviceCodes() {
        for (DeviceCode d : deviceCodes.values())
            d.expiresAt = System.currentTimeMillis();
    }

    /** The email of a valid, unexpired access token's known user, or null. */
    synchronized String userOf(StubServer.Call call) {
        String authorization = call.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        Map<String, Object> payload = verify(authorization.substring(7).trim(), "access");
        String email = payload != null ? (String) payload.get("email") : null;
        return email != null && content.user(email) != null ? email : null;
    }

    // ---- sign-in host -------------------------------------------------------------------------

    synchronized void handleLogin(StubServer.Call call) {
        Matcher m = LOGIN_PATH.matcher(call.path());
        if (!m.matches()) {
            call.sendJson(404, Json.obj("error", "not_found"));
        } else if (m.group(1).equals("authorize") && call.method().equals("GET")) {
            authorize(call);
        } else if (m.group(1).equals("token") && call.method().equals("POST")) {
            token(call);
        } else {
            call.sendJson(405, Json.obj("error", "method_not_allowed"));
        }
    }

    private void authorize(StubServer.Call call) {
        Map<String, String> q = call.query();
        String redirectUri = q.get("redirect_uri");
        String state = q.get("state");
        if (redirectUri == null) {
            call.sendJson(400, Json.obj("error", "invalid_request", "error_description", "redirect_uri missing"));
            return;
        }
        // Only the S256 challenge method is taken; PKCE's plain method, which the standard also
        // defines, is refused with invalid_request.
        if (!"code".equals(q.get("response_type")) || q.get("client_id") == null
                || q.get("code_challenge") == null || !"S256".equals(q.get("code_challenge_method"))) {
            call.redirect(redirect(redirectUri, "error", "invalid_request", state));
            return;
        }
        String email = browserUser(q);
        if (email == null) {
            call.redirect(redirect(redirectUri, "error", "access_denied", state));
            return;
        }
        String code = randomString(24);
        // The code keeps whatever client_id was sent, with no list of known clients; scope and
        // nonce are not read, so tokens() never adds the id_token an OpenID Connect provider
        // returns for the openid scope.
        codes.put(code, new AuthCode(email, q.get("client_id"), redirectUri, q.get("code_challenge")));
        call.redirect(redirect(redirectUri, "code", code, state));
    }

    private void token(StubServer.Call call) {
        Map<String, String> f = call.form();
        String grantType = String.valueOf(f.get("grant_type"));
        String email;
        if (grantType.equals("authorization_code")) {
            AuthCode a = codes.remove(String.valueOf(f.get("code")));
            boolean valid = a != null && a.expiresAt > System.currentTimeMillis()
                    && a.clientId.equals(f.get("client_id"))
                    && a.redirectUri.equals(f.get("redirect_uri"))
                    && f.get("code_verifier") != null
                    && a.codeChallenge.equals(s256(f.get("code_verifier")));
            email = valid ? a.email : null;
        } else if (grantType.equals("refresh_token")) {
            email = refreshTokenUser(f.get("refresh_token"));
        } else {
            call.sendJson(400, Json.obj("error", "unsupported_grant_type"));
            return;
        }
        if (email == null)
            call.sendJson(400, Json.obj("error", "invalid_grant"));
        else
            call.sendJson(200, tokens(email));
    }

    // ---- device flow on the API host -------------------------------------------------------------

    synchronized void handleDevice(StubServer.Call call) {
        String path = call.path();
        boolean post = call.method().equals("POST");
        if (path.equals("/auth/device/code") && post)
            deviceCode(call);
        else if (path.equals("/auth/device/token") && post)
            deviceToken(call);
        else if (path.equals("/auth/device/refresh") && post)
            deviceRefresh(call);
        else if (path.equals("/auth/device/verify") && call.method().equals("GET"))
            verify(call);
        else if (path.equals("/auth/device/authorize") && call.method().equals("GET"))
            deviceAuthorize(call);
        else
            call.sendJson(404, Json.obj("error", "not_found"));
    }

    private void deviceCode(StubServer.Call call) {
        Map<String, Object> body = call.json();
        if (!(body.get("client_id") instanceof String)) {
            call.sendJson(400, Json.obj("error", "invalid_request"));
            return;
        }
        String userCode;
        do {
            userCode = String.format("%08d", random.nextInt(100_000_000));
        } while (pendingByUserCode(userCode) != null);
        DeviceCode d = new DeviceCode(userCode, (String) body.get("client_id"));
        deviceCodes.put(d.deviceCode, d);
        call.sendJson(200, Json.obj("user_code", d.userCode, "device_code", d.deviceCode,
                "expires_in", DEVICE_CODE_LIFETIME, "interval", d.interval));
    }

    /** 404 once the code is unknown, used or expired; RFC 8628's errors otherwise, with 200. */
    private void deviceToken(StubServer.Call call) {
        Map<String, Object> body = call.json();
        if (!DEVICE_GRANT.equals(body.get("grant_type"))) {
            call.sendJson(400, Json.obj("error", "unsupported_grant_type"));
            return;
        }
        DeviceCode d = deviceCodes.get(String.valueOf(body.get("device_code")));
        long now = System.currentTimeMillis();
        if (d == null || d.expiresAt <= now) {
            call.sendJson(404, Json.obj("error", "expired_token"));
        } else if (!d.clientId.equals(body.get("client_id"))) {
            call.sendJson(400, Json.obj("error", "invalid_client"));
        } else if (d.email != null) {
            deviceCodes.remove(d.deviceCode);
            call.sendJson(200, tokens(d.email));
        } else if (now - d.lastPoll < d.interval * 1000L) {
            // Polled sooner than the interval: the client is to wait five seconds more.
            d.lastPoll = now;
            d.interval += 5;
            call.sendJson(200, Json.obj("error", "slow_down"));
        } else {
            d.lastPoll = now;
            call.sendJson(200, Json.obj("error", "authorization_pending"));
        }
    }

    private void deviceRefresh(StubServer.Call call) {
        Map<String, Object> body = call.json();
        // Any string client_id is accepted.
        String email = body.get("client_id") instanceof String && body.get("refresh_token") instanceof String
                ? refreshTokenUser((String) body.get("refresh_token")) : null;
        if (email == null)
            call.sendJson(400, Json.obj("error", "invalid_grant"));
        else
            call.sendJson(200, tokens(email));
    }

    private void verify(StubServer.Call call) {
        DeviceCode d = pendingByUserCode(call.query().get("user_code"));
        if (d == null)
            call.sendJson(404, Json.obj("error", "unknown user_code"));
        else if (d.email != null)
            call.sendJson(400, Json.obj("error", "already authorised"));
        else
            call.sendJson(200, Json.obj("user_code", d.userCode));
    }

    private void deviceAuthorize(StubServer.Call call) {
        Map<String, String> q = call.query();
        String redirectUri = q.get("redirect_uri");
        if (redirectUri == null) {
            call.sendJson(400, Json.obj("error", "invalid_request", "error_description", "redirect_uri missing"));
            return;
        }
        DeviceCode d = pendingByUserCode(q.get("user_code"));
        String email = browserUser(q);
        if (d == null || d.email != null) {
            call.redirect(redirect(redirectUri, "error", "invalid_request", q.get("state")));
        } else if (email == null) {
            call.redirect(redirect(redirectUri, "error", "access_denied", q.get("state")));
        } else {
            d.email = email;
            // This code is random and never stored in codes, so the token endpoint refuses it with
            // invalid_grant; the tokens reach the device only through its polling of
            // /auth/device/token.
            call.redirect(redirect(redirectUri, "code", randomString(24), q.get("state")));
        }
    }

    /** Approves a pending user code for the given user, or the sign-in user when null. */
    synchronized void approve(String userCode, String email) {
        DeviceCode d = pendingByUserCode(userCode);
        if (d == null || d.email != null)
            throw new IllegalArgumentException("No pending device code " + userCode);
        d.email = email != null ? email : signInUser;
    }

    private DeviceCode pendingByUserCode(String userCode) {
        long now = System.currentTimeMillis();
        for (DeviceCode d : deviceCodes.values()) {
            if (d.userCode.equals(userCode) && d.expiresAt > now)
                return d;
        }
        return null;
    }

    // ---- tokens -------------------------------------------------------------------------------

    private String browserUser(Map<String, String> query) {
        String email = query.getOrDefault("login_hint", signInUser);
        return content.user(email) != null ? email : null;
    }

    private Map<String, Object> tokens(String email) {
        return Json.obj("access_token", jwt(email, "access", tokenLifetime),
                "token_type", "Bearer",
                "expires_in", tokenLifetime,
                "refresh_token", jwt(email, "refresh", REFRESH_LIFETIME));
    }

    private String refreshTokenUser(String refreshToken) {
        Map<String, Object> payload = refreshToken != null ? verify(refreshToken, "refresh") : null;
        String email = payload != null ? (String) payload.get("email") : null;
        return email != null && content.user(email) != null ? email : null;
    }

    private String jwt(String email, String type, int lifetime) {
        long now = System.currentTimeMillis() / 1000;
        String header = StubServer.base64Url(Json.write(Json.obj("alg", "HS256", "typ", "JWT")).getBytes(UTF_8));
        String payload = StubServer.base64Url(Json.write(Json.obj(
                "sub", content.user(email).get("sub"),
                "email", email,
                "iss", "https://" + StubServer.LOGIN_HOST + "/",
                "iat", now,
                "exp", now + lifetime,
                "typ", type,
                "gen", generation,
                "jti", randomString(12))).getBytes(UTF_8));
        return header + "." + payload + "." + StubServer.sign(header + "." + payload);
    }

    /** The payload of a well-signed, unexpired, unrevoked token of the type, or null. */
    private Map<String, Object> verify(String token, String type) {
        // The header part is never read: every token is checked as HS256 with the JVM key,
        // whatever alg it names.
        String[] parts = token.split("\\.");
        if (parts.length != 3)
            return null;
        byte[] expected = StubServer.sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.US_ASCII)))
            return null;
        Map<String, Object> payload;
        try {
            payload = Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Object exp = payload.get("exp");
        boolean live = exp instanceof Long && (Long) exp > System.currentTimeMillis() / 1000;
        return live && type.equals(payload.get("typ")) && Long.valueOf(generation).equals(payload.get("gen")) ? payload : null;
    }

    private static String s256(String verifier) {
        try {
            return StubServer.base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String redirect(String redirectUri, String name, String value, String state) {
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + name + "=" + encode(value, UTF_8)
                + (state != null ? "&state=" + encode(state, UTF_8) : "");
    }

    private String randomString(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return StubServer.base64Url(b);
    }

    private static final class AuthCode {
        final String email, clientId, redirectUri, codeChallenge;
        final long expiresAt = System.currentTimeMillis() + 10 * 60_000;

        AuthCode(String email, String clientId, String redirectUri, String codeChallenge) {
            this.email = email;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
        }
    }

    private final class DeviceCode {
        final String userCode, clientId;
        final String deviceCode = randomString(24);
        long expiresAt = System.currentTimeMillis() + DEVICE_CODE_LIFETIME * 1000L;
        long lastPoll;
        int interval = DEVICE_POLL_INTERVAL;
        String email;

        DeviceCode(String userCode, String clientId) {
            this.userCode = userCode;
            this.clientId = clientId;
        }
    }
}
