package net.sysator.hardwareAnalysis;

import android.os.Environment;
import android.os.StatFs;

/**
 * All figures are for the filesystem holding the data directory. Available bytes leave out blocks
 * reserved for the system, so available is at most free, and free is at most total.
 */
public class MemoryController {

    /** script returns the available storage memory in byte.*/
    public static long availableInternalMemorySize() {
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        return data.getAvailableBytes();
    }

    /** script returns the free storage memory in byte.*/
    public static long freeInternalMemorySize() {
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        return data.getFreeBytes();
    }

    /** script returns the total storage memory in byte.*/
    public static long totalInternalMemorySize() {
        StatFs data = new StatFs(Environment.getDataDirectory().getPath());
        return data.getTotalBytes();
    }
}
