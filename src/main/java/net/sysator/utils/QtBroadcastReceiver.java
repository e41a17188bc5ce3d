/*
 * Android broadcast receiver whose onReceive runs in native code, using a per-instance long
 * handle.
 */
package net.sysator.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QtBroadcastReceiver extends BroadcastReceiver
{
    private long nativeHandle;

    /**
     * Synchronized with onReceive on this instance, so the handle cannot change mid-broadcast.
     */
    synchronized public void setNativeHandle(long nativeHandle)
    {
        this.nativeHandle = nativeHandle;
    }

    synchronized public native void onReceive(Context context, Intent intent);
}
