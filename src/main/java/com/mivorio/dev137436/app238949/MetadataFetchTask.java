package com.mivorio.dev137436.app238949;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page of a live stream, which sits next to the stream: for
 * example http://host:8000/stream gives http://host:8000/7.html. Results reach the listener on
 * the main thread.
 */
public class MetadataFetchTask extends InfoLoadTask<String> {

    /**
     * Gets the station status, or after an error the error and then ShoutcastInfo.empty(). The
     * error's first argument is the stream URL; codes are ERROR_NOT_STATUS_PAGE (-1), ERROR_FETCH
     * (-2) and ERROR_UNPARSABLE (-3).
     */
    public interface Listener {
        void onLookupResult(ShoutcastInfo info);

        void onLookupError(String streamUri, int code);
    }

    /** The page has no html body, so it is no status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The page could not be fetched (bad URL, network or HTTP error). */
    static final int ERROR_FETCH = -2;
    /** The body is not the seven status fields. */
    static final int ERROR_UNPARSABLE = -3;

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    private String streamUri;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        String page;
        try {
            page = fetch(new URL(new URL(streamUri), "7.html"));
        } catch (IOException e) {
            return ERROR_FETCH;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return ERROR_NOT_STATUS_PAGE;
        }
        ShoutcastInfo info = ShoutcastInfo.parse(body.group(1));
        if (info == null) {
            return ERROR_UNPARSABLE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastInfo) {
            listener.onLookupResult((ShoutcastInfo) result);
        } else {
            listener.onLookupError(streamUri, (Integer) result);
            listener.onLookupResult(ShoutcastInfo.empty());
        }
    }

    private static String fetch(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast v1 servers answer clients that are not browsers with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            in.close();
        }
    }
}
