/*
 * Runs MetadataFetchTask against stations whose status lookup gives no usable status and records
 * what its listener hears, in order. Stations are either the local test server's paths or a
 * temporary folder holding a hand-written status page. Each lookup is expected to report an error
 * with a code, passing the stream uri, and then deliver the shared empty info.
 */
package com.mivorio.dev137436.app238949;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A station whose status page gives no status: the screens' listener hears the error with the
 * stream's uri, then the empty info that shows the plain dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void statusPagesThatGiveNoStatusAreErrors() throws Exception {
        // Starts the local server so the BASE uris below answer.
        AndroidHost.startServer();
        // A SHOUTcast server that takes the client for a player answers with the stream.
        assertEquals("-1 empty", lookUp(station("ICY 200 OK\r\nicy-name: Radio\r\n\r\n")));
        // Each case yields a different error code: -1 for the stream answer, -2 for a missing
        // path, -3 for a bad stream or a malformed status line.
        assertEquals("-2 empty", lookUp(AndroidHost.BASE + "/gone/stream"));
        assertEquals("-3 empty", lookUp(AndroidHost.BASE + "/bad/stream"));
        assertEquals("-3 empty", lookUp(station("<html><body>3,1,ten,32,2,128,Song</body></html>")));
    }

    private String station(String statusPage) throws Exception {
        // Each station gets a fresh folder, so its 7.html lies beside a file: uri named stream.
        File station = folder.newFolder();
        Files.write(new File(station, "7.html").toPath(), statusPage.getBytes(StandardCharsets.UTF_8));
        return new File(station, "stream").toURI().toString();
    }

    private static String lookUp(String streamUri) throws Exception {
        StringBuilder heard = new StringBuilder();
        new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onLookupResult(ShoutcastInfo info) {
                // Compared by identity, so the test relies on empty() returning one shared
                // instance.
                heard.append(info == ShoutcastInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onLookupError(String html, int code) {
                // The error callback receives the stream's uri in its html argument.
                assertEquals(streamUri, html);
                heard.append(code).append(' ');
            }
        }).execute(streamUri).get(20, TimeUnit.SECONDS);
        // AsyncTask delivers its callbacks on the main looper, so it is idled before reading what
        // was heard.
        ShadowLooper.idleMainLooper();
        return heard.toString();
    }
}
