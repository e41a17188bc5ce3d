package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

/**
 * Stand-in for Qt for Android's QtActivity: hands the running activity to QtNative while it
 * exists. The screens that Qt's native library would show are not part of it.
 */
public class QtActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No Qt libraries are loaded or started here, unlike Qt's QtActivity.
        QtNative.setActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        if (QtNative.activity() == this)
            QtNative.setActivity(null);
        super.onDestroy();
    }
}
