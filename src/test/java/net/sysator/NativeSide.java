/*
 * Robolectric shadows replace the native methods of the app's activity, Wi-Fi helper, broadcast
 * receiver, custom-tab connection and callback, web client, value callback and the barcode and
 * text scanners. Each @Implementation body calls record with a key and some of its arguments,
 * appending to one static list. Tests then ask received for the latest call under a key, or count
 * for how many there were, and call clear between tests. Every method touching the list is
 * synchronized on NativeSide.class, so shadows called from other threads and the test thread share
 * one consistent history.
 */
package net.sysator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsClient;

import com.google.firebase.web.ValueCallback;
import com.google.firebase.web.WebClient;
import com.google.mlkit.vision.barcode.NativeBarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.text.NativeTextRecognizer;

import net.sysator.app.SysatorQtActivity;
import net.sysator.measurements.WifiMeasurementHelper;
import net.sysator.utils.QtBroadcastReceiver;
import net.sysator.utils.QtCustomTabsCallback;
import net.sysator.utils.QtCustomTabsServiceConnection;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The Qt native library's side of the JNI methods, for the tests and the start: each shadow records
 * the call it receives. robolectric.properties registers them.
 */
public class NativeSide
{
    /**
     * Each entry holds the key at index 0 and the recorded arguments after it, in call order; the
     * list outlives a single test, so earlier calls stay until clear runs.
     */
    private static final List<Object[]> calls = new ArrayList<>();

    /**
     * Callers pass the key first, because received and count read index 0 of every entry.
     */
    static synchronized void record(Object... call)
    {
        calls.add(call);
    }

    public static synchronized void clear()
    {
        calls.clear();
    }

    /** The latest call of method, its arguments from index 1, or null when there was none. */
    public static synchronized Object[] received(String method)
    {
        // Walks back from the newest entry so the latest call wins: after onPageStarted("a") then
        // onPageStarted("b"), received("onPageStarted") gives {"onPageStarted", "b"}.
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i)[0].equals(method))
                return calls.get(i);
        return null;
    }

    public static synchronized int count(String method)
    {
        // Counts over the whole history since the last clear, not only the most recent calls.
        return (int) calls.stream().filter(call -> call[0].equals(method)).count();
    }

    @Implements(SysatorQtActivity.class)
    public static class Activity extends ShadowActivity
    {
        @Implementation
        protected void forwardIntentExtras(String extras) { record("forwardIntentExtras", extras); }
    }

    @Implements(WifiMeasurementHelper.class)
    public static class Wifi
    {
        @Implementation
        protected void scanResultsAvailable() { record("scanResultsAvailable"); }
    }

    @Implements(QtBroadcastReceiver.class)
    public static class Receiver extends ShadowBroadcastReceiver
    {
        @Implementation
        public void onReceive(Context context, Intent intent) { record("onReceive", intent); }
    }

    @Implements(QtCustomTabsServiceConnection.class)
    public static class TabsConnection
    {
        @Implementation
        protected void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) { record("onCustomTabsServiceConnected", name, client); }
    }

    @Implements(QtCustomTabsCallback.class)
    public static class TabsCallback
    {
        @Implementation
        protected void onNavigationEvent(int navigationEvent, Bundle extras) { record("onNavigationEvent", navigationEvent); }
    }

    @Implements(WebClient.class)
    public static class Web
    {
        @Implementation
        protected void onPageStarted(String url) { record("onPageStarted", url); }

        @Implementation
        protected void onPageFinished(String url) { record("onPageFinished", url); }

        @Implementation
        protected void onProgressChanged(WebView view, int newProgress) { record("onProgressChanged", newProgress); }

        @Implementation
        protected boolean onJsAlert(String url, String message, JsResult result) { record("onJsAlert", url, message); return true; }
    }

    @Implements(ValueCallback.class)
    public static class Value
    {
        @Implementation
        protected void onReceiveValue(String str) { record("onReceiveValue", str); }
    }

    @Implements(NativeBarcodeScanner.class)
    public static class Barcodes
    {
        /**
         * Recorded as "barcodes", and the next shadow as "text", rather than "onSuccess", so the
         * two scanners' results are asked for under different keys.
         */
        @Implementation
        protected void onSuccess(List<Barcode> barcodes) { record("barcodes", barcodes); }
    }

    @Implements(NativeTextRecognizer.class)
    public static class Texts
    {
        @Implementation
        protected void onSuccess(Object result) { record("text", result); }
    }
}
