/*
 * Follows the stream's ICY title from the stub station through the app. The title lands
 * upper-cased on the player screen, in the share text, the session metadata, the notification and
 * the start screen. The file also checks the app's title rules and ParsingHeaderData's own
 * parsing. Titles change on the running station, and each check waits for polling to pick up the
 * change.
 */
package jaldarex.ukie;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends AppHost {

    /** The stream's title reaches the screen, sharing, the session, the notification and the start screen. */
    @Test
    public void streamTitleReachesEveryView() throws Exception {
        // Set before the city is picked, so the first poll already sees it.
        station.setStreamTitle("Artist - Track");
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        // Titles are shown upper-cased; the wait covers the time until the first poll.
        assertTrue(waitFor(() -> "ARTIST".equals(text(main, R.id.artist))));
        assertEquals("TRACK", text(main, R.id.treck));
        // Full opacity marks sharing as enabled, against 0.3 once stopped.
        assertEquals(1f, main.findViewById(R.id.button_share).getAlpha(), 0f);
        assertEquals("ARTIST", metadata().getString(METADATA_KEY_ARTIST));
        assertEquals("TRACK", metadata().getString(METADATA_KEY_TITLE));
        main.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text is I_LISTEN, artist and track, LISTEN_VIA, then the station's web
        // address, separated by single spaces.
        assertEquals(app.getString(R.string.I_LISTEN) + " ARTIST TRACK " + app.getString(R.string.LISTEN_VIA) + " http://station-one.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        View notification = notificationView();
        assertEquals("ARTIST", text(notification, R.id.textAlbumName));
        assertEquals("TRACK", text(notification, R.id.textSongName));

        // A new start screen shows the same title in its now-playing panel.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.Rel_Meta_Start).getVisibility());
        assertEquals("ARTIST", text(start, R.id.artist2));
        assertEquals("TRACK", text(start, R.id.treck2));

        // A Cyrillic title checks that non-Latin text survives the byte-wise metadata read and the
        // upper-casing.
        station.setStreamTitle("Океан Ельзи - Обійми");
        assertTrue(waitFor(() -> "ОКЕАН ЕЛЬЗИ".equals(text(main, R.id.artist))));
        assertEquals("ОБІЙМИ", text(main, R.id.treck));
    }

    /** The station's own text for its jingles, cleared texts for no title, the same artist's next track, no polling once paused. */
    @Test
    public void titleRules() throws Exception {
        // This title is not shown; the station's own texts replace it.
        station.setStreamTitle("Джингл - 1");
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        assertTrue(waitFor(() -> "Там, де ми є".equals(PlayerConstants.Artist_meta)));
        assertEquals("UKIE радіо", text(main, R.id.treck));

        station.setStreamTitle("Artist - Track");
        assertTrue(waitFor(() -> "ARTIST".equals(text(main, R.id.artist))));
        // Another title that also gets the station's texts instead of its own.
        station.setStreamTitle("ТОРТ - 2");
        assertTrue(waitFor(() -> "UKIE радіо".equals(text(main, R.id.treck))));

        // An empty title clears both statics, and the track line falls back to Station One.
        station.setStreamTitle("");
        assertTrue(waitFor(() -> "".equals(PlayerConstants.Artist_meta) && "".equals(PlayerConstants.Treck_meta)));
        assertEquals("Station One", text(main, R.id.treck));

        station.setStreamTitle("Artist - Track");
        assertTrue(waitFor(() -> "TRACK".equals(text(main, R.id.treck))));
        // Same artist, new track: the track line still updates, so a change is not judged by the
        // artist alone.
        station.setStreamTitle("Artist - Other");
        assertTrue(waitFor(() -> "OTHER".equals(text(main, R.id.treck))));

        // Pause from the notification and let any poll already under way finish, then count
        // requests; six more seconds must add none.
        notificationView().findViewById(R.id.btnPause).performClick();
        assertTrue(waitFor(() -> state() == STATE_PAUSED));
        waitFor(() -> false, 1000);
        int paused = station.requests.size();
        waitFor(() -> false, 6000);
        assertEquals(paused, station.requests.size());
    }

    /** getTrackDetails reads the title block past icy-metaint and splits it at the first " - ". */
    @Test
    public void trackDetailsFromIcyBlock() throws Exception {
        station.setStreamTitle("A - B - C");
        // Called directly on the station's /live address, outside the service.
        ParsingHeaderData.TrackData data = new ParsingHeaderData().getTrackDetails(new URL("http://203.0.113.10:8000/live"));
        // Traced: indexOf finds " - " at index 1, so artist is substring(0, 1) = "A" and title is
        // substring(4) = "B - C", both trimmed.
        assertEquals("A", data.artist);
        assertEquals("B - C", data.title);
    }
}
