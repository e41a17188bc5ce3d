package net.sysator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import net.sysator.measurements.MobileMeasurementHelper;
import net.sysator.measurements.WifiMeasurementHelper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.WifiScanResultBuilder;

/** Jobs 21 and 22: cell and Wi-Fi measurements, as the native side calls them. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementsTest
{
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        NativeSide.clear();
    }

    @Test
    public void cellInformationsAreJsonWithFineLocation() throws Exception
    {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallbackCellInfos(List.of(CellInfoLteBuilder.newBuilder()
            .setRegistered(true)
            .setTimeStampNanos(SystemClock.elapsedRealtimeNanos() - 10_000_000_000L)
            .setCellConnectionStatus(CellInfo.CONNECTION_PRIMARY_SERVING)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(1234).setTac(42).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
            .build()));
        assertEquals("[]", MobileMeasurementHelper.getCellInformations(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONArray cells = new JSONArray(MobileMeasurementHelper.getCellInformations(app));
        assertEquals(1, cells.length());
        JSONObject cell = cells.getJSONObject(0);
        assertEquals("lte", cell.getString("cell_type"));
        assertTrue(cell.getBoolean("is_registered"));
        assertEquals("primary_serving", cell.getString("cell_connection_status"));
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

        assertTrue(helper.scanFrequencies());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.scanFrequencies());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeSide.count("scanResultsAvailable"));
        assertEquals("home", helper.getScanResults().get(0).SSID);

        wifiManager.setWifiEnabled(false);
        assertFalse(helper.isWifiEnabled());
        shadowWifi.setIs5GHzBandSupported(true);
        assertTrue(helper.is5GHzBandSupported());
        WifiInfo info = new WifiInfo.Builder().setBssid("00:11:22:33:44:55").build();
        shadowWifi.setConnectionInfo(info);
        assertSame(info, helper.getConnectionInfo());
    }
}
