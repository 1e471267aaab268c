/*
 * Drives real playback on the three radio screens: screens are opened or started with an
 * AutoPlayTrack extra, rows and buttons are tapped, and the shadow media player's clock is
 * advanced through play(). Assertions read both the service (state, current uri, playlist,
 * foreground notification) and what the screen shows (title, time, visible buttons, row colour).
 * Shuffle and repeat are checked in the service's playlist and in the SharedPreferences the screen
 * writes. Every action ends with host.settle() so intents and broadcasts between screen and
 * service are handled before the next check.
 */
package com.mivorio.dev137436.app238949;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user drives it on the three radio screens, with the real AudioService behind
 * them; the test plays the device's media player and its clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the screens' class names and of the service's intent actions and extras.
     */
    static final String PKG = "com.mivorio.dev137436.app238949.";
    /**
     * The three radio screens, each with its own playlist.
     */
    static final String[] SCREENS = {"Radio87614", "Radio87615", "Radio87616"};

    final AndroidHost host = new AndroidHost();
    /**
     * The service whose playback state and current item the assertions read.
     */
    AudioService service;

    @Before
    public void setUp() {
        service = host.service(AudioService.class);
    }

    /** Taps the page's entry on the home page and starts the screen. */
    ActivityController<? extends Activity> open(String page) {
        ActivityController<? extends Activity> screen = host.open(page);
        // Rows load asynchronously, so tapping before they exist would find no view holder.
        waitForRows(screen.get());
        return screen;
    }

    /** Starts a screen as `am start --ei AutoPlayTrack n` does. */
    Activity start(String page, int autoPlayTrack) throws ClassNotFoundException {
        // An explicit intent to the screen's class, bypassing the home page, the way a shell start
        // would arrive.
        Intent intent = new Intent().setClassName(host.app, PKG + page).putExtra("AutoPlayTrack", autoPlayTrack);
        Activity screen = Robolectric.buildActivity(
                Class.forName(PKG + page).asSubclass(Activity.class), intent).setup().get();
        waitForRows(screen);
        return screen;
    }

    void waitForRows(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Ready only once the adapter is set and holds at least one row.
        host.waitFor("the rows of " + screen, 10_000, () -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() > 0);
    }

    void tapRow(Activity screen, int row) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and letting 50 ms pass lays the row out, so the view holder lookup below finds
        // it.
        rows.scrollToPosition(row);
        play(50);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Lets the device play for the given time, as the clock of the media player and the views. */
    void play(long millis) {
        // Advances in 50 ms steps, so the real span rounds up: play(120) runs three steps, 150 ms;
        // play(1_100) runs 22.
        for (long t = 0; t < millis; t += 50) {
            // Settling before each step handles any intents the previous step produced.
            host.settle();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        host.settle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The colour the row shows for its state once the screen has redrawn. */
    int rowColor(Activity screen, int row) {
        play(50);
        View view = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
        // The row's background picks its drawable by state; the current one is expected to be a
        // ColorDrawable.
        return ((ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String playingUri() {
        // Null when the service has no current track.
        return service.hasCurrentTrack() ? service.getCurrentItem().uri : null;
    }

    boolean notificationUp() {
        // Up only while the service is still in the foreground and has posted a notification.
        return !shadowOf(service).isForegroundStopped() && shadowOf(service).getLastForegroundNotification() != null;
    }

    SharedPreferences modes() {
        // The screens keep PLAYLIST_MODE and REPEAT_MODE in this preferences file.
        return host.app.getSharedPreferences(PKG + "AudioActivity", 0);
    }

    @Test
    public void tapOnStreamRowPlaysIt() {
        for (String page : SCREENS) {
            Activity screen = open(page).get();
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            int row = 0;
            // Finds the first live stream row; each screen is expected to have one, or getItem
            // runs past the list.
            while (!rows.getItem(row).trackType.isLiveStream()) {
                row++;
            }
            tapRow(screen, row);
            // Right after the tap the stream is still preparing; 200 ms of play lets it start.
            assertEquals(page, AudioService.PlaybackState.Preparing, service.getPlaybackState());
            play(200);
            assertEquals(page, AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(page, rows.getItem(row).uri, playingUri());
            assertEquals(page, rows.getItem(row).title, text(screen, R.id.track_title));
            assertTrue(page, shown(screen, R.id.pause));
            assertFalse(page, shown(screen, R.id.play));
            assertTrue(page, notificationUp());
            // The foreground notification shows the same title as the row.
            assertEquals(rows.getItem(row).title, shadowOf(shadowOf(service).getLastForegroundNotification())
                    .getContentTitle());
        }
    }

    @Test
    public void pauseShowsPlayAndBlinksTime() {
        Activity screen = open("Radio87615").get();
        tapRow(screen, 0);
        // 1.1 s of play shows "0:01" and colours the row as playing.
        play(1_100);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(screen.getColor(R.color.row_playing), rowColor(screen, 0));
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Paused, the row keeps the current track's colour but loses the playing one.
        assertEquals(screen.getColor(R.color.row_current), rowColor(screen, 0));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        // The time blinks while paused, each phase lasting 500 ms: hidden at once, shown after
        // 500, hidden again after 1000.
        assertFalse(shown(screen, R.id.time_current));
        play(500);
        assertTrue(shown(screen, R.id.time_current));
        play(500);
        assertFalse(shown(screen, R.id.time_current));
        play(2_000);
        // Two more seconds paused do not move the time.
        assertEquals("0:01", text(screen, R.id.time_current));

        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(shown(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));
        play(1_000);
        // Resumed at 0:01, one more second gives 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void stopResetsTimeAndPlayButton() {
        Activity screen = open("Radio87616").get();
        tapRow(screen, 1);
        // 2.1 s of play shows "0:02", so the reset to "0:00" below is visible.
        play(2_100);
        assertEquals("0:02", text(screen, R.id.time_current));
        tap(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        // Stopping also drops the foreground notification.
        assertFalse(notificationUp());
    }

    @Test
    public void nextAndPrevMoveAlongTheListWhilePlaying() {
        Activity screen = open("Radio87614").get();
        // Fetched once; next and prev move within this same list.
        Playlist list = service.getPlaylist();
        tapRow(screen, 0);
        play(200);
        tap(screen, R.id.next);
        assertEquals(list.getItemUri(1), playingUri());
        play(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        tap(screen, R.id.next);
        assertEquals(list.getItemUri(2), playingUri());
        // Two prevs from index 2 step back to index 0.
        tap(screen, R.id.prev);
        tap(screen, R.id.prev);
        assertEquals(list.getItemUri(0), playingUri());
        play(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The current row is shown by its activated state.
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
                .itemView.isActivated());
    }

    @Test
    public void autoPlayTrackOnePlaysTheSecondTrack() throws ClassNotFoundException {
        for (String page : SCREENS) {
            // AutoPlayTrack 1 plays index 1, the second track, and ties the service's list to this
            // screen's class.
            Activity screen = start(page, 1);
            play(200);
            Playlist list = service.getPlaylist();
            assertEquals(page, PKG + page, list.activityClassName);
            assertEquals(page, list.getItemUri(1), playingUri());
            assertEquals(page, AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(page, list.getItem(1).title, text(screen, R.id.track_title));
            // With another list playing the expanded lists leave it alone, so stop it first.
            tap(screen, R.id.stop);
        }
    }

    @Test
    public void streamThePlayerFailsOnPutsTheErrorInTheTitle() {
        // The player throws on this data source, so preparing row 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AndroidHost.BASE + "/bad/stream"), new IOException());
        Activity screen = open("Radio87615").get();
        tapRow(screen, 1);
        play(200);
        String error = screen.getString(R.string.error_could_not_get_selected_item);
        // On failure the title becomes the row title, a colon and the error text.
        assertEquals("Tone Live Without Status: " + error, text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(notificationUp());

        // A stream that breaks off while playing ends the same way.
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(3_600_000, 50);
        breaking.scheduleErrorAtOffset(1_000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AndroidHost.BASE + "/stream2"), breaking);
        // Row 0 of this screen plays /stream2, the source the failing MediaInfo was attached to.
        tapRow(screen, 0);
        play(500);
        // 500 ms in, the error is still ahead; 1 s more passes its offset.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        play(1_000);
        assertEquals("Tone Live Two: " + error, text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void optionsMenuStopsAndSetsShuffleAndRepeat() {
        for (String page : SCREENS) {
            Activity screen = open(page).get();
            tapRow(screen, 0);
            play(200);
            Playlist list = service.getPlaylist();
            // Each menu choice must update both the stored preference and the live playlist.
            menu(screen, R.id.shuffle_mode_on);
            assertEquals(page, "SHUFFLE", modes().getString("PLAYLIST_MODE", null));
            assertEquals(page, Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
            menu(screen, R.id.shuffle_mode_off);
            assertEquals(page, "SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
            assertEquals(page, Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
            for (int id : new int[]{R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
                menu(screen, id);
                // Maps each menu id to the repeat mode it should set.
                Playlist.RepeatMode mode = id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                        : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF;
                assertEquals(page, mode.name(), modes().getString("REPEAT_MODE", null));
                assertEquals(page, mode, list.repeatMode);
            }
            // The stop item leaves the screen showing play again.
            menu(screen, R.id.stop);
            assertEquals(page, AudioService.PlaybackState.Stopped, service.getPlaybackState());
            assertTrue(page, shown(screen, R.id.play));
        }
    }

    @Test
    public void indicatorsCycleShuffleAndRepeat() {
        for (String page : SCREENS) {
            Activity screen = open(page).get();
            tapRow(screen, 1);
            // Each tap on the shuffle indicator toggles shuffle and toasts the new state.
            tap(screen, R.id.indicator_shuffle);
            assertEquals(page, screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(page, Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(page, "SHUFFLE", modes().getString("PLAYLIST_MODE", null));
            tap(screen, R.id.indicator_shuffle);
            assertEquals(page, screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(page, Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            // The repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF; ending on OFF leaves the
            // next page starting from OFF too.
            for (String repeat : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
                tap(screen, R.id.indicator_repeat);
                assertEquals(page, repeat, service.getPlaylist().repeatMode.name());
                assertEquals(page, repeat, modes().getString("REPEAT_MODE", null));
            }
            assertEquals(page, screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void notificationReopensThePlayingScreen() throws PendingIntent.CanceledException {
        ActivityController<? extends Activity> first = open("Radio87614");
        tapRow(first.get(), 5);
        play(1_100);
        // The notification's intent carries -1 instead of a track index and marks it as coming
        // from the notification.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent reopen = shadowOf(content).getSavedIntent();
        assertEquals(-1, reopen.getIntExtra("AutoPlayTrack", 0));
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // The first screen is destroyed, so the notification must bring up a new one.
        first.pause().stop().destroy();

        // Cleared so follow() builds the activity this send starts, not an earlier one.
        shadowOf(host.app).clearNextStartedActivities();
        content.send(host.app, 0, null);
        Activity screen = host.follow().get();
        waitForRows(screen);
        play(100);
        assertTrue(screen instanceof Radio87614);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(service.getPlaylist().getItemUri(5), playingUri());
        assertEquals("Tone Song", text(screen, R.id.track_title));
        // 1.1 s before and 0.1 s after gives "0:01": playback carried on through the reopen
        // instead of restarting.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void endOfTheListStopsUnlessRepeatingAll() {
        Activity screen = open("Radio87615").get();
        // Row 3 is the list's last track; 3.1 s lets it finish.
        tapRow(screen, 3);
        play(3_100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertFalse(notificationUp());

        // With repeat all, finishing the last track wraps to index 0.
        menu(screen, R.id.repeat_mode_all);
        tapRow(screen, 3);
        play(3_100);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(service.getPlaylist().getItemUri(0), playingUri());
        // Prev from the first track wraps to the last, whose uri is "tone.wav", and next wraps
        // back.
        tap(screen, R.id.prev);
        assertEquals("tone.wav", playingUri());
        tap(screen, R.id.next);
        assertEquals(service.getPlaylist().getItemUri(0), playingUri());
    }

    @Test
    public void repeatOneReplaysTheTrackAndShuffleJumps() {
        Activity screen = open("Radio87615").get();
        menu(screen, R.id.repeat_mode_single);
        // Row 2 is song.wav; with repeat one it starts again after ending.
        tapRow(screen, 2);
        play(3_100);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AndroidHost.BASE + "/song.wav", playingUri());
        // A position under a second shows the track restarted rather than running on.
        assertTrue(service.getPosition() < 1_000);
        // Next still moves on in repeat-one mode, to row 3.
        tap(screen, R.id.next);
        assertEquals("tone.wav", playingUri());

        menu(screen, R.id.shuffle_mode_on);
        // With shuffle on, every next lands on a different track than the one playing.
        for (int i = 0; i < 4; i++) {
            String before = playingUri();
            tap(screen, R.id.next);
            assertNotEquals(before, playingUri());
        }
    }

    /** The PLAY that the first screen's "download, then play" leaves with the audio cache. */
    void playLater(int index, String playlistFile) {
        // The load intent points the first screen's playlist manager at a saved list file.
        Intent load = Radio87614_PlaylistManager.createLoadIntent(host.app, playlistFile);
        host.app.startService(new Intent(PKG + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", index)
                .putExtra(PKG + "extra.PLAYER_TYPE", 3)
                .putExtra(PKG + "extra.PLAYLIST_ID", "Radio87614/radio_playlist_238949_137436_87614")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Radio87614_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "Tone Song")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, index, load, 0)));
    }

    @Test
    public void playForAListTheServiceDoesNotHoldWaitsForItsManager() {
        // Stopping the first screen saves its list file, which the later PLAY can load.
        open("Radio87614").pause().stop();
        host.waitFor("the saved list", 5_000, () -> host.app.getFileStreamPath("Radio87614_playlist.json").exists());
        Activity radio2 = open("Radio87615").get();
        tapRow(radio2, 0);
        play(200);

        // A file that does not exist: the manager's answer is an error shown after the title, and
        // the current stream keeps playing.
        playLater(4, "Radio87614_lost.json");
        host.waitFor("the manager's answer", 5_000, () -> text(radio2, R.id.track_title).startsWith("Tone Song: "));
        assertEquals(AndroidHost.BASE + "/stream2", playingUri());

        // With the saved file the service loads the first screen's list and plays its index 5,
        // song.wav.
        playLater(5, "Radio87614_playlist.json");
        host.waitFor("the first screen's list", 5_000,
                () -> (PKG + "Radio87614").equals(service.getPlaylist().activityClassName));
        assertEquals(AndroidHost.BASE + "/song.wav", playingUri());
        play(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The notification then shows the title the PLAY intent carried.
        assertEquals("Tone Song", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }
}
