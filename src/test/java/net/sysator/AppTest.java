/*
 * Runs SysatorQtActivity and SysatorApplication under Robolectric and checks what reaches the
 * native side and the platform services. Each test first calls launch, which drives the activity
 * through setup, then acts on it and reads the results back from Robolectric shadows or from
 * NativeSide, which records native calls by method name. newProcess resets that record and the
 * activity's static fields beforehand, because statics live in the JVM and so outlive each test,
 * while every test gets a fresh application.
 */
package net.sysator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Looper;
import android.view.WindowManager;

import net.sysator.app.PersistedCredentials;
import net.sysator.app.SysatorApplication;
import net.sysator.app.SysatorQtActivity;
import net.sysator.o2de.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app and its activity, as Android and the native side call them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * Kept so that later lifecycle steps, such as pause and resume, act on the same activity that
     * launch created.
     */
    private ActivityController<SysatorQtActivity> controller;
    private SysatorQtActivity activity;

    @Before
    public void newProcess()
    {
        // Drops the native calls recorded by an earlier test, so received returns null for any
        // call this test never caused.
        NativeSide.clear();
        // With auto scheduling, an alarm fires once the main looper's clock passes its trigger
        // time, which the notification tests rely on when they idle for two seconds.
        ShadowAlarmManager.setAutoSchedule(true);
        // SysatorQtActivity keeps its status bar colour in statics that live as long as the process.
        ReflectionHelpers.setStaticField(SysatorQtActivity.class, "init", true);
        // Every test starts with mobile data off, so a true read in
        // networkRequestsFollowTheLifecycle can only come from the cellular network that test
        // adds.
        ReflectionHelpers.setStaticField(SysatorQtActivity.class, "mobileDataEnabled", false);
    }

    private void launch(Intent intent)
    {
        // setup runs create, start, postCreate, resume and visible. A null intent gives the
        // activity a plain intent with no extras.
        controller = Robolectric.buildActivity(SysatorQtActivity.class, intent).setup();
        activity = controller.get();
    }

    @Test
    public void launchHandsExtrasToNativeSideAndAppliesStatusBarColor()
    {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SysatorApplication);
        launch(new Intent(RuntimeEnvironment.getApplication(), SysatorQtActivity.class).putExtra("a", "1").putExtra("b", "x"));

        // Index 1 of the recorded arguments holds all the extras as one string, each pair written
        // as key, colon, value and semicolon, so a=1 and b=x give a:1;b:x;.
        assertEquals("a:1;b:x;", NativeSide.received("forwardIntentExtras")[1]);
        // Comparing against the colour resource as read through the activity keeps this check
        // independent of the resource's actual value.
        assertEquals(activity.getColor(R.color.statusbar_color), activity.getStatusBarColor());
    }

    @Test
    public void launchWithoutExtrasForwardsNothing()
    {
        launch(null);
        // null means forwardIntentExtras was never called at all, not that it was called with an
        // empty string.
        assertNull(NativeSide.received("forwardIntentExtras"));
    }

    @Test
    public void statusBarColorAndSoftInputMode()
    {
        launch(null);
        activity.setStatusBarColor(Color.RED);
        assertEquals(Color.RED, activity.getStatusBarColor());

        activity.setWindowSoftInputModeAdjustResize(true);
        // assertEquals on the whole field means no other soft input bits, such as a state flag,
        // may be set beside the adjust mode.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode);
        activity.setWindowSoftInputModeAdjustResize(false);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode);
    }

    /** ConnectivityManager as Android has it: a callback that is registered already is refused. */
    @Implements(ConnectivityManager.class)
    public static class PlatformConnectivity extends ShadowConnectivityManager
    {
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback)
        {
            // Throwing on a repeat makes a resume fail if it re-registers a callback that was not
            // unregistered at pause.
            if (getNetworkCallbacks().contains(callback)) {
                throw new IllegalArgumentException("NetworkCallback was already registered");
            }
            super.requestNetwork(request, callback);
        }
    }

    @Test
    @Config(shadows = PlatformConnectivity.class)
    public void networkRequestsFollowTheLifecycle()
    {
        launch(null);
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadowConnectivity = shadowOf(connectivityManager);
        // Two callbacks are expected after launch. The test then watches only their effects: the
        // mobile data state and the process's bound network.
        assertEquals(2, shadowConnectivity.getNetworkCallbacks().size());

        Network cellular = network(1, NetworkCapabilities.TRANSPORT_CELLULAR);
        // A network with cellular transport and the internet capability turns isMobileDataEnabled
        // on, but it is not bound to the process.
        assertTrue(activity.isMobileDataEnabled());
        assertNull(connectivityManager.getBoundNetworkForProcess());
        Network wifi = network(2, NetworkCapabilities.TRANSPORT_WIFI);
        // Only the wifi network becomes the network bound for the process.
        assertEquals(wifi, connectivityManager.getBoundNetworkForProcess());

        // Replacing the cellular network's capabilities with an empty set, transport included, and
        // then idling so the callbacks run, turns mobile data off again.
        shadowConnectivity.setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isMobileDataEnabled());

        controller.pause();
        // Pause has to unregister both callbacks and clear the bound network. The resume that
        // follows registers two again, which PlatformConnectivity would reject if either had
        // survived the pause.
        assertTrue(shadowConnectivity.getNetworkCallbacks().isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());
        controller.resume();
        assertEquals(2, shadowConnectivity.getNetworkCallbacks().size());
    }

    /**
     * Registers capabilities for a new network id, then idles the main looper, so the activity's
     * callbacks have already seen the network when the caller asserts on it.
     */
    private Network network(int id, int transport)
    {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(network, capabilities);
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }

    @Test
    public void scheduledNotificationIsPostedWhenTheAlarmFires()
    {
        launch(null);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // The arguments are the notification id, the title, the text and a last value of 1000,
        // which two seconds of idling are enough to pass. The alarm runs on the elapsed realtime
        // clock, which idleFor advances.
        SysatorApplication.scheduleNotification(7, "Title", "Body", 1000);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.getScheduledAlarms().get(0).getType());
        // Scheduling alone creates the channel, so it exists before any notification is posted.
        assertNotNull(notifications.getNotificationChannel("sysator_notifications"));

        // Idling two seconds fires the alarm. Its broadcast reaches NotificationPublisher, which
        // posts under id 7 the notification carrying the title and the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelledNotificationRemovesOnlyItsAlarm()
    {
        launch(null);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        SysatorApplication.scheduleNotification(7, "Title", "Body", 1000);
        SysatorApplication.scheduleNotification(8, "Other", "Body", 1000);

        // Cancelling id 9, which has no alarm, changes nothing. Cancelling 7 removes exactly one
        // of the two alarms, so alarms are told apart by notification id.
        SysatorApplication.cancelNotification(9);
        assertEquals(2, alarms.getScheduledAlarms().size());
        SysatorApplication.cancelNotification(7);
        assertEquals(1, alarms.getScheduledAlarms().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // After the remaining alarm fires, only 8 is posted, which shows the cancelled alarm never
        // fired later.
        assertNull(shadowOf(notifications).getNotification(7));
        assertNotNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void openUrlStartsAViewIntent()
    {
        launch(null);
        // openURL returns true once the view intent has started, and that intent carries both the
        // data string and the MIME type.
        assertTrue(SysatorApplication.openURL("https://example.org/x", "text/html"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/x", started.getDataString());
        assertEquals("text/html", started.getType());
    }

    @Test
    public void openFileWithAppChooserGrantsAContentUri() throws Exception
    {
        launch(null);
        File file = new File(activity.getCacheDir(), "report.pdf");
        Files.write(file.toPath(), new byte[] {1});

        activity.openFileWithAppChooser(file.getPath(), "net.sysator.o2de.fileprovider", "application/pdf", "Open with");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file in the cache directory is exposed as a content URI under the given provider
        // authority, not as a file path.
        assertEquals("content://net.sysator.o2de.fileprovider/cache/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The read grant lets whichever app is picked in the chooser open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the content resolver returns the single byte that was
        // written, so the URI resolves to the same file.
        try (InputStream content = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals(1, content.read());
        }
    }

    @Test
    public void otherAppsAreLaunchedOnlyWhenInstalled()
    {
        launch(null);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The package is installed and given a launcher activity, and that activity's component is
        // the one that ends up started.
        shadowOf(activity.getPackageManager()).installPackage(other);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.other";
        launcher.activityInfo.name = "com.example.other.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), launcher);

        assertTrue(activity.launchExternalApp("com.example.other"));
        assertEquals("com.example.other", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // An unknown package gives false.
        assertFalse(activity.launchExternalApp("com.example.missing"));

        assertTrue(isAppInstalled("com.example.other"));
        assertFalse(isAppInstalled("com.example.missing"));
    }

    private boolean isAppInstalled(String packageName)
    {
        // isAppInstalled is private to the activity, so it is called by reflection, naming its
        // String parameter type.
        return ReflectionHelpers.callInstanceMethod(activity, "isAppInstalled", ClassParameter.from(String.class, packageName));
    }

    /** The device's geocoder service, answering every location with one address in 10115. */
    @Implements(Geocoder.class)
    public static class GeocoderService
    {
        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener)
        {
            Address address = new Address(Locale.GERMANY);
            address.setPostalCode("10115");
            // Latitudes above 80 get an empty list, the no-result case. Every other latitude gets
            // the single address.
            listener.onGeocode(latitude > 80 ? Collections.emptyList() : List.of(address));
        }
    }

    @Test
    @Config(shadows = GeocoderService.class)
    public void postalCodeComesFromTheGeocoder()
    {
        launch(null);
        assertEquals("10115", postalCode(52.53, 13.38));
        assertEquals("", postalCode(89.9, 0));
        // NaN > 80 is false, so this service would answer NaN with its address. The empty string
        // must therefore come from the activity's own handling of that latitude.
        assertEquals("", postalCode(Double.NaN, 13.38));
    }

    private String postalCode(double latitude, double longitude)
    {
        return ReflectionHelpers.callInstanceMethod(activity, "getPostalCodeFromLocation",
            ClassParameter.from(double.class, latitude), ClassParameter.from(double.class, longitude));
    }

    @Test
    public void credentialsRoundTripEncrypted() throws Exception
    {
        launch(null);
        // Credentials are keyed by an account and a second name, here acc and p1. Looking up p2
        // under the same account finds nothing and reports valid as false.
        assertTrue(activity.createOrUpdateCredentials("ann", "s3cret", "acc", "p1"));

        PersistedCredentials stored = activity.getCredentials("acc", "p1");
        assertTrue(stored.valid);
        assertEquals("ann", stored.username);
        assertEquals("s3cret", stored.password);
        assertFalse(activity.getCredentials("acc", "p2").valid);

        // Idling the main looper lets queued work finish before the preferences file is read from
        // disk.
        shadowOf(Looper.getMainLooper()).idle();
        // The file name joins the account and the second key with an underscore, so acc and p1
        // give acc_p1.xml.
        File prefs = new File(activity.getDataDir(), "shared_prefs/acc_p1.xml");
        String file = new String(Files.readAllBytes(prefs.toPath()));
        // Neither the username nor the password appears in the file as plain text.
        assertFalse(file.contains("ann") || file.contains("s3cret"));

        activity.deleteCredentials("acc", "p1");
        // After deletion, the same lookup reports valid as false again.
        assertFalse(activity.getCredentials("acc", "p1").valid);
    }
}
