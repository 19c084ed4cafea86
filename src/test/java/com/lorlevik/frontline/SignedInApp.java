package com.lorlevik.frontline;

import android.widget.Button;

import host.Device;
import server.StubServer;

/** Starts the app on the phone and signs in with the browser as a user of one organisation would. */
public final class SignedInApp {

    private SignedInApp() {
    }

    /**
     * Starts the app signed in as the user: through the browser sign-in, or straight to the home
     * screen when an earlier test of the class left the app signed in (the app's statics outlive a
     * test).
     */
    public static MainActivity start(Device device, String email) {
        signIn(device, email);
        return device.waitFor(MainActivity.class);
    }

    /** Starts the app and, unless it is still signed in, taps Sign in; true if it did. */
    public static boolean signIn(Device device, String email) {
        StubServer.setSignInUser(email);
        device.startApp();
        device.waitUntil(() -> device.top() instanceof LoginActivity || device.top() instanceof MainActivity);
        if (!(device.top() instanceof LoginActivity)) {
            return false;
        }
        Button signIn = device.top().findViewById(R.id.button);
        device.waitUntil(signIn::isEnabled);
        signIn.performClick();
        return true;
    }
}
