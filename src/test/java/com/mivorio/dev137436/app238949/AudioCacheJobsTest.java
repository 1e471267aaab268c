package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
 * The audio cache jobs, each tried once with a radio screen open and bound to the cache service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest extends AudioCacheTestBase {

    @Test
    public void downloadLeavesTheFileInTheCacheAndAudioCacheDatNamingIt() throws Exception {
        open("Radio87615");
        host.app.startService(downloadIntent("DOWNLOAD", SONG));
        host.waitFor("audio_cache.dat", 10000, () -> privateFile("audio_cache.dat").contains(SONG));
        File song = new File(cacheDir(), "song.wav");
        assertEquals(48044, song.length());
        assertEquals("DOWNLOADED\t1\t0\t" + song + "\t" + SONG + "\n", privateFile("audio_cache.dat"));
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 50);
        });
        Activity screen = open("Radio87615").get();
        Intent play = new Intent(P + "audio.action.PLAY", null, screen, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 3);
        cache.startDownload(SONG, false, true, PendingIntent.getService(screen, IdGenerator.next(), play, 0));
        AudioService player = host.service(AudioService.class);
        host.waitFor("playing", 10000, () -> player.hasCurrentTrack());
        assertEquals(SONG, player.getCurrentItem().uri);
        assertEquals(List.of(DataSource.toDataSource(new File(cacheDir(), "song.wav").getPath())), sources);
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() throws Exception {
        open("Radio87615");
        cache.download(SLOW);
        host.waitFor("progress", 10000, () -> downloading() != null && downloading().extras.getInt("android.progress") > 0);
        assertEquals("slow.wav", downloading().extras.getCharSequence("android.text").toString());
        cache.cancelDownload(SLOW);
        host.waitFor("cancelled", 10000, () -> status(SLOW) == CacheItem.CacheState.CANCELLED);
        assertArrayEquals(new String[0], cacheDir().list());
        assertNull(downloading());
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        open("Radio87615");
        cache.download(SONG);
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("DOWNLOADED\t1"));
        List<Intent> deleted = receive(P + "AudioCache.broadcast.DELETED");
        host.app.startService(downloadIntent("DELETE", SONG));
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("READY\t0"));
        assertArrayEquals(new String[0], cacheDir().list());
        assertEquals(SONG, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void resetProgressSetsTheItemBackToZero() throws Exception {
        writePrivateFile("audio_cache.dat", "STOPPED\t0\t4200\t\t" + SONG + "\n");
        open("Radio87615");
        host.waitFor("loaded", 10000, () -> cache.getItem(SONG).progress == 4200);
        cache.setProgress2(SONG, 0);
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").equals("STOPPED\t0\t0\t\t" + SONG + "\n"));
    }

    @Test
    public void anOldScreenCacheIsMergedOnceAndThenGone() throws Exception {
        writePrivateFile("Radio87614_cache.dat", "DOWNLOADED\t1\t0\t/old/song.wav\t" + SONG + "\n");
        ActivityController<? extends Activity> screen = open("Radio87614");
        host.waitFor("merged", 10000, () -> !host.app.getFileStreamPath("Radio87614_cache.dat").exists());
        assertEquals("/old/song.wav", AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(SONG));

        writePrivateFile("Radio87614_cache.dat", "DOWNLOADED\t1\t0\t/old/slow.wav\t" + SLOW + "\n");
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
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.waitFor("reloaded", 10000, () -> cache.hasItem(SLOW));
        assertTrue(cache.isCached(SONG));
    }

    @Test
    public void aWebPageEndsInError() {
        open("Radio87615");
        cache.download(PAGE);
        host.waitFor("error", 10000, () -> status(PAGE) == CacheItem.CacheState.ERROR);
        assertArrayEquals(new String[0], cacheDir().list());
        assertNull(downloading());
    }
}
