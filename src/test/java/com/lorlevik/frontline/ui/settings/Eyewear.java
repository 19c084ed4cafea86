package com.lorlevik.frontline.ui.settings;

import com.lorlevik.frontline.service.ConfigService;

import server.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The eyewear beside the phone, signing in with the companion app: it asks the server for the
 * code it shows, and polls for its token.
 */
final class Eyewear {

    final String userCode;
    private final String deviceCode;

    private Eyewear(JSONObject code) {
        userCode = code.optString("user_code");
        deviceCode = code.optString("device_code");
    }

    /** The eyewear asks for a code and shows it. */
    static Eyewear showCode() throws IOException, JSONException {
        return new Eyewear(post("/auth/device/code", new JSONObject()
                .put("client_id", ConfigService.getInstance().getClientId())
                .put("nonce", "eyewear")
                .put("scope", "openid")));
    }

    /** The email in the access token that the eyewear's next poll receives, or the poll's error. */
    String poll() throws IOException, JSONException {
        JSONObject token = post("/auth/device/token", new JSONObject()
                .put("grant_type", ConfigService.getInstance().getDeviceCodeGrantType())
                .put("client_id", ConfigService.getInstance().getClientId())
                .put("device_code", deviceCode));
        if (!token.has("access_token")) {
            return token.optString("error");
        }
        String payload = token.getString("access_token").split("\\.")[1];
        return new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getString("email");
    }

    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + StubServer.API_HOST + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
