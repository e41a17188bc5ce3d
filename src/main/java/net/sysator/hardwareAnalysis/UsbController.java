package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import java.util.HashMap;

import org.qtproject.qt5.android.QtNative;

public class UsbController {

    public UsbController() { }

    /** script returns true if a device is connected at the USB port, false otherwise.*/
    public boolean hasUsbConnection() {

        Context context = QtNative.getContext();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        int size = 0;

        HashMap<String, UsbDevice> deviceList = null;
        // Each list is read only when the device declares that USB feature. Otherwise it stays
        // null and counts as none.
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST))
            deviceList = manager.getDeviceList();
        if (deviceList != null && deviceList.size() > 0) {
            size = deviceList.size();
        }

        UsbAccessory[] accessories = null;
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY))
            accessories = manager.getAccessoryList();

        boolean state;
        // Any non-null accessory array counts, even an empty one.
        if(size > 0 || accessories != null) {
            state = true;
        }
        else {
            state = false;
        }

        // A null receiver returns the last sticky USB_STATE broadcast without registering
        // anything, or null when there is none; that counts as not connected.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        boolean connected = intent != null && intent.getBooleanExtra("connected", false);


        return (state || connected);
    }

    /** script returns true if the phone is charging, false otherwise.*/
    public boolean isCharging() {

            // Reads the sticky battery broadcast without keeping a receiver registered.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = QtNative.getContext().registerReceiver(null, ifilter);

            // EXTRA_PLUGGED is 0 on battery. Any other value counts as charging, including the -1
            // default when the extra is absent. The result means plugged in, not that the charge
            // is rising.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (chargePlug == 0) {
                return false;
            }
            else {
                return true;
            }
    }
}
