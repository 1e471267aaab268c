/*
 * Exercises the audio cache service through a Robolectric device from the base class, where
 * opening a radio screen registers the cache map the service works on. Each test starts downloads,
 * deletes or saves through the service's own calls or intents, then polls the host until an
 * outcome it can observe has settled: an item's status, the "downloading" notification, the text
 * of the private audio_cache.dat, or what the cache directory lists. The last test drives
 * AudioCacheMap directly with a running and a cancelled CancelSignal, without any service.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the cache jobs rest on: the downloader's queue under cancels, the download count
 * behind the "downloading" notification, the screens' cache sync, the first cache file choice,
 * a delete that outlives the service, changes made while a save runs, and the cache file's error
 * paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest extends AudioCacheTestBase {

    @Test
    public void cancellingOneDownloadLeavesTheOthersAlone() throws Exception {
        open("Radio87615");
        // The "?2" query gives each file a second uri, so four separate items can queue at once
        // against two server files.
        String slow2 = SLOW + "?2";
        String song2 = SONG + "?2";
        cache.download(SLOW);
        cache.download(slow2);
        // Waits until the slow download is really running, so the cancel below hits the active
        // download and not a queued one.
        host.waitFor("downloading", 10000, () -> status(SLOW) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(SLOW);
        // Once the running download is cancelled, the queue must move on to the next one by
        // itself.
        host.waitFor("next download", 10000, () -> status(slow2) == CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.CANCELLED, status(SLOW));
        // The service must stay in the foreground while another download is still counted.
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Both are queued behind slow2; song2 is cancelled while still waiting and slow2 while
        // running, so only SONG may finish.
        cache.download(song2);
        cache.download(SONG);
        cache.cancelDownload(song2);
        cache.cancelDownload(slow2);
        // The notification disappearing shows the download count is back to zero after the two
        // cancels.
        host.waitFor("last download", 10000, () -> cache.isCached(SONG) && downloading() == null);
        assertEquals(CacheItem.CacheState.CANCELLED, status(slow2));
        assertEquals(CacheItem.CacheState.CANCELLED, status(song2));
        // The cancelled downloads must leave no partial files; the directory holds only SONG's
        // file.
        assertArrayEquals(new String[] {new File(cache.getFilePath(SONG)).getName()}, cacheDir().list());
    }

    @Test
    public void aDownloadThatStartsNoneGivesBackItsCount() {
        Activity screen = open("Radio87615").get();
        cache.download(SONG);
        host.waitFor("downloaded", 10000, () -> cache.isCached(SONG) && downloading() == null);
        // In Radio87615's list, index 2 is SONG (PlaybackTest's repeat test plays it from row 2),
        // so the PLAY can be checked by uri.
        Intent play = new Intent(P + "audio.action.PLAY", null, screen, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2);
        // SONG is already cached, so the call succeeds without starting a download; the count it
        // took must be given back and no notification shown.
        assertTrue(cache.startDownload(SONG, false, true, PendingIntent.getService(screen, IdGenerator.next(), play, 0)));
        assertNull(downloading());
        host.settle();
        assertEquals(SONG, host.service(AudioService.class).getCurrentItem().uri);

        // A null uri is refused, and the refusal must not leave the notification counted.
        assertFalse(cache.download(null));
        assertNull(downloading());
        // With storage removed, a download is refused the same way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.download(SLOW));
        assertNull(downloading());
    }

    @Test
    public void theScreensCacheSyncUnmarksOnlyItemsWhoseFileIsGone() throws Exception {
        ActivityController<? extends Activity> screen = open("Radio87615");
        cache.download(SONG);
        host.waitFor("downloaded", 10000, () -> cache.isCached(SONG));
        // Leaving and coming back runs the screen's cache sync; the file still exists, so the mark
        // stays.
        reopen(screen);
        assertTrue(cache.isCached(SONG));

        // Deleting the file behind the service's back is what the next sync has to notice.
        new File(cache.getFilePath(SONG)).delete();
        reopen(screen);
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void aDownloadMadeBeforeAnyScreenIsKeptWhenOneOpens() {
        // The service is started by intent before any screen has registered a cache map.
        host.app.startService(downloadIntent("DOWNLOAD", SONG));
        host.waitFor("downloaded", 10000, () -> cache.isCached(SONG));
        // The map a screen opens with must keep the item the earlier download marked.
        open("Radio87616");
        assertTrue(cache.isCached(SONG));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsStillSaved() {
        open("Radio87615");
        cache.download(SONG);
        // The saved file's first line starts with the item's status and a flag of 1 once the
        // download has been written out.
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("DOWNLOADED\t1"));
        assertTrue(cache.deleteCachedFile(SONG));
        // Destroying the service right after the delete must not lose the save the delete starts.
        cache.onDestroy();
        host.waitFor("saved", 10000, () -> privateFile("audio_cache.dat").startsWith("READY\t0"));
        assertArrayEquals(new String[0], cacheDir().list());
    }

    @Test
    public void aStatusChangeMadeWhileASaveIsInFlightIsSavedLater() throws Exception {
        // Tab-separated fields of one item, ending with its uri, the same layout the expected file
        // at the end is checked against.
        writePrivateFile("audio_cache.dat", "READY\t0\t0\t\t" + SONG + "\n");
        open("Radio87615");
        host.waitFor("loaded", 10000, () -> cache.hasItem(SONG));
        // Called directly so the saver's start intent can be taken from the queue and run by hand
        // below.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class), 0, 1);
        Intent save = shadowOf(host.app).getNextStartedService();
        Thread.sleep(2); // the change comes after the save started
        // The saver writes the file; its reply is still on its way when the status changes.
        host.service(AudioCacheSaver.class).onHandleIntent(save);
        cache.setStatus(SONG, CacheItem.CacheState.STOPPED);
        host.settle();
        // ONLY_IF_CHANGED must still write, since the STOPPED change came after the earlier save
        // started.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals("STOPPED\t0\t0\t\t" + SONG + "\n", privateFile("audio_cache.dat"));
    }

    @Test
    public void cacheFileErrors() throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        CancelSignal running = new CancelSignal();
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        // A missing file gives FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> map.load(host.app, "none.dat", running));
        writePrivateFile("short.dat", "DOWNLOADED\t1\t0\t/a.wav\n");
        // A line with only four fields is a plain IOException, which keeps it apart from the
        // missing file case.
        assertFalse(assertThrows(IOException.class, () -> map.load(host.app, "short.dat", running))
                instanceof FileNotFoundException);
        writePrivateFile("state.dat", "GONE\t1\t0\t/a.wav\t" + SONG + "\n");
        // A status name the map does not know also fails the load.
        assertThrows(IOException.class, () -> map.load(host.app, "state.dat", running));

        // A well-formed line whose cached file path does not exist on disk.
        writePrivateFile("gone.dat", "DOWNLOADED\t1\t0\t/no/such.wav\t" + SONG + "\n");
        // Loaded with a cancelled signal, the map adds nothing.
        map.load(host.app, "gone.dat", cancelled);
        assertFalse(map.hasItem(SONG));
        // After verify the item is there with its saved status DOWNLOADED, yet it does not count
        // as cached because its file is gone.
        map.verify(host.app, "gone.dat", running);
        assertFalse(map.isCached(SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(SONG));
        // A save under a cancelled signal must not create the file at all.
        map.save(host.app, "saved.dat", cancelled);
        assertFalse(host.app.getFileStreamPath("saved.dat").exists());
    }
}
