package com.belredor.gateway;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * The "Audio Shield": one process-wide player that streams silence without end, so the process
 * counts as playing audio and is less likely to be frozen in the background.
 */
public class SilentAudioPlayer {

    private static final int SAMPLE_RATE = 8000;
    private static SilentAudioPlayer instance;

    private volatile boolean playing;

    private SilentAudioPlayer() {}

    public static synchronized SilentAudioPlayer getInstance() {
        if (instance == null) instance = new SilentAudioPlayer();
        return instance;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Does nothing while already playing. A stream track is fed one second of zeros at a time by a
     * daemon thread, which rests half a second after each write so that the buffer never runs dry
     * and the loop never spins; a failed write ends playback.
     */
    public synchronized void start() {
        if (playing) return;
        int bufferSize = Math.max(SAMPLE_RATE * 2, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(bufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        track.play();
        playing = true;
        Thread feeder = new Thread(() -> {
            byte[] silence = new byte[bufferSize];
            try {
                while (track.write(silence, 0, silence.length) >= 0) Thread.sleep(500);
            } catch (InterruptedException ignored) {}
            playing = false;
            track.release();
        }, "SilentAudioPlayer");
        feeder.setDaemon(true);
        feeder.start();
    }
}
