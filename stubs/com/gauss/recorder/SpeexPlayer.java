// Stand-in for the com.gauss.recorder Speex library: decodes a file written by SpeexRecorder
// (org.xiph.speex) and plays it through AudioTrack.
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.talderex.douspeex.SpeexManager;

import org.xiph.speex.SpeexDecoder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeexPlayer {

    private static final String TAG = "SpeexPlayer";

    /** Playbacks under way, by the userData they were started with. */
    private static final Map<Object, SpeexPlayer> PLAYING = new HashMap<Object, SpeexPlayer>();

    private final String path;
    private final SpeexManager.Options options;
    private volatile boolean cancelled;

    public SpeexPlayer(String path, SpeexManager.Options options) {
        this.path = path;
        this.options = options;
    }

    public void startPlay(final Object userData) {
        synchronized (PLAYING) {
            PLAYING.put(userData, this);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
                synchronized (PLAYING) {
                    if (PLAYING.get(userData) == SpeexPlayer.this) {
                        PLAYING.remove(userData);
                    }
                }
                final SpeexManager.PlayerCallback callback = options.getPlayerCallback();
                if (callback != null) {
                    options.getHander().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEnd(userData);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /** Stops the playback started with userData; it still ends with onEnd. */
    public static void cancelPlay(Object userData) {
        synchronized (PLAYING) {
            SpeexPlayer player = PLAYING.get(userData);
            if (player != null) {
                player.cancelled = true;
            }
        }
    }

    private void play() {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(SpeexRecorder.NARROWBAND, SpeexRecorder.SAMPLE_RATE, 1, false);
        byte[] frame = new byte[255];
        byte[] pcm = new byte[SpeexRecorder.SAMPLE_RATE];
        int minBuffer = AudioTrack.getMinBufferSize(SpeexRecorder.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SpeexRecorder.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer,
                AudioTrack.MODE_STREAM);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            track.play();
            int size;
            while (!cancelled && (size = in.read()) >= 0) {
                in.readFully(frame, 0, size);
                decoder.processData(frame, 0, size);
                track.write(pcm, 0, decoder.getProcessedData(pcm, 0));
            }
        } catch (IOException e) {
            Log.e(TAG, "playing " + path, e);
        } finally {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                track.stop();
            }
            track.release();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "closing " + path, e);
                }
            }
        }
    }
}
