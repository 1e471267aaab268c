/*
 * Checks the text that the track-info item of a row's context menu shows on the radio screens, for
 * a live stream, for a live stream without a status page, and for a file and an app asset. ask()
 * picks the menu item through RadioScreen.choose and reads the shown text with trackInfo(). The
 * live case compares the listener counts that listeners() parses before and after a second
 * connection to the server's /stream. The file and asset case first registers tags on
 * Robolectric's ShadowMediaMetadataRetriever, keyed by the DataSource that the app's retriever
 * will be given.
 */
package com.mivorio.dev137436.app238949;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The row menu's "Track info" on the radio screens, with the radio server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The capital L and the trailing space make this match only the current-listener line:
     * "Listeners: 2 (1 unique)" gives 2, while "Peak listeners: 3" and "Maximum listeners: 32\n"
     * never match.
     */
    private static final Pattern LISTENERS = Pattern.compile("Listeners: (\\d+) ");

    @Test
    public void liveStreamShowsTheStationFiguresOfTheMoment() throws IOException {
        RadioScreen screen = new RadioScreen("Radio87614");
        String before = ask(screen, "Tone Live");
        // The title may be any tone name because the station's current title changes with time.
        // 128 kbit/s is 8000 samples a second times 16 bits.
        assertTrue(before, before.matches("Tone Live\n\nTone [ACEG]\\d+\nStation\nStation online\n"
                + "Listeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 128 kbit/s\n"
                + "Description\nA live tone stream\n"));
        // Reading bytes means the server has written the WAV header, which it does only after
        // counting the listener. Without this read, the second ask could race the count.
        try (InputStream secondListener = new URL(AndroidHost.BASE + "/stream").openStream()) {
            secondListener.read(new byte[100]);
            // The second listener's stream is still open inside the try, so the count must be
            // exactly one higher than before.
            assertEquals(listeners(before) + 1, listeners(ask(screen, "Tone Live")));
        }
    }

    @Test
    public void rowWithoutStatusPageShowsThePlainDialogAndIsNotFetchedAgain() {
        RadioScreen screen = new RadioScreen("Radio87615");
        Radio87615 radio = (Radio87615) screen.activity;
        String plain = "Tone Live Without Status\nDescription\nA live stream whose server has no status page\n";
        screen.choose("Tone Live Without Status", radio.getString(R.string.audio_context_menu_track_info));
        // A non-null task shows that the first choice started fetching the row's details.
        assertNotNull("fetching", radio.trackInfoTask);
        assertEquals(plain, screen.trackInfo());
        screen.choose("Tone Live Without Status", radio.getString(R.string.audio_context_menu_track_info));
        // The second choice must not start a new fetch. It must still show the same plain text,
        // without station figures, because this server has no status page.
        assertNull("fetching again", radio.trackInfoTask);
        assertEquals(plain, screen.trackInfo());
    }

    @Test
    public void fileAndAssetRowsShowTheirTags() throws IOException {
        String song = AndroidHost.BASE + "/song.wav";
        // The song row's tags are keyed by its URL, so they are found when the app hands that URL
        // to the retriever.
        tag(DataSource.toDataSource(song), "Tone Band", "Tones", "2019");
        // The device knows the asset's tags by where the asset starts inside the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        RadioScreen screen = new RadioScreen("Radio87616");
        try (AssetFileDescriptor asset = screen.activity.getAssets().openFd("Radio87616/tone.wav")) {
            // The offset comes from the same asset that the app opens, so "asset@" plus it equals
            // the key that the transform builds for the app's descriptor.
            tag(DataSource.toDataSource("asset@" + asset.getStartOffset()), "Asset Band", "Inside", "2024");
        }
        assertEquals("Tone Song\nArtist\nTone Band\nAlbum\nTones\nYear\n2019\nDescription\n"
                + "A short tone to play or download\n", ask(screen, "Tone Song"));
        assertEquals("Tone Asset\nArtist\nAsset Band\nAlbum\nInside\nYear\n2024\nDescription\n"
                + "A tone inside the app\n", ask(screen, "Tone Asset"));
    }

    /**
     * Registers artist, album and year for one source. The dialog lists them as Artist, Album and
     * Year.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static String ask(RadioScreen screen, String title) {
        screen.choose(title, screen.activity.getString(R.string.audio_context_menu_track_info));
        return screen.trackInfo();
    }

    /**
     * If no current-listener line is found, the test fails with the whole dialog text as its
     * message.
     */
    private static int listeners(String trackInfo) {
        Matcher m = LISTENERS.matcher(trackInfo);
        assertTrue(trackInfo, m.find());
        return Integer.parseInt(m.group(1));
    }
}
