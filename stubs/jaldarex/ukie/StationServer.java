package jaldarex.ukie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stations' stream servers (Shoutcast/Icecast) and their news site (WordPress),
 * which can't be reached here. It listens on loopback only and serves, at each mount it is given,
 * an endless stream of the audio it is given (until told to end the streams), with ICY metadata every icy-metaint bytes when the
 * client asks with Icy-MetaData: 1, carrying the StreamTitle it is told to send (UTF-8); and the
 * site's posts endpoint, /wp-json/wp/v2/posts, built from the posts it is given (UTF-8 JSON that
 * names its charset, as the site's does), with the images they name.
 * {@link #routeStationAddresses()} sends the app's fixed addresses here.
 */
public class StationServer {

    private final HttpServer server;
    private final byte[] audio;
    private final int metaInt;
    private final List<String> mounts;
    private volatile String streamTitle = "";
    private final JSONArray posts = new JSONArray();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private volatile int postsStatus = 200;
    private volatile int streamsEnded;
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

    /** Adds a post whose featured image, served here, is at imageUrl's path; a null imageUrl adds one without an image. */
    public void addPost(String titleHtml, String contentHtml, String imageUrl, byte[] image) throws Exception {
        if (imageUrl != null) {
            images.put(new URL(imageUrl).getPath(), image);
        }
        synchronized (posts) {
            posts.put(new JSONObject()
                    .put("title", new JSONObject().put("rendered", titleHtml))
                    .put("content", new JSONObject().put("rendered", contentHtml))
                    .put("better_featured_image", imageUrl == null ? JSONObject.NULL : new JSONObject().put("source_url", imageUrl)));
        }
    }

    /** Ends every stream being sent, as a station's server does when it closes its listeners' connections. */
    public void endStreams() {
        streamsEnded++;
    }

    /** The HTTP status the posts endpoint answers with (an error status sends no posts). */
    public void setPostsStatus(int postsStatus) {
        this.postsStatus = postsStatus;
    }

    public void stop() {
        server.stop(0);
    }

    /** Points plain-http addresses of other hosts at this server, before the first connection. */
    public void routeStationAddresses() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        routeHttps(port());
    }

    /**
     * Hands every https connection to this server as plain http. The factory can be set once per
     * JVM, so the port it reads is kept in a System property.
     */
    private static synchronized void routeHttps(int port) {
        System.setProperty("stub.station.port", String.valueOf(port));
        if (Boolean.getBoolean("stub.https.routed")) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.station.port"), url.getFile()).openConnection();
            }
        });
        System.setProperty("stub.https.routed", "true");
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/wp-json/wp/v2/posts")) {
            byte[] body;
            synchronized (posts) {
                body = (postsStatus == 200 ? posts.toString() : "{}").getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, postsStatus, "application/json; charset=UTF-8", body);
            return;
        }
        if (images.containsKey(path)) {
            send(exchange, 200, "image/png", images.get(path));
            return;
        }
        if (!mounts.contains(path)) {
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
            int ended = streamsEnded;
            while (ended == streamsEnded) {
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

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
