package org.qtproject.qt5.android.bindings;

import android.app.Application;

import org.qtproject.qt5.android.QtNative;

/**
 * Stand-in for Qt for Android's QtApplication: hands the application to QtNative when it starts.
 */
public class QtApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        QtNative.setApplication(this);
    }
}
