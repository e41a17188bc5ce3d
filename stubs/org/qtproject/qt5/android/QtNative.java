package org.qtproject.qt5.android;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Qt for Android's QtNative (Qt's Java runtime can't be had here): it holds the
 * application and the running activity that QtApplication and QtActivity hand it, and opens URLs.
 */
public class QtNative
{
    private static Application application;
    private static Activity activity;

    public static void setApplication(Application app)
    {
        application = app;
    }

    public static void setActivity(Activity runningActivity)
    {
        activity = runningActivity;
    }

    /** The running activity when there is one, else the application. */
    public static Context getContext()
    {
        return activity != null ? activity : application;
    }

    public static Activity activity()
    {
        return activity;
    }

    /** Opens url in another app with a view intent; false when no app could be started for it. */
    public static boolean openURL(Context context, String url, String mime)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mime == null || mime.isEmpty())
            intent.setData(Uri.parse(url));
        else
            intent.setDataAndType(Uri.parse(url), mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
