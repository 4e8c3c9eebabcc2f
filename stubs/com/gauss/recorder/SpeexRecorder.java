// Stand-in for the com.gauss.recorder Speex library: records 8 kHz mono PCM from AudioRecord and
// writes narrowband Speex frames (org.xiph.speex), each after a one-byte length, to the file.
package com.gauss.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.talderex.douspeex.SpeexManager;

import org.xiph.speex.SpeexEncoder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SpeexRecorder implements Runnable {

    private static final String TAG = "SpeexRecorder";

    static final int SAMPLE_RATE = 8000;

    /** Speex mode 0: narrowband, 160 samples (20 ms) a frame. */
    static final int NARROWBAND = 0;

    private final String path;
    private final SpeexManager.Options options;
    private volatile boolean recording;
    private volatile boolean stopped;

    public SpeexRecorder(String path, SpeexManager.Options options) {
        this.path = path;
        this.options = options;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        if (!recording) {
            stopped = true;
        }
    }

    @Override
    public void run() {
        SpeexEncoder encoder = new SpeexEncoder();
        encoder.init(NARROWBAND, options.getQuality(), SAMPLE_RATE, 1);
        short[] pcm = new short[encoder.getFrameSize()];
        byte[] frame = new byte[255];
        OutputStream out = null;
        AudioRecord record = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
            // The caller starts this thread before it sets recording.
            while (!recording && !stopped) {
                Thread.sleep(5);
            }
            if (stopped) {
                return;
            }
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, pcm.length * 2 * 8));
            record.startRecording();
            while (recording) {
                int read = 0;
                while (read < pcm.length) {
                    int n = record.read(pcm, read, pcm.length - read);
                    if (n < 0) {
                        throw new IOException("AudioRecord read " + n);
                    }
                    read += n;
                }
                report(volume(pcm));
                encoder.processData(pcm, 0, pcm.length);
                int size = encoder.getProcessedData(frame, 0);
                out.write(size);
                out.write(frame, 0, size);
            }
        } catch (IOException e) {
            Log.e(TAG, "recording " + path, e);
        } catch (InterruptedException e) {
            Log.e(TAG, "recording " + path, e);
        } finally {
            if (record != null) {
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "closing " + path, e);
                }
            }
        }
    }

    /** Loudness of one frame on a 0..100 scale (0 to about 90 dB of 16-bit RMS). */
    static int volume(short[] pcm) {
        double sum = 0;
        for (short s : pcm) {
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / pcm.length);
        if (rms < 1) {
            return 0;
        }
        return (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90.3);
    }

    private void report(final int volume) {
        final SpeexManager.RecordingListener listener = options.getRecordingListener();
        if (listener != null) {
            options.getHander().post(new Runnable() {
                @Override
                public void run() {
                    listener.onRecord(volume);
                }
            });
        }
    }
}
