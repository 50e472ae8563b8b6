/*
 * A Play build whose main expansion file exists: beforeStart writes a zip named as
 * getMainExpansionPath expects, so no download starts. The tests then check that files open as
 * offsets into that zip. Wallpapers are copied to Pictures and shown in ImageViewer. The music
 * channels keep their state across pause and resume, and replace requests queued while the game is
 * hidden.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A Play build whose main expansion file is there: game files come out of it.
 */
public class ExpansionFileTest extends GameTestBase {
    /**
     * Content for every non-.jpg entry; tests compare only its bytes and length.
     */
    private static final byte[] SOUND = "RIFF hit".getBytes();
    private byte[] image;

    @Override
    protected void beforeStart() throws Exception {
        image = Files.readAllBytes(Paths.get("src/main/assets/BlamRes/watermark.png"));
        // Version 1 of package com.pelvotia.gamelib gives exactly this name.
        File obb = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.pelvotia.gamelib.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            String[] names = { "hit.wav", "music/menu.wav", "music/level.wav", "wallpapers/beach.jpg" };
            for (String name : names) {
                byte[] data = name.endsWith(".jpg") ? image : SOUND;
                ZipEntry entry = new ZipEntry(name);
                // STORED keeps each entry uncompressed and contiguous, so it can be read at an
                // offset through a file descriptor; ZipOutputStream requires size and CRC before
                // putNextEntry for this method.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        // Every media source reports a 1000 ms duration, so a started sound completes once one
        // second passes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A data source opened from a descriptor becomes "offset N", which shows which zip entry a
        // player was given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
    }

    @Test
    public void openAndroidFileGivesTheEntryInTheExpansionFile() throws Exception {
        assertNull(shadowOf(activity).getNextStartedService());
        GGEGLSurfaceView.GLThread.GGEAndroidFile file = thread.openAndroidFile("hit.wav");
        assertEquals(SOUND.length, file.nLength);
        byte[] read = new byte[SOUND.length];
        try (FileInputStream in = new FileInputStream(file.fd)) {
            // nStartOffset is relative to the whole obb file, so the read seeks there before
            // taking nLength bytes.
            in.getChannel().position(file.nStartOffset);
            in.read(read);
        }
        assertArrayEquals(SOUND, read);
        // An entry not in the zip yields null.
        assertNull(thread.openAndroidFile("missing.wav"));
    }

    @Test
    public void saveWallPaperCopiesItToPicturesAndScansIt() throws Exception {
        // "Beach.JPG" is saved as beach.jpg: the name is lowercased before lookup and copy.
        assertTrue(thread.androidSaveWallPaper("Beach.JPG"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        assertFalse(thread.androidSaveWallPaper("missing.jpg"));
        // A null or unknown name returns false.
        assertFalse(thread.androidSaveWallPaper(null));
    }

    @Test
    public void showWallPaperShowsImageUntilATapAndNoNameClosesViewer() {
        thread.androidShowWallPaper("Beach.jpg");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // "Beach.jpg" becomes the entry path "wallpapers/beach.jpg".
        assertEquals("wallpapers/beach.jpg", intent.getStringExtra("imageName"));
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        idle();
        ViewGroup content = viewer.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertNotNull(image.getDrawable());
        assertFalse(viewer.isFinishing());
        image.performClick();
        assertTrue(viewer.isFinishing());

        // Without an imageName extra, the viewer finishes during onCreate.
        assertTrue(Robolectric.buildActivity(ImageViewer.class, new Intent()).create().get().isFinishing());
    }

    private MediaPlayer channel(String field) {
        return ReflectionHelpers.getField(GGEMediaPlayer.getInstance(), field);
    }

    @Test
    public void finishedSoundDoesNotStartAgainOnPauseAndResume() {
        GGEMediaPlayer music = thread.androidCreateMediaPlayer();
        music.play(1, "x/res/sounds/hit.m4a", false);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(channel("mSecondPlayer")).getState());
        // Two seconds passes the 1000 ms duration, so channel 1's player completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(channel("mSecondPlayer")).getState());

        activity.pauseMusic();
        activity.customResume();
        // Pausing and resuming all channels leaves a completed sound completed.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(channel("mSecondPlayer")).getState());
        music.release(1);
    }

    @Test
    public void laterRequestWhileHiddenReplacesTheQueuedOne() {
        // Hidden, so the play requests below are queued rather than started.
        controller.pause();
        GGEMediaPlayer music = thread.androidCreateMediaPlayer();
        music.setVolume(0, 0.25f, 0.25f);
        music.play(0, "x/res/music/menu.m4a", true);
        // The second request replaces the queued first one on channel 0.
        music.play(0, "x/res/music/level.m4a", true);
        controller.resume();
        // x/res/music/level.m4a resolves to the zip entry music/level.wav, shown by its offset.
        assertEquals(DataSource.toDataSource("offset " + thread.openAndroidFile("music/level.wav").nStartOffset),
                shadowOf(channel("mFirstPlayer")).getDataSource());
        // The volume set while hidden is applied to the player started on resume.
        assertEquals(0.25f, shadowOf(channel("mFirstPlayer")).getLeftVolume(), 0);
        music.release(0);
    }
}
