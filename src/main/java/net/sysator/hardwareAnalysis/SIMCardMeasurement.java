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

        // Maps the platform SIM state onto the codes callers expect: 1 gives 1, 5 gives 0, 7 and 8
        // give 2, 2 and 3 give -2, and 0 or any other value gives -1.
        switch(state) {
            case 0:
                return -1;

            case 1:
                return 1;

            case 2:
                return -2;

            case 3:
                return -2;

            case 5:
                return 0;

            case 7:
                return 2;

            case 8:
                return 2;

            default:
                return -1;
        }
    }

    public boolean simCardTestSupported() {
        String feature = PackageManager.FEATURE_TELEPHONY;
        return QtNative.getContext().getPackageManager().hasSystemFeature(feature);
    }
}
