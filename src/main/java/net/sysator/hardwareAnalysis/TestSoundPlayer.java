/*
 * Plays either a bundled looping test tone or the file AudioRecorder wrote, using a single
 * MediaPlayer held in a field. Each play method first stops and releases the current player, so
 * only one sound plays at a time. pause and resume act on the current player and do nothing when
 * there is none. stopSound releases and clears the player so the next play can start fresh.
 */
package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.qtproject.qt5.android.QtNative;

public class TestSoundPlayer {

    private MediaPlayer mediaPlayer;
    private final String TAG = "TestSoundPlayer";

    public void playSound(int mode) {
        stopSound();

        final Context context = QtNative.getContext();
        int channel;
        // Mode 0 plays with voice-communication usage, and modes 1 and 2 with media usage. Any
        // other value logs an error and uses the unknown usage.
        switch (mode) {
            case 0: channel = AudioAttributes.USAGE_VOICE_COMMUNICATION; break;
            case 1: channel = AudioAttributes.USAGE_MEDIA; break;
            case 2: channel = AudioAttributes.USAGE_MEDIA; break;
            default: channel = AudioAttributes.USAGE_UNKNOWN; Log.e(TAG, "playSound invoked with invalid argument: " + mode);
        }
        AudioAttributes speaker = (new AudioAttributes.Builder()).setUsage(channel).build();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each playback gets a new audio session id.
        int id = audioManager.generateAudioSessionId();

        // The raw resource is looked up by name at runtime. If no resource named test_sound
        // exists, getIdentifier yields 0.
        mediaPlayer = MediaPlayer.create(context, context.getResources().getIdentifier("test_sound", "raw", context.getPackageName()), speaker, id);
        mediaPlayer.start();
        // Looping continues until stopSound or pause.
        mediaPlayer.setLooping(true);
    }

    public void playRecordedSound() {
        stopSound();

        Context context = QtNative.getContext();
        AudioAttributes speaker = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).build();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int id = audioManager.generateAudioSessionId();

        // This is the same cache path AudioRecorder.start writes to.
        String outputPath = new File(context.getCacheDir(), "test_record.mp4").getPath();
        File file = new File(outputPath);
        // A missing file is only logged. mediaPlayer stays null after the stopSound above, so
        // pause and resume do nothing.
        if (!file.exists()) {
            Log.d(TAG, "requested file does not exist: " + outputPath);
        } else {
            // The Uri carries only a file path, without a scheme.
            Uri uri = (new Uri.Builder()).path(outputPath).build();
            mediaPlayer = MediaPlayer.create(context, uri);
            mediaPlayer.start();
        }

    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    static public boolean receiverSpeakerSupported()
    {
        return QtNative.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }
}
