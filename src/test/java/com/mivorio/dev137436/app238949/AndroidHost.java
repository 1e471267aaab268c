package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import radio.RadioServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: the radio server stand-in runs on the port
 * the track arrays name, started services get their intents, bound services hand out their
 * binders, and the media player knows the length of what it is given.
 */
class AndroidHost {
    static final int PORT = 8765;
    static final String BASE = "http://localhost:" + PORT;
    static RadioServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AndroidHost() {
        startServer();
        // The support library keeps one broadcast manager per process, which outlives a test's
        // application; a new one keeps the screens of earlier tests from hearing this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device knows streams as endless and files as three seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(source, "dataSource").contains("stream") ? 3_600_000 : 3_000, 50));
        // The screens bind the player with their own intents, and the cache with a plain one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    static synchronized void startServer() {
        if (server == null) {
            try {
                server = RadioServer.start(PORT);
            } catch (BindException alreadyRunning) {
                // A radio server started by hand serves the same port.
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The one instance of a service, created as Android creates it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands every started-service intent to its service. Robolectric
     * also lists the screens' plain cache bind intent as started; a bind is no start, so it is
     * left out.
     */
    void deliver() {
        ShadowLooper.idleMainLooper();
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (!intent.filterEquals(cacheBind)) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Delivers started services and waits until every looper is idle and nothing new started. */
    void settle() {
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Delivers started services until the condition holds, for at most the given time; it
     * doesn't wait for background work, so it can watch a download that is running.
     */
    void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for the given time, as a user who waits; the device's clock goes along. */
    void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the launcher activity the way the home screen does. */
    ActivityController<Activity000> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Activity000.class.getName());
        ActivityController<Activity000> controller =
                Robolectric.buildActivity(Activity000.class, intent).setup();
        settle();
        return controller;
    }

    /** Starts the home page and taps the entry of the page class, such as "Radio87614". */
    void tap(String page) {
        Activity home = launch().get();
        List<String> pages = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes));
        ((RecyclerView) home.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(
                pages.indexOf(home.getPackageName() + "." + page)).itemView.performClick();
        settle();
    }

    /** Taps the page's entry on the home page and starts the page it opens. */
    ActivityController<? extends Activity> open(String page) {
        tap(page);
        return follow();
    }

    /** Starts the activity that the app asked for last, as Android would. */
    ActivityController<? extends Activity> follow() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("No activity was started");
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
