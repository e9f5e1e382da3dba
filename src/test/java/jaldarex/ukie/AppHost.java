/*
 * Base class for the Robolectric tests. Before each test it starts the stub station, resets the
 * app statics, registers an MP3 decoder and creates one PlayerService; after the test it destroys
 * the service, then stops the station. Tests build activities, click views, and then poll with
 * waitFor. waitFor runs the main looper and hands every started-service intent to that same
 * service controller. Helpers read PlayerService's private static session and player fields by
 * reflection, so renaming those fields breaks the tests.
 */
package jaldarex.ukie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part that Robolectric leaves out (binding creates the real PlayerService,
 * startService intents reach it, transport controls reach its session, the device decodes MP3)
 * and runs the stub stations. Each test starts with the app's statics as a new process has them.
 */
public abstract class AppHost {

    /**
     * The stub station; tests set its stream titles and posts and read the requests it received.
     */
    StationServer station;
    Application app;
    /**
     * Controller of the current service; createService replaces it, and stopHost destroys
     * whichever one is current.
     */
    ServiceController<PlayerService> service;
    /**
     * Last start id waitFor passed to startCommand; it keeps growing through a test, so each
     * delivered intent gets a new id.
     */
    private int startId;

    @Before
    public void startHost() throws Exception {
        // An MP3 frame with its first four bytes set and zeros after them, handed to the station
        // with the other arguments.
        byte[] silentMp3Frame = new byte[417];
        silentMp3Frame[0] = (byte) 0xFF;
        silentMp3Frame[1] = (byte) 0xFB;
        silentMp3Frame[2] = (byte) 0x90;
        silentMp3Frame[3] = 0x44;
        station = new StationServer(silentMp3Frame, 16000, "/live", "/stream");
        station.routeStationAddresses();
        // These statics survive from test to test in the same JVM, so they are reset before any
        // screen or service reads them.
        PlayerConstants.SONG_PAUSED = true;
        PlayerConstants.Artist_meta = "";
        PlayerConstants.Treck_meta = "";
        PlayerConstants.radio_stancion = "";
        PlayerConstants.Number_Sity = 0;
        // isPlaying is private, so it is written through reflection; the target is null because
        // the field is static.
        field(MainActivity.class, "isPlaying").set(null, false);
        app = RuntimeEnvironment.getApplication();
        // A decoder for the stream's MP3, as a device has: without one ExoPlayer selects no track and ends.
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        // Added before the service is created, so the codec is already listed when playback
        // starts.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        createService();
    }

    /** Creates the service as binding or starting it does, with its session reachable from controllers. */
    void createService() throws Exception {
        // create() runs only onCreate; onStartCommand runs later, when waitFor delivers a
        // started-service intent.
        service = Robolectric.buildService(PlayerService.class).create();
        // Reads the session the service keeps in a static field, so this call must come after
        // create().
        routeTransportControls();
        // Every bindService for PlayerService is answered with this service's own binder, so bound
        // screens talk to the instance the test controls.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(new Intent()));
    }

    @After
    public void stopHost() {
        service.destroy();
        station.stop();
    }

