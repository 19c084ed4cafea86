package com.lorlevik.frontline.auth.devicecode;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The type Device flow token.
 */
public class DeviceCodeToken implements Serializable {
    /**
     * Stored with Java serialization and no serialVersionUID, so changing these fields changes the
     * class's stream identity. Files written earlier then fail to read, and readToken returns
     * null.
     */
    private String accessToken;
    private Calendar expiryDate;
    private String refreshToken;

    /**
     * Instantiates a new Device flow token.
     */
    public DeviceCodeToken() {
        // A new token has an empty access token and expires now, so it is invalid until build is
        // called.
        setAccessToken("");
        setExpiryDate(0);
        setRefreshToken("");
    }

    /**
     * Build the device flow token from the specified InfoJson.
     *
     * @param infoJson the response object the token is contained into.
     */
    public void build(JSONObject infoJson) {
        setAccessToken(infoJson.optString("access_token"));
        // expires_in is relative to the moment build runs. For example, 3600 sets expiry one hour
        // after build. A missing or non-numeric value gives 0, so the token counts as expired at
        // once.
        setExpiryDate(infoJson.optInt("expires_in")); // to calculate expiry date.
        setRefreshToken(infoJson.optString("refresh_token"));
    }

    /**
     * Is valid boolean.
     *
     * @return the boolean true if this token is valid.
     */
    boolean isValid() {
        // Only the access token is checked here; the refresh token and expiry play no part.
        return (getAccessToken() != null && !getAccessToken().equals(""));
    }

    /**
     * Is expired boolean.
     *
     * @return the boolean true if this token is expired.
     */
    boolean isExpired() {
        // Strictly after, so the exact expiry instant still counts as not expired.
        return Calendar.getInstance().after(getExpiryDate());
    }

    /**
     * Is valid and not expired boolean.
     *
     * @return the boolean true if this token is both valid and non-expired.
     */
    boolean isValidAndNotExpired() {
        return isValid() && !isExpired();
    }

    /**
     * Gets access token.
     *
     * @return the access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Sets access token.
     *
     * @param accessToken the access token
     */
    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Gets expiry date.
     *
     * @return the expiry date
     */
    private Calendar getExpiryDate() {
        return expiryDate;
    }

    /**
     * Sets expiry date.
     *
     * @param expiryInSeconds the expiry time in seconds.
     */
    private void setExpiryDate(int expiryInSeconds) {
        // The token expires the given number of seconds from now.
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.SECOND, expiryInSeconds);
        this.expiryDate = expiry;
    }

    /**
     * Gets refresh token.
     *
     * @return the refresh token
     */
    String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Sets refresh token.
     *
     * @param refreshToken the refresh token
     */
    private void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
