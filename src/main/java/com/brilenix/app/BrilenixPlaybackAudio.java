package com.brilenix.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import kotlin.jvm.functions.Function0;

/**
 * Records what other apps play (API 29+) through the screen projection, as 48 kHz stereo 16-bit
 * PCM. The loop (ComponentFactory kind 1) sends one chunk at a time to the listener, and the next
 * only after the page has acknowledged it.
 */
public final class BrilenixPlaybackAudio {
    public volatile boolean active = true;
    /** True while a chunk waits for the page's acknowledgement. */
    public volatile boolean stopRequested;
    public final AudioRecord recorder;
    public final ActionContinuation listener;
    public final Function0 errorHandler;

    public BrilenixPlaybackAudio(MediaProjection projection, ActionContinuation listener, Function0 errorHandler) {
        this.listener = listener;
        this.errorHandler = errorHandler;
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat format = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        int minBuffer = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(Math.max(minBuffer, 7680 * 4))
                .setAudioPlaybackCaptureConfig(config)
                .build();
        recorder.startRecording();
        new Thread(() -> new ComponentFactory(1, this).invoke(), "brilenix-playback-audio").start();
    }
}
