/*
 * Checks that GGESound feeds its AudioTrack under Robolectric's shadow. The listener counts the
 * bytes written to any track and keeps the last track fed. feed plays a 2500-byte buffer,
 * optionally after stop, then polls until playback ends. The tests expect every byte to arrive and
 * the track to end released, or no byte at all after stop.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class GGESoundTest {
    private final AtomicInteger written = new AtomicInteger();
    private final AtomicReference<AudioTrack> fed = new AtomicReference<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        fed.set(track);
        written.addAndGet(data.length);
    };

    private int feed(boolean stopFirst) throws InterruptedException {
        ShadowAudioTrack.setMinBufferSize(1024);
        ShadowAudioTrack.addAudioDataListener(listener);
        GGESound sound = new GGESound(22050, 1, 16, 0, false);
        sound.setVolume(0.5f, 0.5f);
        sound.play();
        assertTrue(sound.isPlaying());
        if (stopFirst) sound.stop();
        sound.writeSamples(new byte[2500], 2500);
        // The writer thread releases the track once it is done.
        for (int i = 0; i < 500 && sound.isPlaying(); i++) Thread.sleep(10);
        return written.get();
    }

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void everyByteReachesTheTrackWhichIsThenReleased() throws Exception {
        assertEquals(2500, feed(false));
        // fed holds the last track the listener saw, and AudioTrack reports STATE_UNINITIALIZED
        // once released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, fed.get().getState());
    }

    @Test
    public void stopEndsTheFeeding() throws Exception {
        assertEquals(0, feed(true));
    }
}
