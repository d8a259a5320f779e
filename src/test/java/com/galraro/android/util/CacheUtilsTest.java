/*
 * Checks CacheUtils's chunked audio store against a real application context, with
 * ApplicationInterfaceUtils's static intermentTag set by reflection before each test because
 * storing depends on it. One test writes a played track, splits it into 256 KiB chunks in the sync
 * location and rebuilds it from them; the other clears the tag and expects the save to fail
 * without touching either copy.
 */
package com.galraro.android.util;

import android.content.Context;

import com.galraro.android.host.RadioEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The audio cache's chunks: stored scrambled under the interment tag, read back whole. */
@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {

    @Before
    public void tagOfTheApplication() {
        ReflectionHelpers.setStaticField(ApplicationInterfaceUtils.class, "intermentTag", "a tag");
    }

    @Test
    public void aTrackIsStoredInScrambledChunksThatReadBackToTheSameAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] audio = RadioEndpoints.audio(7);
        File played = new File(CacheUtils.getCacheLocation(context) + "7.aac");
        Files.write(played.toPath(), audio);
        File synced = CacheUtils.getCachedSyncLocation(context);

        // 262144 bytes is 256 KiB per chunk; the returned count is the bytes stored, here the
        // whole track.
        assertEquals(audio.length, CacheUtils.saveFileChunks(context, synced, played, 262144L, true, true));
        assertFalse(played.exists());
        // Chunks are named by track id plus a 1-based index; the first one differs from the plain
        // first 256 KiB, so it is stored scrambled.
        byte[] first = Files.readAllBytes(new File(synced.getPath() + "7.1").toPath());
        assertFalse(Arrays.equals(Arrays.copyOf(audio, 262144), first));
        // The third chunk holds what remains after two full ones, so the test audio is longer than
        // 512 KiB but at most 768 KiB.
        assertEquals(audio.length - 2 * 262144, new File(synced.getPath() + "7.3").length());

        // Reading asks for the .aac name and gets a rebuilt file; for id 8, which has no chunks,
        // null comes back.
        File rebuilt = CacheUtils.readFileChunks(context, new File(synced.getPath() + "7.aac"), 0, null, true, 0, null);
        assertArrayEquals(audio, Files.readAllBytes(rebuilt.toPath()));
        assertEquals(null, CacheUtils.readFileChunks(context, new File(synced.getPath() + "8.aac"), 0, null, true, 0, null));
    }

    @Test
    public void withoutATagNothingIsStoredAndThePlayedCopyStays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File played = new File(CacheUtils.getCacheLocation(context) + "9.aac");
        Files.write(played.toPath(), RadioEndpoints.audio(9));
        File synced = CacheUtils.getCachedSyncLocation(context);
        ReflectionHelpers.setStaticField(ApplicationInterfaceUtils.class, "intermentTag", null);
        try {
            // This must throw IOException; the catch then checks that no chunk was written and the
            // played file was kept.
            CacheUtils.saveFileChunks(context, synced, played, 262144L, true, true);
            fail("stored without a tag");
        } catch (IOException expected) {
            assertFalse(new File(synced.getPath() + "9.1").exists());
            assertTrue(played.exists());
        }
    }
}
