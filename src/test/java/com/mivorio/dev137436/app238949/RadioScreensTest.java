/*
 * Drives the Radio87614, Radio87615 and Radio87616 screens under Robolectric through AndroidHost,
 * checking the rows each list shows, the playlist manager's broadcasts, the refresh spinner and
 * the JSON playlist file Radio87614 saves. A local receiver registered before each test records
 * every manager broadcast as "ACTION STATUS" in broadcasts. Tests clear that list just before the
 * step they check, then compare it in order. serveInstead swaps the server on AndroidHost.PORT for
 * one that always gives a fixed reply, and restoreServer runs after every test to hand the port
 * back. Every wait goes through host.waitFor with a timeout, polling a condition until loading,
 * expansion or saving has shown its effect.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screens as a user meets them: opened from the home page with the radio server
 * stand-in running, their lists built in place or through their playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * Prefix of every action the receiver listens for; onReceive strips it by its length, so the
     * action MANAGER + "PLAYLIST_SAVED" is stored as just "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.mivorio.dev137436.app238949.Radio87614.PlaylistManager.broadcast.";
    /** Radio87614's list once its .pls and .m3u entries are expanded into their streams. */
    private static final List<String> EXPANDED_87614 = Arrays.asList("Tone Radio (PLS) /stream",
            "Tone Radio (PLS) /stream2", "Tone Radio (M3U) /stream", "Tone Radio (M3U) /stream2",
            "Tone Live /stream", "Tone Song /song.wav");
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host and an
     * empty broadcasts list.
     */
    private final AndroidHost host = new AndroidHost();
    /** What Radio87614's playlist manager reported, as "ACTION STATUS". */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Set only by serveInstead; while it is non-null that server holds the port, and restoreServer
     * must stop it before AndroidHost.startServer runs.
     */
    private HttpServer standIn;

    /**
     * Registered before any screen opens, so the first broadcasts of a start, such as
     * PLAYLIST_NOT_LOADED, are not missed.
     */
    @Before
    public void listenToTheManager() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + action);
        }
        // An intent sent with the default category matches only a filter that lists it, so without
        // this line such broadcasts would not arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app238949.PlaylistManager.extra.STATUS");
                // Example: action MANAGER + "ERROR" with the status extra "ERROR_EXPANDING" is
                // recorded as "ERROR ERROR_EXPANDING"; with no extra, as "ERROR" alone.
                broadcasts.add(intent.getAction().substring(MANAGER.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** For a moment the stations' address answers every request with this reply. */
    private void serveInstead(int code, String body) throws IOException {
        // The current server is stopped first so the port is free for the new one to bind.
        AndroidHost.server.stop();
        AndroidHost.server = null;
        // Same loopback port as before, so requests to that port now reach this handler; a backlog
        // of 0 lets the system pick its default.
        standIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AndroidHost.PORT), 0);
        standIn.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, so the header matches what is written even
            // for non-ASCII text.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Every path and method gets the same code and body; closing the exchange ends the
            // response.
            exchange.close();
        });
        standIn.start();
    }

    @After
    public void restoreServer() {
        // restoreServer also runs in the middle of the 404 test and then again after it; the null
        // check keeps the second call from stopping standIn again.
        if (standIn != null) {
            standIn.stop(0);
            standIn = null;
        }
        AndroidHost.startServer();
    }

    /**
     * Looks the list up again on each call, so it always belongs to the activity passed in.
     */
    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Each row of the screen's list: its title and where it plays from. */
    private static List<String> rows(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        // A null adapter, before the screen has set one, gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            // BASE is cut out, so a row titled "Tone Radio (PLS)" at BASE + "/stream2" reads "Tone
            // Radio (PLS) /stream2"; a uri without BASE stays as it is.
            titles.add(item.title + " " + item.uri.replace(AndroidHost.BASE, ""));
        }
        return titles;
    }

    /** The toolbar's refresh item shows its spinning progress view in place of the button. */
    private static boolean spinning(Activity screen) {
        // The toolbar is found by searching down from the decor view, so no toolbar id is needed.
        return findToolbar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /**
     * Depth-first search that returns the first Toolbar it meets, or null; the loop condition
     * stops at once for views that are not groups.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
            if (toolbar != null) {
                return toolbar;
            }
        }
        return null;
    }

    /** Waits until the screen shows these rows. */
    private void waitForRows(Activity screen, List<String> expected) {
        // The expected rows are in the description so a timeout message names them; rows are read
        // again on each poll.
        host.waitFor(screen.getClass().getSimpleName() + " showing " + expected, 10_000,
                () -> rows(screen).equals(expected));
    }

    @Test
    public void allScreensShowTheirLists() {
        // Radio87615's rows are read straight after open returns, with no wait, while the other
        // two screens are polled.
        waitForRows(host.open("Radio87614").get(), EXPANDED_87614);
        assertEquals(Arrays.asList("Tone Live Two /stream2", "Tone Live Without Status /bad/stream",
                "Tone Song /song.wav", "Tone Asset tone.wav"), rows(host.open("Radio87615").get()));
        waitForRows(host.open("Radio87616").get(), Arrays.asList("Tone Radio /stream", "Tone Radio /stream2",
                "Tone Live Two /stream2", "Tone Song /song.wav", "Tone Asset tone.wav"));
    }

    /**
     * With no file yet the manager reports NOT_FOUND, expands and saves; the saved items keep the
     * expanded order, so index 3 is the M3U's second stream.
     */
    @Test
    public void firstStartExpandsAndWritesThePlaylistFile() throws Exception {
        Activity screen = host.open("Radio87614").get();
        waitForRows(screen, EXPANDED_87614);
        // Besides the broadcasts, the manager's stored status must reach SAVED.
        host.waitFor("the playlist saved", 5_000, () -> status() == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        JSONArray items = savedFile().getJSONArray("items");
        assertEquals(6, items.length());
        assertEquals("Tone Radio (M3U)", items.getJSONObject(3).getString("title"));
        assertEquals(AndroidHost.BASE + "/stream2", items.getJSONObject(3).getString("uri"));
    }

    @Test
    public void restartLoadsTheFileInsteadOfExpanding() throws Exception {
        // The controller is kept, not just the activity, so this same activity can be stopped and
        // started again.
        ActivityController<? extends Activity> screen = host.open("Radio87614");
        waitForRows(screen.get(), EXPANDED_87614);
        stopAndWaitForTheSave(screen);
        JSONObject file = savedFile();
        // Renaming item 5 in the file and then seeing the new title on screen shows the restart
        // read the file; a fresh expansion would bring back plain "Tone Song".
        file.getJSONArray("items").getJSONObject(5).put("title", "Tone Song (from the file)");
        write(file.toString());
        List<String> expected = new ArrayList<>(EXPANDED_87614);
        expected.set(5, "Tone Song (from the file) /song.wav");
        broadcasts.clear();
        // restart, start and resume bring the stopped activity back to the foreground.
        screen.restart().start().resume();
        waitForRows(screen.get(), expected);
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShowing() {
        Activity screen = host.open("Radio87614").get();
        waitForRows(screen, EXPANDED_87614);
        // Cleared so only the broadcasts caused by the refresh are compared.
        broadcasts.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked straight after the click, before any wait, so the spinner must be on by the time
        // the click returns.
        assertTrue(spinning(screen));
        host.waitFor("the list saved again", 10_000, () -> broadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(EXPANDED_87614, rows(screen));
        assertFalse(spinning(screen));
    }

    @Test
    public void playlistUrlAnswering404LeavesTheSpinnerStoppedAndTheScreenUsable() throws Exception {
        // The 404 server is in place before the screen opens, so even the first expansion fails.
        serveInstead(404, "Not Found");
        Activity screen = host.open("Radio87614").get();
        host.waitFor("the expansion failing", 10_000, () -> broadcasts.contains("ERROR ERROR_EXPANDING"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), broadcasts);
        assertFalse(spinning(screen));
        // No file and a failed expansion leave the list empty.
        assertEquals(Arrays.asList(), rows(screen));
        // Once the station answers again, refresh brings the list.
        restoreServer();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitForRows(screen, EXPANDED_87614);
    }

    @Test
    public void rowTapAndLongPressReachTheScreen() {
        Activity screen = host.open("Radio87615").get();
        // Position 2 of Radio87615 is "Tone Song", the order allScreensShowTheirLists checks;
        // tapping it must give AudioService that item.
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        host.waitFor("the tapped track loading", 5_000, () -> player.getCurrentItem() != null);
        assertEquals("Tone Song", player.getCurrentItem().title);
        // Its constructor waits until the list has rows before the menus are read.
        RadioScreen rows = new RadioScreen(host, screen);
        assertEquals(Arrays.asList("Track info", "Share", "Play", "Pause", "Stop", "Download, then play",
                "Download", "Cancel download", "Reset progress", "Delete download"), rows.menu("Tone Song"));
        // A live stream that isn't the current track offers neither download nor pause and stop.
        assertEquals(Arrays.asList("Track info", "Share", "Play"), rows.menu("Tone Live Two"));
    }

    @Test
    public void aBrokenOrOldFileIsExpandedAgain() throws Exception {
        // A cut-off JSON array makes loading fail with ERROR_LOADING, so the manager expands
        // again.
        write("{\"lastModified\": 1, \"items\": [");
        ActivityController<? extends Activity> screen = host.open("Radio87614");
        waitForRows(screen.get(), EXPANDED_87614);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        stopAndWaitForTheSave(screen);
        // The activity is destroyed so the next open starts a new one that reads the file.
        screen.destroy();

        JSONObject file = savedFile();
        // lastModified is set 86,400,000 ms plus 60,000 ms back, a day and a minute old, which the
        // manager reports as STALE and expands again.
        write(file.put("lastModified", System.currentTimeMillis() - 86_400_000L - 60_000L).toString());
        broadcasts.clear();
        waitForRows(host.open("Radio87614").get(), EXPANDED_87614);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The new save must carry a later lastModified than the backdated one.
        assertTrue(savedFile().getLong("lastModified") > file.getLong("lastModified"));
    }

    @Test
    public void aFailedExpansionStopsTheSpinnerAndKeepsTheList() throws Exception {
        Activity screen = host.open("Radio87614").get();
        waitForRows(screen, EXPANDED_87614);
        // First the playlist lists no stream address, then nothing answers at the address at all.
        serveInstead(200, "[playlist]\nNumberOfEntries=0\n");
        // Round 0 gets a 200 playlist with no entries; before round 1 standIn is stopped, so the
        // second refresh finds nothing listening. Each round must report only ERROR
        // ERROR_EXPANDING and keep all six rows.
        for (int round = 0; round < 2; round++) {
            broadcasts.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(spinning(screen));
            // Waits for any broadcast, then requires exactly the error, so a stray expansion or
            // save fails the test.
            host.waitFor("the expansion failing", 10_000, () -> !broadcasts.isEmpty());
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
            assertFalse(spinning(screen));
            assertEquals(EXPANDED_87614, rows(screen));
            if (round == 0) {
                standIn.stop(0);
            }
        }
        // Position 1 is "Tone Radio (PLS) /stream2"; after both failures the kept row still hands
        // its uri to the player.
        list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        AudioService player = host.service(AudioService.class);
        host.waitFor("the tapped station loading", 5_000, () -> player.getCurrentItem() != null);
        assertEquals(AndroidHost.BASE + "/stream2", player.getCurrentItem().uri);
    }

    /** Leaves the screen, whose onStop has the manager save the list. */
    private void stopAndWaitForTheSave(ActivityController<? extends Activity> screen) {
        // Cleared first so an earlier PLAYLIST_SAVED cannot satisfy the wait.
        broadcasts.clear();
        screen.pause().stop();
        host.waitFor("the playlist saved", 5_000, () -> broadcasts.contains("PLAYLIST_SAVED"));
    }

    private PlaylistStatus status() {
        return Radio87614_PlaylistManager.getStatus(host.app);
    }

    private JSONObject savedFile() throws Exception {
        // Reads the whole app-private file and parses it as a JSON object; openFileInput throws
        // FileNotFoundException when no file exists.
        try (FileInputStream in = host.app.openFileInput("Radio87614_playlist.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void write(String content) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file's content instead of appending.
        try (FileOutputStream out = host.app.openFileOutput("Radio87614_playlist.json", 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
