/*
 * Shows the device-code sign-in screen by inflating its layout and handing its spinner view to the
 * inherited progressSpinner field.
 */
package com.lorlevik.frontline;

import android.os.Bundle;

import com.lorlevik.frontline.core.FrontlineActivity;

public class DeviceCodeFlowActivity extends FrontlineActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_code_flow);
        progressSpinner = findViewById(R.id.progressSpinner);
    }

}
