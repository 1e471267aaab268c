/*
 * Plays Tone Song on Radio87615 and taps the toolbar's share, then picks Share in Tone Live Two's
 * context menu. Each time the shared ACTION_SEND must be plain text reading "Listening to", then
 * the title and the full uri.
 */
package com.mivorio.dev137436.app238949;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Share on a radio screen: the toolbar's share while a track plays, and a row's share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareSendsWhatPlaysAndWhatARowHolds() {
        RadioScreen screen = new RadioScreen("Radio87615");
        screen.row("Tone Song").performClick();
        AudioService player = screen.host.service(AudioService.class);
        // The player prepares 50 ms after it starts by Android's clock, which settle() leaves still.
        screen.host.waitFor("Tone Song to play", 10000, () -> {
            // Each poll moves the main looper 50 ms on, so the delayed prepare gets to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return player.isPlaying();
        });
        screen.activity.findViewById(R.id.share).performClick();
        assertEquals("Listening to Tone Song " + AndroidHost.BASE + "/song.wav", shared(screen));

        screen.choose("Tone Live Two", screen.activity.getString(R.string.audio_context_menu_share));
        assertEquals("Listening to Tone Live Two " + AndroidHost.BASE + "/stream2", shared(screen));
    }

    private static String shared(RadioScreen screen) {
        // getNextStartedActivity takes the intent off the queue, so the second call reads the
        // second share.
        Intent send = shadowOf(screen.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
