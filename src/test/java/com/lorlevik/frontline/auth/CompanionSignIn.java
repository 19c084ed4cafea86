package com.lorlevik.frontline.auth;

import android.widget.Button;
import android.widget.TextView;

import com.lorlevik.frontline.DeviceCodeFlowActivity;
import com.lorlevik.frontline.LoginActivity;
import com.lorlevik.frontline.MainActivity;
import com.lorlevik.frontline.R;

import host.Device;
import server.StubServer;

/**
 * The eyewear's sign-in with the companion app, as its user goes through it. The device must be
 * head-mounted (its manufacturer set) before the app starts.
 */
final class CompanionSignIn {

    private CompanionSignIn() {
    }

    /** Starts the app, taps the companion button and returns the code screen once it shows a code. */
    static DeviceCodeFlowActivity showCode(Device device) {
        device.startApp();
        LoginActivity login = device.waitFor(LoginActivity.class);
        Button companion = login.findViewById(R.id.btn_sign_in_companion_app);
        device.waitUntil(companion::isEnabled);
        companion.performClick();
        DeviceCodeFlowActivity codeScreen = device.waitFor(DeviceCodeFlowActivity.class);
        device.waitUntil(() -> text(codeScreen, R.id.tv_activation_code).matches("\\d{4} \\d{4}"));
        return codeScreen;
    }

    /** The user enters the code shown on the eyewear in the companion app on the phone. */
    static void approveOnPhone(DeviceCodeFlowActivity codeScreen) {
        StubServer.approveDeviceCode(text(codeScreen, R.id.tv_activation_code).replace(" ", ""));
    }

    /** Waits until the code screen shows the signed-in email, and returns it. */
    static String waitForSignedInEmail(Device device, DeviceCodeFlowActivity codeScreen) {
        device.waitUntil(() -> codeScreen.findViewById(R.id.tv_signed_in_email) != null
                && !text(codeScreen, R.id.tv_signed_in_email).isEmpty());
        return text(codeScreen, R.id.tv_signed_in_email);
    }

    /** The whole sign-in: code, approval on the phone, Continue. */
    static MainActivity signIn(Device device) {
        return approveAndContinue(device, showCode(device));
    }

    /** The user approves the code shown on the phone, then taps Continue on the eyewear. */
    static MainActivity approveAndContinue(Device device, DeviceCodeFlowActivity codeScreen) {
        approveOnPhone(codeScreen);
        waitForSignedInEmail(device, codeScreen);
        codeScreen.findViewById(R.id.button_continue).performClick();
        return device.waitFor(MainActivity.class);
    }

    static String text(DeviceCodeFlowActivity codeScreen, int id) {
        return ((TextView) codeScreen.findViewById(id)).getText().toString();
    }
}
