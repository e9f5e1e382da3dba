package jaldarex.ukie;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the now-playing title from a Shoutcast/Icecast stream's ICY metadata.
 */
public class ParsingHeaderData {

    public static class TrackData {
        public String artist = "";
        public String title = "";
    }

    /**
     * Asks for ICY metadata, skips the first icy-metaint audio bytes and reads the metadata block
     * that follows them. The text is taken one char a byte (ISO-8859-1); callers re-read it in the
     * stream's own charset.
     */
    public TrackData getTrackDetails(URL streamUrl) throws IOException {
        URLConnection connection = streamUrl.openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        DataInputStream stream = new DataInputStream(connection.getInputStream());
        try {
            int metaInt = Integer.parseInt(connection.getHeaderField("icy-metaint").trim());
            stream.readFully(new byte[metaInt]);
            byte[] block = new byte[stream.readUnsignedByte() * 16];
            stream.readFully(block);
            return parseStreamTitle(new String(block, "ISO-8859-1"));
        } finally {
            stream.close();
        }
    }

    private TrackData parseStreamTitle(String metadata) {
        TrackData data = new TrackData();
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return data;
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        String streamTitle = metadata.substring(start, end < 0 ? metadata.length() : end);
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) {
            data.artist = streamTitle.trim();
        } else {
            data.artist = streamTitle.substring(0, dash).trim();
            data.title = streamTitle.substring(dash + 3).trim();
        }
        return data;
    }
}
