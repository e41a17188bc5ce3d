/*
 * Custom Tabs callback whose navigation-event handler is implemented natively; nothing in Java
 * sets the handle.
 */
package net.sysator.utils;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

public class QtCustomTabsCallback extends CustomTabsCallback
{
    // Accessed from native code.
    private long nativeHandle;

    public native void onNavigationEvent(int navigationEvent, Bundle extras);
}
