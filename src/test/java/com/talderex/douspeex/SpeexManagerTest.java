/*
 * Records a synthetic tone through SpeexManager, waits for the file to finish, then plays it back
 * and checks that sound came through. The shadow AudioRecord reads from ToneSource, and a listener
 * on the shadow AudioTrack keeps the peak of the PCM written. The manager's recording listener
 * reports volume, and its player callback reports the end of playback. Each wait idles the main
 * looper in a loop, so posted callbacks are delivered, and stops at a ten-second deadline.
 */
package com.talderex.douspeex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SpeexManagerTest {

    /** A loud 440 Hz tone at 8 kHz, read in real time like a microphone. */
    static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The sample index carries across reads, so the sine goes on without a jump between
         * buffers.
         */
        long sample;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, sample++) {
                // Amplitude is 20000 of a 32767 maximum, and each step adds 2π·440/8000 ≈ 0.3456
                // rad.
                buffer[offset + i] = (short) (20000 * Math.sin(2 * Math.PI * 440 * sample / 8000));
            }
            try {
                // Sleeping size/8 ms paces reads at 8 samples per ms, so a 1600-sample read takes
                // 200 ms.
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    @Test
    public void recordThenPlayToEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
                return new ToneSource();
            }
        });
        final AtomicInteger loudest = new AtomicInteger(-1);
        final AtomicInteger playedPeak = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    // Samples are little-endian 16-bit. The low byte is masked, and the shifted
                    // high byte keeps the sign. For example, 0x30,0x75 gives 0x7530 = 30000.
                    int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
                    playedPeak.set(Math.max(playedPeak.get(), sample));
                }
            }
        });
        // A one-element array lets the callback set the value; null means playback has not ended.
        final Object[] ended = new Object[1];
        SpeexManager manager = SpeexManager.getInstance();
        manager.options().setRecordingListener(new SpeexManager.RecordingListener() {
            @Override
            public void onRecord(int volume) {
                loudest.set(Math.max(loudest.get(), volume));
            }
        }).setPlayerCallback(new SpeexManager.PlayerCallback() {
            @Override
            public void onEnd(Object userData) {
                ended[0] = userData;
            }
        });

        String name = manager.start(app);
        assertNotNull(name);
        long deadline = System.currentTimeMillis() + 10000;
        while (loudest.get() < 50 && System.currentTimeMillis() < deadline) {
            idle();
        }
        // stop() must return the name that start() gave.
        assertEquals(name, manager.stop());
        assertTrue("volume heard: " + loudest.get(), loudest.get() >= 50);

        File file = manager.getFile(app, name);
        deadline = System.currentTimeMillis() + 10000;
        long length = -1;
        // Length is polled every 100 ms until two reads agree, meaning the file stopped growing.
        // The same deadline also bounds playback below.
        while (length != file.length() && System.currentTimeMillis() < deadline) {
            length = file.length();
            Thread.sleep(100);
        }
        assertTrue(file.length() > 0);

        // "voice" is the user data that onEnd must hand back.
        manager.play(app, name, "voice");
        while (ended[0] == null && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertEquals("voice", ended[0]);
        // A peak over 5000 shows decoded audio rather than silence, given a recorded amplitude of
        // 20000.
        assertTrue("played peak: " + playedPeak.get(), playedPeak.get() > 5000);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