    /**
     * Finds a declared field, private or not, on exactly the given class and not its superclasses;
     * static fields are then read with get(null).
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static MediaSessionCompat session() throws Exception {
        return (MediaSessionCompat) field(PlayerService.class, "mediaSession").get(null);
    }

    static int state() throws Exception {
        PlaybackStateCompat state = session().getController().getPlaybackState();
        // Gives -1 while the session has no playback state yet, so a wait comparing against a
        // STATE_ constant keeps waiting instead of throwing.
        return state == null ? -1 : state.getState();
    }

    /** Waits until the session plays and ExoPlayer is ready on the stream. */
    boolean playing() throws Exception {
        // Both must hold at the same check: ExoPlayer ready and the session reporting playing; it
        // gives up after waitFor's default 20 s.
        return waitFor(() -> player().getPlaybackState() == Player.STATE_READY && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    static SimpleExoPlayer player() throws Exception {
        // Read afresh on each call, so a player the service replaces is seen.
        return (SimpleExoPlayer) field(PlayerService.class, "exoPlayer").get(null);
    }

    /** Robolectric's session controller does nothing: send its calls to the session's callback stub. */
    private void routeTransportControls() throws Exception {
        MediaSession session = (MediaSession) session().getMediaSession();
        // mCbStub receives the session's incoming calls; the proxy below invokes its on... methods
        // directly.
        Object callbacks = field(MediaSession.class, "mCbStub").get(session);
        Class<?> controller = Class.forName("android.media.session.ISessionController");
        // Stands in for a controller's binder: each interface call is mapped to a callback on
        // mCbStub by name and argument count.
        Object binder = Proxy.newProxyInstance(controller.getClassLoader(), new Class<?>[] {controller}, (proxy, method, args) -> {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                // Object methods stay local: equals and hashCode go by identity, and toString
                // gives a fixed text.
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "controller";
            }
            if (name.equals("asBinder")) {
                return new Binder();
            }
            // Callbacks expect the call's first argument, then the caller's pid and uid. For
            // example, play(x) becomes [x, pid, uid] and goes to onPlay with three parameters. A
            // call without arguments gets a placeholder first element, so pid and uid still land
            // at positions 1 and 2.
            List<Object> call = new ArrayList<>(Arrays.asList(args == null ? new Object[] {""} : args));
            call.add(1, Process.myPid());
            call.add(2, Process.myUid());
            // The key event, now at index 3 after the two insertions, is wrapped in an
            // ACTION_MEDIA_BUTTON intent and sent to onMediaButtonFromController.
            if (name.equals("sendMediaButton")) {
                name = "mediaButtonFromController";
                call.set(3, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) call.get(3)));
            }
            // For example, pause becomes onPause.
            String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method callback : callbacks.getClass().getMethods()) {
                // The first public callback with that name and parameter count is invoked; a call
                // returning boolean then reports true.
                if (callback.getName().equals(target) && callback.getParameterCount() == call.size()) {
                    callback.invoke(callbacks, call.toArray());
                    return method.getReturnType() == boolean.class ? true : null;
                }
            }
            Class<?> type = method.getReturnType();
            // With no matching callback the call is dropped, and the method's return type gets a
            // zero-like default or null.
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        });
        // Both the token and the session's existing controller get the proxy, so that controller
        // and any controller built later from the token reach the callbacks.
        field(MediaSession.Token.class, "mBinder").set(session.getSessionToken(), binder);
        field(MediaController.class, "mSessionBinder").set(session().getController().getMediaController(), binder);
    }

    /** Runs the main looper and hands started-service intents to the service until the condition holds. */
    boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(condition, 20000);
    }

    boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is in wall-clock time; the looper below advances on its own clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Delivers every pending started-service intent, in order, before each check of the
            // condition.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                service.withIntent(started).startCommand(0, ++startId);
            }
            if (condition.call()) {
                return true;
            }
            // Runs main-looper tasks due in the next 20 ms of looper time, then sleeps 10 ms of
            // real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // One last check at the deadline, so the result reflects the state at timeout.
        return condition.call();
    }

    /** Taps a city on a new start screen and opens the activity it starts. */
    MainActivity pickCity(int button) {
        // setup() takes the start screen through create, start and resume, so its buttons respond
        // to clicks.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(button).performClick();
        // A city button must close the start screen as well as start the player screen.
        assertTrue(start.isFinishing());
        return started(start, MainActivity.class);
    }

    Notification notification() {
        // The notification posted under the service's id, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(PlayerService.NOTIFICATION_ID);
    }

    View notificationView() {
        // Inflates the notification's RemoteViews into a throwaway parent, giving real views whose
        // texts can be read and whose buttons can be clicked.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    /**
     * Two overloads, because Activity and View each declare their own findViewById.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The metadata the service last gave its session. */
    static MediaMetadataCompat metadata() throws Exception {
        // MediaSessionCompat keeps the last metadata in its implementation object, which is
        // reached here by reflection.
        Object impl = field(MediaSessionCompat.class, "mImpl").get(session());
        // The field is looked up on MediaSessionImplApi21, so the implementation must be that
        // class or a subclass of it.
        return (MediaMetadataCompat) field(Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21"), "mMetadata").get(impl);
    }

    /** Opens the activity that the given one started. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Fails when the next started activity is of another class; the new screen is built from
        // that very intent, so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
