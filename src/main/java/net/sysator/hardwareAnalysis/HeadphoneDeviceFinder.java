/*
 * Reports whether a wired or line-level audio device is present. It asks the AudioManager for
 * every input and output device and looks for one of four device type codes.
 */
package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.List;

import org.qtproject.qt5.android.QtNative;

public class HeadphoneDeviceFinder {

    /** script looks for connected headphone devices and returns true if there is one.*/
    public boolean hasHeadphones() {

            AudioManager audioManager = (AudioManager)QtNative.getContext().getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            // Aux and analog line devices count as headphones, just as wired headphones and
            // headsets do.
            List<Integer> headphoneDeviceTypes = Arrays.asList(AudioDeviceInfo.TYPE_AUX_LINE, AudioDeviceInfo.TYPE_LINE_ANALOG,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET);
            boolean hasHeadphones = false;
            // The scan stops at the first match. With no devices the loop does not run, and the
            // result stays false.
            for (AudioDeviceInfo elem : audioDevices) {
                if (headphoneDeviceTypes.contains(elem.getType())) {
                    hasHeadphones = true;
                    break;
                }
            }
            return hasHeadphones;
    }
}
