package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.qtproject.qt5.android.QtNative;

public class SIMCardMeasurement {

    public SIMCardMeasurement() { }

    /** script returns the current sim card state.*/
    public int getSIMCardState() {
        TelephonyManager telManager = (TelephonyManager)QtNative.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = telManager.getSimState();

        // Maps the platform SIM state onto the codes callers expect: absent gives 1, ready gives 0,
        // disabled or an I/O error gives 2, PIN or PUK required gives -2, and unknown or any other
        // state gives -1.
        switch(state) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return -1;

            case TelephonyManager.SIM_STATE_ABSENT:
                return 1;

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return -2;

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return -2;

            case TelephonyManager.SIM_STATE_READY:
                return 0;

            case TelephonyManager.SIM_STATE_PERM_DISABLED:
                return 2;

            case TelephonyManager.SIM_STATE_CARD_IO_ERROR:
                return 2;

            default:
                return -1;
        }
    }

    public boolean simCardTestSupported() {
        return QtNative.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
