package net.sysator.hardwareAnalysis;

import android.util.DisplayMetrics;
import android.view.Display;

import org.qtproject.qt5.android.QtNative;

public class HardwareButtonController {

    public HardwareButtonController() { }

    /** script returns true if a hardware home button exists, false otherwise.*/
    public boolean homeButtonExists() {

        // getRealMetrics reports the whole panel and getMetrics the area left to the app, so any
        // difference means system bars take space.
        Display display = QtNative.activity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        int realWidth = displayMetrics.widthPixels;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // no on-screen navigation bar takes space away from the display
        if (width == realWidth && height == realHeight) {
            return true;
        }
        else {
            return false;
        }
    }
}
