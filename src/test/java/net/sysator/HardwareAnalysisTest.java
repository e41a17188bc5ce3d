/*
 * Creates SysatorQtActivity fresh for every test, then drives the hardwareAnalysis controllers,
 * which are built without any context argument, against Robolectric's shadows of the Android
 * services. Each test sets a service state through a shadow and calls a controller. It then checks
 * either the controller's answer or what the controller did to the shadowed service, such as the
 * torch mode or the vibration pattern. ReflectionHelpers reaches private members wherever a test
 * needs the underlying MediaRecorder, MediaPlayer or vibration methods.
 */
package net.sysator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import net.sysator.app.SysatorQtActivity;
import net.sysator.hardwareAnalysis.AudioRecorder;
import net.sysator.hardwareAnalysis.HardwareButtonController;
import net.sysator.hardwareAnalysis.HeadphoneDeviceFinder;
import net.sysator.hardwareAnalysis.LocationController;
import net.sysator.hardwareAnalysis.MemoryController;
import net.sysator.hardwareAnalysis.SIMCardMeasurement;
import net.sysator.hardwareAnalysis.SdCardController;
import net.sysator.hardwareAnalysis.TestSoundPlayer;
import net.sysator.hardwareAnalysis.TorchController;
import net.sysator.hardwareAnalysis.UsbController;
import net.sysator.hardwareAnalysis.VibrationController;
import net.sysator.o2de.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The hardware analysis, as the native side calls it on the running app. */
@RunWith(RobolectricTestRunner.class)
public class HardwareAnalysisTest
{
    private SysatorQtActivity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void launch()
    {
        // Built before anything else in each test, so every controller is created while an
        // activity is running. setup takes the activity through create to resume.
        activity = Robolectric.buildActivity(SysatorQtActivity.class).setup().get();
        packageManager = shadowOf(activity.getPackageManager());
    }

