package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with mounted storage and the radio server, a fresh process (no cache maps registered),
 * and the radio screens opened from the home page as a user opens them.
 */
abstract class AudioCacheTestBase {
    static final String P = "com.mivorio.dev137436.app238949.";
    static final String SONG = AndroidHost.BASE + "/song.wav";
    static final String SLOW = AndroidHost.BASE + "/slow.wav";
    static final String PAGE = AndroidHost.BASE + "/page.html";

    AndroidHost host;
    AudioCacheService cache;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void startDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
    }

    /** Closes the screens and ends the services (and a download), so no receiver outlives the test. */
    @After
    public void stopDevice() {
        Collections.reverse(screens);
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
        for (Class<? extends Service> type : List.of(FileDownloader.class, AudioCacheService.class,
                AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class, AudioService.class)) {
            host.service(type).onDestroy();
        }
    }

    /** Taps the page's entry on the home page and returns the screen it opens. */
    ActivityController<? extends Activity> open(String page) {
        ActivityController<? extends Activity> screen = host.open(page);
        screens.add(screen);
        return screen;
    }

    /** Taps the page's entry on the home page and returns the screen, to be used through its rows. */
    RadioScreen screen(String page) {
        return new RadioScreen(host, open(page).get());
    }

    /** Leaves the screen and comes back to it, then waits for its cache sync task. */
    void reopen(ActivityController<? extends Activity> screen) throws InterruptedException {
        screen.pause().stop();
        host.settle();
        screen.restart().resume();
        host.settle();
        CountDownLatch synced = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        synced.await(10, TimeUnit.SECONDS);
        host.settle();
    }

    /** Local broadcasts of the action received from now on. */
    List<Intent> receive(String action) {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        receivers.add(receiver);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        return received;
    }

    Intent downloadIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    CacheItem.CacheState status(String uri) {
        return cache.getItem(uri).status;
    }

    File cacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app238949/files/audio_cache");
    }

    /** The "downloading" notification, or null when none is shown. */
    android.app.Notification downloading() {
        return shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
    }

    /** The private file's text, or "" when there is none. */
    String privateFile(String name) {
        File file = host.app.getFileStreamPath(name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void writePrivateFile(String name, String text) throws IOException {
        Files.write(host.app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
