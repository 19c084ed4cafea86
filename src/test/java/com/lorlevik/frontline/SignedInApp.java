package com.lorlevik.frontline;

import android.widget.Button;

import host.Device;
import server.StubServer;

/** Starts the app on the phone and signs in with the browser as a user of one organisation would. */
public final class SignedInApp {

    private SignedInApp() {
    }

    public static MainActivity start(Device device, String email) {
        StubServer.setSignInUser(email);
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        Button signIn = login.findViewById(R.id.button);
        device.waitUntil(signIn::isEnabled);
        signIn.performClick();
        return device.waitFor(MainActivity.class);
    }
}
