/*
 * Turns barcodes found by a Play services vision MultiProcessor into listener calls that carry
 * each barcode's raw value. create hands the same tracker to every barcode. That tracker reports a
 * barcode only when it is first seen, and only while scanning is not paused through
 * setDoNotScanBarcode.
 */
package com.lorlevik.frontline.core.camera;

import androidx.core.util.Consumer;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements
        MultiProcessor.Factory<Barcode> {

    private final Tracker<Barcode> barcodeTracker;
    private final Consumer<String> onBarCodeDetectedListener;
    private boolean doNotScanBarcode;

    public BarcodeTrackerFactory(Consumer<String> onBarcodeDetectedListener) {
        this.onBarCodeDetectedListener = onBarcodeDetectedListener;
        this.barcodeTracker = new BarcodeTracker();
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return barcodeTracker;
    }

    public void setDoNotScanBarcode(boolean doNotScanBarcode) {
        this.doNotScanBarcode = doNotScanBarcode;
    }

    public class BarcodeTracker extends Tracker<Barcode> {
        @Override
        public void onNewItem(int id, Barcode barcode) {
            super.onNewItem(id, barcode);
            // Items first seen while paused are dropped, since only onNewItem forwards values.
            if (doNotScanBarcode) return;
            onBarCodeDetectedListener.accept(barcode.rawValue);
        }
    }
}
