/*
 * Stand-in for the stations' streaming server, which cannot be had here. It serves, on
 * 127.0.0.1:
 *   /stream      an endless MP3 stream of silence, paced at its bitrate;
 *   /listen.pls  a playlist file that lists the stream's URL;
 *   /7.html      the SHOUTcast-style status of the stream: current listeners, status, peak,
 *                max, unique listeners, bitrate and song title, comma-separated. The listener
 *                counts are those of the clients connected to /stream.
 * Run it with: java stubs/server/StreamServer.java [port] [song title] [bitrate kbps]
 * (the app's setting stream_playlist_url in src/main/res/values/config.xml points at port 18039).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {

    static final int MAX_LISTENERS = 32;

    final HttpServer server;
    final String title;
    final int bitrate;
    final AtomicInteger current = new AtomicInteger();
    final AtomicInteger peak = new AtomicInteger();
    /** Connected clients by address. */
    final Map<String, AtomicInteger> clients = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18039;
        StreamServer s = start(port, args.length > 1 ? args[1] : "Stand-in stream", args.length > 2 ? Integer.parseInt(args[2]) : 128);
        System.out.println("Streaming on http://127.0.0.1:" + s.server.getAddress().getPort() + "/listen.pls");
    }

    public static StreamServer start(int port, String title, int bitrate) throws IOException {
        return new StreamServer(port, title, bitrate);
    }

    StreamServer(int port, String title, int bitrate) throws IOException {
        this.title = title;
        this.bitrate = bitrate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream", this::stream);
        server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://" + host(exchange) + "/stream\nTitle1=" + title
                        + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + clients.size()
                        + "," + bitrate + "," + title + "</body></html>"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** MPEG-1 Layer III frames of silence at 44.1 kHz, sent as fast as the bitrate allows. */
    void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        clients.computeIfAbsent(client, c -> new AtomicInteger()).incrementAndGet();
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        int index = bitrateIndex(bitrate);
        byte[] frame = new byte[144 * RATES[index] * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC4;
        long frameMillis = 1152L * 1000 / 44100;
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-name", title);
        exchange.getResponseHeaders().add("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(frameMillis);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left
        } finally {
            current.decrementAndGet();
            if (clients.get(client).decrementAndGet() == 0) {
                clients.remove(client);
            }
        }
    }

    static final int[] RATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** The frame header's index of the lowest MPEG-1 Layer III bitrate at or above kbps. */
    static int bitrateIndex(int kbps) {
        for (int i = 1; i < RATES.length; i++) {
            if (RATES[i] >= kbps) {
                return i;
            }
        }
        return RATES.length - 1;
    }
}
