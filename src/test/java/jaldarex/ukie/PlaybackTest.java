/*
 * Drives playback through the real PlayerService: picking and switching cities, the play button,
 * the start screen's stop, notification buttons, audio focus, media buttons, headphone unplugging
 * and a stream failing while offline. Every test starts by picking a city on a new start screen,
 * and most then wait through AppHost until ExoPlayer and the session agree that it plays. Changes
 * are then checked through the session's playback state, the notification, the player and the
 * screen.
 */
package jaldarex.ukie;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppHost {

    /** The picked city's station plays; changing city while it plays switches streams; a stream the server ends is opened again, with one metadata poll. */
    @Test
    public void pickedCityPlaysAndOtherCitySwitches() throws Exception {
        MainActivity main = pickCity(R.id.button_new);
        // textView11 shows the picked city's name.
        assertEquals("New York", text(main, R.id.textView11));
        assertTrue(playing());
        // The stream request for New York reached the stub station.
        assertTrue(station.requests.contains("http://203.0.113.10:8000/live"));
        // The service runs in the foreground with the custom notification layout.
        assertEquals(R.layout.custom_notification, shadowOf(service.get()).getLastForegroundNotification().contentView.getLayoutId());

        // The city button leaves the player screen for the start screen.
        main.findViewById(R.id.button_city).performClick();
        assertTrue(main.isFinishing());
        Start start = started(main, Start.class);
        start.findViewById(R.id.button_chicago).performClick();
        MainActivity chicago = started(start, MainActivity.class);
        assertEquals("Chicago", text(chicago, R.id.textView11));
        // Chicago's stream is requested while New York's was playing, so the service switches
        // streams.
        assertTrue(waitFor(() -> station.requests.contains("http://c8.radioboss.fm:8169/stream")));
        assertTrue(playing());
        // The player's current item is now Chicago's stream.
        assertEquals("http://c8.radioboss.fm:8169/stream", player().getCurrentMediaItem().playbackProperties.uri.toString());
        // The metadata poll's Timer lives in a static field; the current one is kept to compare
        // with after the stream ends.
        assertTrue(waitFor(() -> field(PlayerService.class, "timer").get(null) != null));
        Timer polling = (Timer) field(PlayerService.class, "timer").get(null);
        // The server ends its streams, so playback has to open the stream again.
        station.endStreams();
        // The player first plays out what it has buffered (up to 50 s of the stream).
        assertTrue(waitFor(() -> field(PlayerService.class, "timer").get(null) != polling, 90000));
        assertTrue(playing());
        // Timer.schedule throws IllegalStateException once a timer is cancelled, so the replaced
        // poll no longer runs.
        assertThrows(IllegalStateException.class, () -> polling.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    /** The play button stops (texts reset, share dimmed and inert, notification gone) and plays again. */
    @Test
    public void playButtonStopsAndPlays() throws Exception {
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        ImageView play = main.findViewById(R.id.play_button);
        // One click stops playback outright: the session goes to STOPPED, not PAUSED.
        play.performClick();
        assertTrue(waitFor(() -> state() == STATE_STOPPED));
        assertNull(notification());
        // The button shows the play image again.
        assertEquals(R.drawable.playbutton, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals("Station One", text(main, R.id.treck));
        // Share button dimmed, within 0.01 of 0.3.
        assertEquals(0.3f, main.findViewById(R.id.button_share).getAlpha(), 0.01f);
        main.findViewById(R.id.button_share).performClick();
        // The dimmed share button does nothing: no chooser is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        play.performClick();
        assertTrue(playing());
        // The image can change after the playing state does, so it gets its own wait.
        assertTrue(waitFor(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.pausebutton));
    }

    /** Stop on the start screen hides the panel and stops playback and the service; a new service plays again. */
    @Test
    public void startScreenStopStopsService() throws Exception {
        // The returned screen is unused; playback keeps going while a new start screen opens.
        pickCity(R.id.button_new);
        assertTrue(playing());
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        View panel = start.findViewById(R.id.Rel_Meta_Start);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While playing, the panel shows the current texts, here the station's own.
        assertEquals("Там, де ми є", text(start, R.id.artist2));
        assertEquals("UKIE радіо", text(start, R.id.treck2));
        start.findViewById(R.id.button_stop).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Stop ends the service itself through stopSelf, not just the player.
        assertTrue(waitFor(() -> state() == STATE_STOPPED && shadowOf(service.get()).isStoppedBySelf()));
        assertFalse(player().getPlayWhenReady());
        assertNull(notification());

        // A new service replaces the stopped one, and it must be able to play again.
        service.destroy();
        createService();
        pickCity(R.id.button_new);
        assertTrue(playing());
    }

    /** The notification's buttons pause, play and stop; a tap opens the player screen. */
    @Test
    public void notificationControlsActOnService() throws Exception {
        pickCity(R.id.button_new);
        assertTrue(playing());
        // Each notificationView call inflates the latest notification, so the paused state is read
        // from a fresh one.
        notificationView().findViewById(R.id.btnPause).performClick();
        assertTrue(waitFor(() -> state() == STATE_PAUSED));
        View paused = notificationView();
        // Paused: play is shown and pause is hidden.
        assertEquals(View.VISIBLE, paused.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, paused.findViewById(R.id.btnPause).getVisibility());

        paused.findViewById(R.id.btnPlay).performClick();
        assertTrue(waitFor(() -> state() == STATE_PLAYING && player().getPlayWhenReady()));
        // contentIntent is the tap on the notification body; it starts MainActivity.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // btnDelete stops both playback and the service.
        notificationView().findViewById(R.id.btnDelete).performClick();
        assertTrue(waitFor(() -> state() == STATE_STOPPED && shadowOf(service.get()).isStoppedBySelf()));
    }

    /** Refused focus is asked again, focus loss pauses or stops, gain resumes, headset keys reach the session, unplugging stops. */
    @Test
    public void audioFocusMediaButtonsAndHeadphones() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The first focus request is refused, so playback must not start.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        pickCity(R.id.button_new);
        assertTrue(waitFor(() -> shadowOf(audio).getLastAudioFocusRequest() != null));
        Object refused = shadowOf(audio).getLastAudioFocusRequest();
        assertFalse(player().getPlayWhenReady());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Sent straight to the service rather than through waitFor's queue, with its own start id;
        // focus is then requested again.
        service.withIntent(new Intent(app, PlayerService.class).setAction(PlayerService.MUSIC_PLAY)).startCommand(0, 99);
        assertTrue(playing());
        // A different request object shows that focus was asked for anew.
        assertNotSame(refused, shadowOf(audio).getLastAudioFocusRequest());
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // Focus changes take effect at once, so each state is checked without waiting; a transient
        // loss pauses, while a full loss stops.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(STATE_PAUSED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(STATE_PLAYING, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(STATE_STOPPED, state());

        // A headset-hook key press, sent to the service as a media-button intent, starts playback
        // from stopped.
        service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))).startCommand(0, 100);
        assertTrue(waitFor(() -> state() == STATE_PLAYING));
        // Headphones unplugged: the noisy broadcast stops playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(waitFor(() -> state() == STATE_STOPPED));
    }

    /** Offline, a stream that fails is prepared again and the offline text shows. */
    @Test
    public void failingStreamOfflineIsPreparedAgain() throws Exception {
        pickCity(R.id.button_new);
        // Server gone and no active network, so the stream fails while offline.
        station.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = app.getString(R.string.INTERNET_CHECKER_TITLE2);
        assertTrue(waitFor(() -> offline.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(player().getPlayWhenReady());
        // ExoPlayer goes idle after a playback error, so not idle with playWhenReady still set
        // means it was prepared again.
        assertTrue(player().getPlaybackState() != com.google.android.exoplayer2.Player.STATE_IDLE);
    }
}
