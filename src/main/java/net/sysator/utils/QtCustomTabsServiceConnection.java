/*
 * Custom Tabs service connection whose connect and disconnect callbacks both run in native code,
 * with no Java setter for the handle.
 */
package net.sysator.utils;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

public class QtCustomTabsServiceConnection extends CustomTabsServiceConnection
{
    // Accessed from native code.
    private long nativeHandle;

    /**
     * Java keeps no reference to the client; only native code receives it.
     */
    public native void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client);
    public native void onServiceDisconnected(ComponentName name);
}
