package jaldarex.ukie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' stream servers (Shoutcast/Icecast), which can't be reached here. It
 * listens on loopback only and serves, at each mount it is given, an endless stream of the audio it
 * is given, with ICY metadata every icy-metaint bytes when the client asks with Icy-MetaData: 1,
 * carrying the StreamTitle it is told to send (UTF-8). {@link #routeStationAddresses()} sends the
 * app's fixed stream addresses here.
 */
public class StationServer {

    private final HttpServer server;
    private final byte[] audio;
    private final int metaInt;
    private final List<String> mounts;
    private volatile String streamTitle = "";
    /** Every request URI seen, as the client sent it (absolute when it came through the proxy setting). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StationServer(byte[] audio, int metaInt, String... mounts) throws IOException {
        this.audio = audio;
        this.metaInt = metaInt;
        this.mounts = Arrays.asList(mounts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    public void stop() {
        server.stop(0);
    }

    /** Points plain-http addresses of other hosts at this server, before the first connection. */
    public void routeStationAddresses() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        if (!mounts.contains(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaInt));
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[metaInt];
            int position = 0;
            while (true) {
                for (int i = 0; i < metaInt; i++) {
                    chunk[i] = audio[position];
                    position = (position + 1) % audio.length;
                }
                out.write(chunk);
                if (icy) {
                    out.write(metadataBlock());
                }
                out.flush();
            }
        } catch (IOException clientLeft) {
            exchange.close();
        }
    }

    /** A length byte (in 16-byte units), then StreamTitle='...'; padded with zeros. */
    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min((text.length + 15) / 16, 255);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }
}
