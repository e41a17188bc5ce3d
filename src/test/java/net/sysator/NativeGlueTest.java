/*
 * Checks the Java classes that carry Android callbacks, measurement results and ML Kit output to
 * the native side. Each test drives a platform event through a Robolectric shadow, or calls the
 * callback directly. It then reads the arguments that NativeSide recorded under the native
 * method's name. The ML Kit tests run real recognition whose listeners deliver on the main looper,
 * so awaitNative polls and idles that looper until the result arrives.
 */
package net.sysator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;

import com.google.firebase.web.ValueCallback;
import com.google.firebase.web.WebClient;
import com.google.mlkit.vision.barcode.NativeBarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.NativeTextRecognizer;
import com.google.mlkit.vision.text.Text;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.sysator.app.SysatorQtActivity;
import net.sysator.measurements.MobileMeasurementHelper;
import net.sysator.measurements.WifiMeasurementHelper;
import net.sysator.utils.QtBroadcastReceiver;
import net.sysator.utils.QtCustomTabsCallback;
import net.sysator.utils.QtCustomTabsServiceConnection;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

/** The measurements and the Java glue that hand Android's events and ML Kit's results to the native side. */
@RunWith(RobolectricTestRunner.class)
public class NativeGlueTest
{
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Clears the recorded calls so each test sees only its own.
        NativeSide.clear();
    }

    @Test
    public void cellInformationsAreJsonWithFineLocation() throws Exception
    {
        // Moves the clock forward a minute, so the cell time stamp, ten seconds before now, cannot
        // be negative.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallbackCellInfos(List.of(CellInfoLteBuilder.newBuilder()
            .setRegistered(true)
            .setTimeStampNanos(SystemClock.elapsedRealtimeNanos() - 10_000_000_000L)
            .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(1234).setTac(42).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
            .build(), CellInfoNrBuilder.newBuilder()
            .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(68_719_476_735L).build())
            .build()));
        // Without fine location permission, the helper returns an empty JSON array even though
        // cells are available.
        assertEquals("[]", MobileMeasurementHelper.getCellInformations(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The threads alive before the call are noted, so any thread the helper starts can be
        // found afterwards. Each such thread must end within a second.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        JSONArray cells = new JSONArray(MobileMeasurementHelper.getCellInformations(app));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threads.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
        assertEquals(2, cells.length());
        // The NR cell's nci lies beyond the int range, so it has to be written and read back as a
        // long.
        assertEquals(68_719_476_735L, cells.getJSONObject(1).getJSONObject("cell_identity").getLong("nci"));
        JSONObject cell = cells.getJSONObject(0);
        assertEquals("lte", cell.getString("cell_type"));
        assertTrue(cell.getBoolean("is_registered"));
        assertEquals("primary_serving", cell.getString("cell_connection_status"));
        // The time stamp, ten seconds before the current elapsed time, comes out as wall-clock
        // milliseconds: the current time minus 10 000.
        assertEquals(ShadowSystem.currentTimeMillis() - 10_000, cell.getLong("timestamp"));
        assertEquals(1234, cell.getJSONObject("cell_identity").getInt("ci"));
        assertEquals("262", cell.getJSONObject("cell_identity").getString("mcc_string"));
        assertEquals(-95, cell.getJSONObject("cell_signal_strength").getInt("rsrp"));
    }

    @Test
    public void wifiScanResultsReachTheNativeSideOnce()
    {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        ShadowWifiManager shadowWifi = shadowOf(wifiManager);
        shadowWifi.setScanResults(List.of(new WifiScanResultBuilder().setSsid("\"home\"").setBssid("00:11:22:33:44:55").setFrequency(5180).build()));
        WifiMeasurementHelper helper = new WifiMeasurementHelper(app);

        // Two scans, each followed by idling, lead to exactly one scanResultsAvailable call on the
        // native side.
        assertTrue(helper.scanFrequencies());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.scanFrequencies());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeSide.count("scanResultsAvailable"));
        assertEquals("home", helper.getScanResults().get(0).SSID);

        wifiManager.setWifiEnabled(false);
        // isWifiEnabled reads the current state, after wifi has been switched off through the
        // manager.
        assertFalse(helper.isWifiEnabled());
        shadowWifi.setIs5GHzBandSupported(true);
        assertTrue(helper.is5GHzBandSupported());
        WifiInfo info = new WifiInfo.Builder().setBssid("00:11:22:33:44:55").build();
        shadowWifi.setConnectionInfo(info);
        // getConnectionInfo passes on the manager's own WifiInfo object, so assertSame holds.
        assertSame(info, helper.getConnectionInfo());
    }

    @Test
    public void broadcastReceiverHandsBroadcastsToNative()
    {
        app.registerReceiver(new QtBroadcastReceiver(), new IntentFilter("net.sysator.TEST"), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent("net.sysator.TEST").setPackage(app.getPackageName()));
        // Delivery happens on the main looper, so the looper is idled before the recorded intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole Intent goes to native at index 1, so its action can be checked there.
        assertEquals("net.sysator.TEST", ((Intent) NativeSide.received("onReceive")[1]).getAction());
    }

    @Test
    public void customTabsConnectionAndNavigationGoNative()
    {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.TabsService");
        // bindService to this component now connects with the given Binder, and idling delivers
        // onServiceConnected to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(browser, new Binder());
        assertTrue(CustomTabsClient.bindCustomTabsService(app, "com.example.browser", new QtCustomTabsServiceConnection()));
        shadowOf(Looper.getMainLooper()).idle();
        Object[] connected = NativeSide.received("onCustomTabsServiceConnected");
        assertEquals(browser, connected[1]);
        // The connection hands native both the component name and a CustomTabsClient.
        assertTrue(connected[2] instanceof CustomTabsClient);

        CustomTabsCallback callback = new QtCustomTabsCallback();
        // The callback is called directly, and the event code reaches native unchanged.
        callback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        assertEquals(CustomTabsCallback.NAVIGATION_FINISHED, NativeSide.received("onNavigationEvent")[1]);
    }

    @Test
    public void webViewEventsAndScriptResultsGoNative()
    {
        WebView webView = new WebView(Robolectric.buildActivity(SysatorQtActivity.class).setup().get());
        // Constructing a WebClient installs its WebViewClient and WebChromeClient on the view, and
        // the shadow hands them back for direct calls.
        new WebClient(webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        client.onPageStarted(webView, "https://example.org/", null);
        client.onPageFinished(webView, "https://example.org/");
        chrome.onProgressChanged(webView, 60);
        // onJsAlert returns true, so the WebView treats the alert as handled. The message is
        // recorded at index 2.
        assertTrue(chrome.onJsAlert(webView, "https://example.org/", "hello", null));
        assertEquals("https://example.org/", NativeSide.received("onPageStarted")[1]);
        assertEquals("https://example.org/", NativeSide.received("onPageFinished")[1]);
        assertEquals(60, NativeSide.received("onProgressChanged")[1]);
        assertEquals("hello", NativeSide.received("onJsAlert")[2]);

        webView.evaluateJavascript("document.title", new ValueCallback());
        // The script result is passed on raw, still JSON-encoded with its quotes.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Home\"");
        assertEquals("\"Home\"", NativeSide.received("onReceiveValue")[1]);
    }

    /** Runs the main looper until the native side has received method, as listeners run there. */
    private static Object[] awaitNative(String method) throws InterruptedException
    {
        // Up to 600 rounds of 50 ms, about 30 seconds, each followed by idling the main looper,
        // where the results are delivered.
        for (int i = 0; i < 600 && NativeSide.received(method) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(method + " not received", NativeSide.received(method));
        return NativeSide.received(method);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void barcodeScannerReadsAQrCode() throws Exception
    {
        // ZXing encodes the text into a 200 by 200 matrix, which is painted pixel by pixel into a
        // bitmap, black for set bits and white elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode("sysator-42", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);

        // A rotation of 0 makes the bitmap be read upright.
        new NativeBarcodeScanner().process(InputImage.fromBitmap(qr, 0));
        List<Barcode> barcodes = (List<Barcode>) awaitNative("barcodes")[1];
        assertEquals(1, barcodes.size());
        assertEquals("sysator-42", barcodes.get(0).getRawValue());
        assertEquals(Barcode.FORMAT_QR_CODE, barcodes.get(0).getFormat());

        // Clearing first keeps awaitNative from returning the previous scan's result at once.
        NativeSide.clear();
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        new NativeBarcodeScanner().process(InputImage.fromBitmap(blank, 0));
        // A blank image still produces a call, with an empty list rather than none.
        assertTrue(((List<Barcode>) awaitNative("barcodes")[1]).isEmpty());
    }

    /**
     * Native graphics mode makes Canvas actually rasterise the text into pixels for the recogniser
     * to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textRecognizerReadsDrawnText() throws Exception
    {
        Bitmap image = Bitmap.createBitmap(640, 160, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        // Black 72-pixel text with its baseline at 110 fits inside the 160-pixel-high image.
        new Canvas(image).drawText("HELLO 42", 40, 110, paint);

        new NativeTextRecognizer().process(InputImage.fromBitmap(image, 0));
        // The recognised text has to match the drawn string exactly, space included.
        assertEquals("HELLO 42", ((Text) awaitNative("text")[1]).getText());
    }
}
