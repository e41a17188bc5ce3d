/*
 * Wraps the WifiManager for native code, which is notified through the native method
 * scanResultsAvailable when scan results arrive. The constructor registers a receiver for the
 * scan-results broadcast. On its first delivery the receiver unregisters itself and then calls the
 * native method, so each helper gives at most one notification. Callers start a scan with
 * scanFrequencies and read getScanResults after that notification.
 */
package net.sysator.measurements;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.List;

public class WifiMeasurementHelper {
    static final String TAG = "WifiMeasurementHelper";
    private WifiManager wifiManager;
    private long nativeHandle;

    public native void scanResultsAvailable();

    public WifiMeasurementHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Unregistering first keeps later scan broadcasts from calling into native
                        // code again.
                        context.unregisterReceiver(this);
                        scanResultsAvailable();
                    }
                },
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public boolean is5GHzBandSupported() {
        // is5GHzBandSupported exists from API 21; older versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return wifiManager.is5GHzBandSupported();
        }
        return false;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }


    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean scanFrequencies() {
        // Returns whether the platform accepted the scan request.
        return wifiManager.startScan();
    }

    @SuppressLint("MissingPermission")
    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }
}
