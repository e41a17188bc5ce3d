/*
 * Starts and stops an endlessly repeating vibration. The Vibrator obtained in startVibration is
 * kept so stopVibration can cancel it.
 */
package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.os.Vibrator;

import org.qtproject.qt5.android.QtNative;

public class VibrationController {

    private Vibrator vibrator;
    Context context;

    public VibrationController() {
        context = QtNative.getContext();
    }

    void startVibration() {
        // Cancels a running pattern before starting a new one.
        stopVibration();

        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] timing = new long[2];
        timing[0] = 500;
        timing[1] = 500;
        // The first entry is the wait before the motor turns on and the second is how long it
        // runs. Repeat index 0 loops the pattern from its start until cancel.
        vibrator.vibrate(timing, 0);
    }

    void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    static public boolean supportsVibration()
    {
        return ((Vibrator)QtNative.getContext().getSystemService(
                Context.VIBRATOR_SERVICE)).hasVibrator();
    }
}
