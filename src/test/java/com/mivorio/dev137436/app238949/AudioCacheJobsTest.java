/*
 * Each test drives a cache job and then checks the state the cache leaves behind: audio_cache.dat
 * among the private files, the cache directory, and the cache's map. host.waitFor polls for up to
 * 10 s, delivering started services between checks, while the job's background work runs on.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The audio cache jobs, each tried once with a radio screen open and bound to the cache service,
 * through its rows' menu where the screen offers the job.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest extends AudioCacheTestBase {

    @Test
    public void downloadLeavesTheFileInTheCacheAndAudioCacheDatNamingIt() throws Exception {
        screen("Radio87615").choose("Tone Song", "Download");
        host.waitFor("audio_cache.dat", 10000, () -> privateFile("audio_cache.dat").contains(SONG));
        File song = new File(cacheDir(), "song.wav");
        assertEquals(48044, song.length());
        // The whole file is compared, so the map must hold exactly this one entry. Its fields are
        // tab separated: state first, then two numbers (the second is the progress, as in the
        // reset test), then the file path and the uri.
        assertEquals("DOWNLOADED\t1\t0\t" + song + "\t" + SONG + "\n", privateFile("audio_cache.dat"));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        List<DataSource> sources = new ArrayList<>();
        // Replaces the host's provider to record each data source the player is given, each
        // reported as 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 50);
        });
        screen("Radio87615").choose("Tone Song", "Download, then play");
        AudioService player = host.service(AudioService.class);
        host.waitFor("playing", 10000, () -> player.hasCurrentTrack());
        assertEquals(SONG, player.getCurrentItem().uri);
        // Exactly one source is recorded, the cached file's path, so the player never opened the
        // web uri.
        assertEquals(List.of(DataSource.toDataSource(new File(cacheDir(), "song.wav").getPath())), sources);
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() throws Exception {
        // The song's address answers slowly: it sends the downloader on to the slow file.
        HttpServer radio = ReflectionHelpers.getField(AndroidHost.server, "server");
        // Serves /song.wav on the shared server as a 302 to SLOW with no body (length -1).
        radio.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().set("Location", SLOW);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            RadioScreen screen = screen("Radio87615");
            screen.choose("Tone Song", "Download");
            // Waits until the download notification reports progress above zero, so the cancel
            // reaches a transfer that is already under way.
            host.waitFor("progress", 10000, () -> downloading() != null && downloading().extras.getInt("android.progress") > 0);
            screen.choose("Tone Song", "Cancel download");
            host.waitFor("cancelled", 10000, () -> status(SONG) == CacheItem.CacheState.CANCELLED);
            assertArrayEquals(new String[0], cacheDir().list());
            assertNull(downloading());
        } finally {
            // The server is static and shared, so later tests must see the normal song again.
            radio.removeContext("/song.wav");
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        RadioScreen screen = screen("Radio87615");
        screen.choose("Tone Song", "Download");
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("DOWNLOADED\t1"));
        // The list is obtained before the delete so the DELETED broadcast sent during it is
        // collected.
        List<Intent> deleted = receive(P + "AudioCache.broadcast.DELETED");
        screen.choose("Tone Song", "Delete download");
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("READY\t0"));
        assertArrayEquals(new String[0], cacheDir().list());
        assertEquals(SONG, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void resetProgressSetsTheItemBackToZero() throws Exception {
        // A saved entry with progress 4200 and no file, which the service loads when the screen
        // opens.
        writePrivateFile("audio_cache.dat", "STOPPED\t0\t4200\t\t" + SONG + "\n");
        open("Radio87615");
        host.waitFor("loaded", 10000, () -> cache.getItem(SONG).progress == 4200);
        cache.setProgress(SONG, 0);
        // Asks the service to write the map; the host delivers this start during the next waitFor.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        // Only the progress changes; the state, the empty path and the uri stay.
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").equals("STOPPED\t0\t0\t\t" + SONG + "\n"));
    }

    @Test
    public void anOldScreenCacheIsMergedOnceAndThenGone() throws Exception {
        // An old per-screen cache file: opening Radio87614 must merge its entry into
        // audio_cache.dat and delete the file.
        writePrivateFile("Radio87614_cache.dat", "DOWNLOADED\t1\t0\t/old/song.wav\t" + SONG + "\n");
        ActivityController<? extends Activity> screen = open("Radio87614");
        host.waitFor("merged", 10000, () -> !host.app.getFileStreamPath("Radio87614_cache.dat").exists());
        // The path is taken over as written, though the test never creates that file.
        assertEquals("/old/song.wav", AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(SONG));

        writePrivateFile("Radio87614_cache.dat", "DOWNLOADED\t1\t0\t/old/slow.wav\t" + SLOW + "\n");
        // A second old file written after the merge is left alone on reopening: the file stays and
        // its entry is not loaded.
        reopen(screen);
        assertTrue(host.app.getFileStreamPath("Radio87614_cache.dat").exists());
        assertFalse(cache.hasItem(SLOW));
    }

    @Test
    public void aFreshServiceLoadsTheSavedMap() throws Exception {
        File song = new File(cacheDir(), "song.wav");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[44]);
        writePrivateFile("audio_cache.dat", "DOWNLOADED\t1\t0\t" + song + "\t" + SONG + "\n");
        open("Radio87615");
        host.waitFor("loaded", 10000, () -> cache.isCached(SONG));
        assertEquals(song.getPath(), cache.getFilePath(SONG));

        writePrivateFile("audio_cache.dat", "READY\t0\t0\t\t" + SLOW + "\n");
        // The reload reads a file that names only SLOW, yet SONG must stay cached, so a reload
        // adds to the map instead of replacing it.
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.waitFor("reloaded", 10000, () -> cache.hasItem(SLOW));
        assertTrue(cache.isCached(SONG));
    }

    @Test
    public void aWebPageEndsInError() {
        open("Radio87615");
        // Starts the download on the cache directly instead of through a row menu.
        cache.download(PAGE);
        host.waitFor("error", 10000, () -> status(PAGE) == CacheItem.CacheState.ERROR);
        // A download that ends in ERROR must leave no file and no download notification.
        assertArrayEquals(new String[0], cacheDir().list());
        assertNull(downloading());
    }
}
