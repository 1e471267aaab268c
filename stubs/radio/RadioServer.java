/*
 * Stand-in for the internet radio stations the app's track arrays point at;
 * serves playlists, an endless generated audio stream, a SHOUTcast-v1 status
 * page and plain files, on localhost.
 *
 * Run:  java stubs/radio/RadioServer.java [port]
 * Port: first argument, else system property radio.port, else 8765.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int SAMPLE_RATE = 8000;
    public static final int BITS = 16;
    public static final int MAX_LISTENERS = 32;
    public static final String[] TITLES = {"Tone A440", "Tone C523", "Tone E659", "Tone G392"};
    private static final double[] FREQS = {440.0, 523.0, 659.0, 392.0};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger current = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> unique = ConcurrentHashMap.newKeySet();
    private final long startMillis = System.currentTimeMillis();
    private volatile int titleSeconds = 30;

    private RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) and returns it. */
    public static RadioServer start(int port) throws IOException {
        RadioServer s = new RadioServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }
    public int currentListeners() { return current.get(); }
    public int peakListeners() { return peak.get(); }
    public int uniqueListeners() { return unique.size(); }
    public int bitrateKbps() { return SAMPLE_RATE * BITS / 1000; }
    /** How many seconds each title plays before the next one (default 30). */
    public void setTitleSeconds(int seconds) { titleSeconds = Math.max(1, seconds); }

    private int titleIndex() {
        return (int) ((System.currentTimeMillis() - startMillis) / (titleSeconds * 1000L) % TITLES.length);
    }

    public String currentTitle() { return TITLES[titleIndex()]; }

    /** The SHOUTcast-v1 status line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    public String statusLine() {
        // STATUS is fixed at 1 here, so the stub always reports the stream as up, while a
        // SHOUTcast v1 server gives 0 when no source is connected.
        return current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size()
                + "," + bitrateKbps() + "," + currentTitle();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/stream", "/stream2", "/bad/stream" -> stream(ex);
                case "/7.html" -> send(ex, 200, "text/html",
                        "<html><body>" + statusLine() + "</body></html>");
                case "/bad/7.html", "/page.html" -> send(ex, 200, "text/html",
                        "<html><body>Welcome</body></html>");
                case "/radio.pls" -> send(ex, 200, "audio/x-scpls", pls(base(ex)));
                case "/radio.m3u" -> send(ex, 200, "audio/x-mpegurl", m3u(base(ex)));
                case "/song.wav" -> file(ex, 3 * SAMPLE_RATE * BITS / 8, false);
                case "/slow.wav" -> file(ex, 1024 * 1024, true);
                default -> send(ex, 404, "text/plain", "Not Found");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    private static String pls(String base) {
        return "[playlist]\n"
                + "File1=" + base + "/stream\nTitle1=Radio Stub One\nLength1=-1\n"
                + "File2=" + base + "/stream2\nTitle2=Radio Stub Two\nLength2=-1\n"
                + "NumberOfEntries=2\nVersion=2\n";
    }

    private static String m3u(String base) {
        return "#EXTM3U\n"
                + "#EXTINF:-1,Radio Stub One\n" + base + "/stream\n"
                + "#EXTINF:-1,Radio Stub Two\n" + base + "/stream2\n";
    }

    /** Endless WAV: header with maximal lengths, then tone chunks in real time until the client leaves. */
    private void stream(HttpExchange ex) throws IOException {
        String station = ex.getRequestURI().getPath().equals("/stream2") ? "Radio Stub Two" : "Radio Stub One";
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.getResponseHeaders().set("icy-name", station);
        ex.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps()));
        // A length of 0 makes HttpServer send an HTTP/1.1 status line and a chunked body, unlike a
        // SHOUTcast v1 server, which answers a stream request with "ICY 200 OK" and an unchunked
        // body.
        ex.sendResponseHeaders(200, 0);
        int now = current.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            OutputStream out = ex.getResponseBody();
            out.write(wavHeader(0xFFFFFFFFL));
            double[] phase = {0};
            int chunkSamples = SAMPLE_RATE / 10;          // 100 ms per chunk
            for (int i = 0; i < 10; i++) {                 // one second up front for buffering
                out.write(tone(chunkSamples, FREQS[titleIndex()], phase));
            }
            out.flush();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(tone(chunkSamples, FREQS[titleIndex()], phase));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client went away or server stopped
        } finally {
            current.decrementAndGet();
        }
    }

    /** A complete WAV of dataBytes PCM bytes, optionally trickled 8 KB every 100 ms. */
    private void file(HttpExchange ex, int dataBytes, boolean slow) throws IOException {
        byte[] header = wavHeader(dataBytes);
        byte[] data = tone(dataBytes / (BITS / 8), FREQS[0], new double[] {0});
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.sendResponseHeaders(200, header.length + data.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(header);
            int step = slow ? 8192 : data.length;
            for (int off = 0; off < data.length; off += step) {
                out.write(data, off, Math.min(step, data.length - off));
                out.flush();
                if (slow) Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // download cancelled or server stopped
        }
    }

    /** 44-byte RIFF/WAVE header for mono PCM; dataLen is clamped to the 32-bit maximum. */
    static byte[] wavHeader(long dataLen) {
        long riffLen = Math.min(0xFFFFFFFFL, dataLen + 36);
        int blockAlign = BITS / 8;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, riffLen, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le(h, 16, 16, 4);                      // fmt chunk size
        le(h, 20, 1, 2);                       // PCM
        le(h, 22, 1, 2);                       // mono
        le(h, 24, SAMPLE_RATE, 4);
        le(h, 28, (long) SAMPLE_RATE * blockAlign, 4);
        le(h, 32, blockAlign, 2);
        le(h, 34, BITS, 2);
        put(h, 36, "data");
        le(h, 40, Math.min(0xFFFFFFFFL, dataLen), 4);
        return h;
    }

    /** 16-bit little-endian sine samples; phase[0] carries over between chunks. */
    static byte[] tone(int samples, double freq, double[] phase) {
        byte[] b = new byte[samples * 2];
        double step = 2 * Math.PI * freq / SAMPLE_RATE;
        for (int i = 0; i < samples; i++) {
            short v = (short) (Math.sin(phase[0]) * 8000);
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
            phase[0] = (phase[0] + step) % (2 * Math.PI);
        }
        return b;
    }

    private static void put(byte[] b, int off, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, off, a.length);
    }

    private static void le(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("radio.port", DEFAULT_PORT);
        RadioServer s = start(port);
        System.out.println("RadioServer listening on http://127.0.0.1:" + s.port() + "/");
    }
}
