/*
 * Adapts the platform's ScanCallback to Wireless, forwarding single scan results and scan failures
 * while ignoring batch results.
 */
package com.velnelin.manager;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

class WirelessScanForwarder extends ScanCallback
{
    public WirelessScanForwarder (Wireless wireless)
    {
        super();
        _wireless = wireless;
    }

    public void onScanResult (int callbackType, ScanResult result)
    {
        // A missing scan record becomes an empty array, so onScanDevice never receives null, and
        // verifyPairing rejects the empty array by its length.
        _wireless.onScanDevice(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? new byte [0] : result.getScanRecord().getBytes());
    }

    public void onBatchScanResults (List<ScanResult> results)
    {
        // Ignore ...
    }

    public void onScanFailed (int errorCode)
    {
        _wireless.onScanFailed(errorCode);
    }

    Wireless _wireless;
}