    private static MediaPlayer playerOf(TestSoundPlayer player)
    {
        // Reads the player's private mediaPlayer field. null means no MediaPlayer was created.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    @Test
    public void recordingIsPlayedBackFromTheRecorderPath() throws Exception
    {
        AudioRecorder recorder = new AudioRecorder();
        recorder.start();
        // start leaves its configured MediaRecorder in the private recorder field, which is read
        // here to reach its shadow.
        ShadowMediaRecorder shadowRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder"));
        // The expected output is test_record.mp4 in the activity's cache directory, the same path
        // that playRecordedSound plays from later.
        String path = new File(activity.getCacheDir(), "test_record.mp4").getPath();
        assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowRecorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowRecorder.getAudioEncoder());
        assertEquals(path, shadowRecorder.getOutputPath());
        // A second start while recording releases the first recorder, as the next assertion shows,
        // and stores a new one, which is read again before stop.
        recorder.start();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        shadowRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "recorder"));
        // stop releases the current recorder as well.
        recorder.stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());

        TestSoundPlayer player = new TestSoundPlayer();
        // With no file at the path yet, playRecordedSound creates no player at all.
        player.playRecordedSound();
        assertNull(playerOf(player));

        assertTrue(new File(path).createNewFile());
        // ShadowMediaPlayer needs media info registered for a data source before it will prepare
        // and play it. 500 is the duration in milliseconds and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(500, 0));
        player.playRecordedSound();
        assertTrue(playerOf(player).isPlaying());
    }

    @Test
    public void testSoundLoopsAndFollowsPauseResumeStop()
    {
        // The test sound comes from the raw resource through an android.resource URI built from
        // the package and the resource id, so the media info has to be registered under exactly
        // that URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://net.sysator.o2de/" + R.raw.test_sound), new MediaInfo(500, 0));
        TestSoundPlayer player = new TestSoundPlayer();
        player.playSound(1);
        MediaPlayer mediaPlayer = playerOf(player);
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(mediaPlayer.isLooping());
        // The player loops and plays with media usage attributes.
        assertEquals(AudioAttributes.USAGE_MEDIA, shadowOf(mediaPlayer).getAudioAttributes().getUsage());

        player.pause();
        assertFalse(mediaPlayer.isPlaying());
        player.resume();
        assertTrue(mediaPlayer.isPlaying());
        player.stopSound();
        // stopSound leaves the player released, in state END, rather than merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        packageManager.setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        // receiverSpeakerSupported is static and reads the package manager's audio output feature.
        assertTrue(TestSoundPlayer.receiverSpeakerSupported());
    }

    @Test
    public void homeButtonExistsOnlyWhenNoBarTakesSpace()
    {
        assertTrue(new HardwareButtonController().homeButtonExists());
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // While the real and usable heights are equal, a home button is reported. A real height 48
        // pixels larger means a bar takes space, and the answer turns false.
        display.setRealHeight(ShadowDisplay.getDefaultDisplay().getHeight() + 48);
        assertFalse(new HardwareButtonController().homeButtonExists());
    }

    @Test
    public void headphonesAreFoundAmongTheAudioDevices()
    {
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        assertFalse(new HeadphoneDeviceFinder().hasHeadphones());
        // A wired headset among the input devices alone is enough, so inputs are checked as well
        // as outputs.
        shadowOf(audioManager).setInputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        assertTrue(new HeadphoneDeviceFinder().hasHeadphones());
    }

    private static Location fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void locationComesFromTheLastFixOrTheNextUpdate()
    {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationController controller = new LocationController();
        controller.loadLocation();
        // With the provider on but no last known fix, loadLocation leaves the latitude at 0.0
        // until an update arrives.
        assertEquals(0.0, controller.getLatitude(), 0);
        shadowOf(locationManager).simulateLocation(fix(52.5, 13.4));
        // The simulated fix reaches the controller only after the main looper has run the update
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.5, controller.getLatitude(), 1e-9);
        assertEquals(13.4, controller.getLongitude(), 1e-9);

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.1, 11.6));
        LocationController cached = new LocationController();
        // A last known fix is used at once, without waiting for an update.
        cached.loadLocation();
        assertEquals(48.1, cached.getLatitude(), 1e-9);
        assertEquals(11.6, cached.getLongitude(), 1e-9);

        assertTrue(cached.isLocationAccessEnabled());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // isLocationAccessEnabled follows the GPS provider's enabled flag as it stands at call
        // time.
        assertFalse(cached.isLocationAccessEnabled());

        cached.openLocationSettings();
        // The settings screen is started through the activity, which is why the activity's next
        // started intent holds it.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storageFiguresComeFromTheDataFileSystem()
    {
        // registerStats takes the block count, free blocks and available blocks for a path, and
        // each size is that count times BLOCK_SIZE, e.g. 100 blocks give 100 × BLOCK_SIZE in
        // total. Free and available differ, 40 against 30, so a getter reading the wrong figure
        // fails.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 30);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, MemoryController.totalInternalMemorySize());
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, MemoryController.freeInternalMemorySize());
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, MemoryController.availableInternalMemorySize());
    }

    @Test
    public void simCardStatesMapToTheirCodes()
    {
        TelephonyManager telephonyManager = activity.getSystemService(TelephonyManager.class);
        // Each pair is a TelephonyManager SIM state and the code that getSIMCardState must return
        // for it: ready 0, absent 1, card I/O error 2, unknown -1 and PIN required -2.
        int[][] stateToCode = {
            {TelephonyManager.SIM_STATE_ABSENT, 1}, {TelephonyManager.SIM_STATE_READY, 0},
            {TelephonyManager.SIM_STATE_PIN_REQUIRED, -2}, {TelephonyManager.SIM_STATE_CARD_IO_ERROR, 2},
            {TelephonyManager.SIM_STATE_UNKNOWN, -1}};
        for (int[] pair : stateToCode) {
            shadowOf(telephonyManager).setSimState(pair[0]);
            assertEquals(pair[1], new SIMCardMeasurement().getSIMCardState());
        }

        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // simCardTestSupported follows the telephony system feature both ways.
        assertFalse(new SIMCardMeasurement().simCardTestSupported());
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(new SIMCardMeasurement().simCardTestSupported());
    }

    /** A device with an SD card slot: the card's files folder comes second, null while unmounted. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardSlot extends ShadowContextImpl
    {
        /**
         * A static field outlives the test that set it, so the test assigns null explicitly
         * instead of relying on the default.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type)
        {
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    @Test
    @Config(shadows = SdCardSlot.class)
    public void sdCardIsTheSecondExternalFilesFolder()
    {
        SdCardSlot.card = null;
        assertFalse(new SdCardController().isSdCardInserted());
        // getDir creates a real directory, so the second entry is an existing folder.
        SdCardSlot.card = activity.getDir("sdcard", 0);
        assertTrue(new SdCardController().isSdCardInserted());
    }

    @Test
    public void torchSwitchesTheFirstCameraWithAFlash()
    {
        CameraManager cameraManager = activity.getSystemService(CameraManager.class);
        // Camera 0 has no flash and is registered first, so a torch on camera 1 shows the
        // controller skips cameras without FLASH_INFO_AVAILABLE.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("1", withFlash);
        new TorchController().setTorch(true);
        assertTrue(shadowOf(cameraManager).getTorchMode("1"));
        // A new controller turns off that same camera, so the choice of camera does not depend on
        // state kept in one controller instance.
        new TorchController().setTorch(false);
        assertFalse(shadowOf(cameraManager).getTorchMode("1"));

        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // torchSupported is static and follows the camera flash system feature.
        assertTrue(TorchController.torchSupported());
    }

    @Test
    public void usbConnectionAndChargingComeFromDevicesAndStickyBroadcasts()
    {
        // With no USB_STATE broadcast yet and no attached device, there is no connection.
        assertFalse(new UsbController().hasUsbConnection());
        // The flag comes from the connected extra of the latest sticky USB_STATE broadcast, so a
        // later false overrides an earlier true.
        activity.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        assertTrue(new UsbController().hasUsbConnection());
        activity.sendStickyBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        assertFalse(new UsbController().hasUsbConnection());

        packageManager.setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // A device attached while USB host is on counts as a connection, even though the last
        // sticky broadcast said disconnected.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "stick", "1.0",
            new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        assertTrue(new UsbController().hasUsbConnection());

        // Charging follows the plugged extra of the sticky battery broadcast: 0 means not
        // charging, and BATTERY_PLUGGED_USB means charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertFalse(new UsbController().isCharging());
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(new UsbController().isCharging());
    }

    @Test
    public void vibrationRepeatsFiveHundredMillisecondsUntilStopped()
    {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        VibrationController controller = new VibrationController();
        // startVibration and stopVibration are private, so they are called by reflection.
        ReflectionHelpers.callInstanceMethod(controller, "startVibration");
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern waits 500 ms and then vibrates 500 ms. Repeat index 0 restarts it from the
        // first entry, so the vibration goes on until it is cancelled.
        assertArrayEquals(new long[] {500, 500}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        ReflectionHelpers.callInstanceMethod(controller, "stopVibration");
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasVibrator(false);
        // supportsVibration is static and follows whether the vibrator reports having one.
        assertFalse(VibrationController.supportsVibration());
    }
}
