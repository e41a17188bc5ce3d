/*
 * Detects a removable SD card by checking whether getExternalFilesDirs returns a non-null entry at
 * index 1. Index 1 and later hold secondary storage volumes.
 */
package net.sysator.hardwareAnalysis;

import java.io.File;

import org.qtproject.qt5.android.QtNative;

public class SdCardController {

    public SdCardController() { }

    /** script returns true if an sd card is connected, false otherwise.*/
    public boolean isSdCardInserted() {
        File[] paths;
        paths = QtNative.getContext().getExternalFilesDirs(null);

        // Fewer than two entries means no secondary volume is known.
        if (paths.length < 2) {
            return false;
        }

        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
                if (i == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
