/*
 * Records microphone audio into an AAC-encoded MPEG-4 file in the app's cache directory through
 * one MediaRecorder held in a field. start builds, configures and starts a new recorder, and stop
 * ends and releases it, so calls are meant to alternate start then stop. The file name matches the
 * one TestSoundPlayer.playRecordedSound reads back.
 */
package net.sysator.hardwareAnalysis;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.qtproject.qt5.android.QtNative;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private MediaRecorder recorder;

    public AudioRecorder() {
    }

    /** script begins the recording.*/
    public void start() {
        Context context = QtNative.getContext();
        // A recorder from an earlier start is released first, so it frees the microphone.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source, then the output format, then the encoder in this
        // order; setting the encoder before the format throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(88200);
        recorder.setAudioSamplingRate(44100);
        // The same cache file is reused, so each recording replaces the previous one.
        String outputPath = new File(context.getCacheDir(), "test_record.mp4").getPath();
        recorder.setOutputFile(outputPath);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.d(TAG,"Error preparing MediaRecorder");
            e.printStackTrace();
        }
    }

    /** script ends the recording. */
    public void stop() {
        recorder.stop();
        recorder.release();
    }
}
