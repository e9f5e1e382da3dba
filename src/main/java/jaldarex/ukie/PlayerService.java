/*
 * Plays a radio stream in an Android service. An ExoPlayer instance reads a progressive source
 * through a disk cache, and a MediaSessionCompat sends media buttons and transport controls into
 * one callback whose play, pause and stop drive audio focus, the headphone-unplug receiver,
 * foreground status and the notification. Notification button intents arrive through
 * onStartCommand and handleIntent and end up in the same callback. After the player reports
 * STATE_READY, getMeta polls the stream headers on a timer and pushes changed artist and title to
 * the session, the notification and MainActivity. State is shared through static fields and
 * PlayerConstants flags, above all SONG_PAUSED, and onCreate must build the session, player and
 * audio manager before any callback runs.
 */
package jaldarex.ukie;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iharder.Base64;

public final class PlayerService extends Service {

    /**
     * Returned by onBind. It hands out the token of the static session, read at call time, so a
     * bound client reaches whichever session onCreate created last.
     */
    public class PlayerServiceBinder extends Binder
    {
        public MediaSessionCompat.Token getMediaSessionToken()
        {
            return mediaSession.getSessionToken();
        }
    }

    //Обьявляем переменные на включенный коннект интернетf
    ConnectionDetector cd;
    /**
     * Written only in onPlayerError from ConnectionDetector; a false value there triggers the
     * stop-and-reprepare recovery.
     */
    Boolean isInternetPresent = false;

    static SharedPreferences sPref;
    /**
     * Loaded by loadAnime from the "anime" preferences file, defaulting to true when the key is
     * absent; it decides whether MainActivity's static playback hooks are called.
     */
    private static boolean Anime_On_Off;
    final static String SAVED_On_Off = "animation_off_on";

    /**
     * Action strings matched by handleIntent; setListeners puts NOTIFY_DELETE, MUSIC_PAUSE and
     * MUSIC_PLAY on the notification buttons.
     */
    public static final String NOTIFY_DELETE = "STOP";
    public static final String MUSIC_CHANGE = "CHANGE";
    public static final String MUSIC_CREATE = "CREATE";
    public static final String MUSIC_PLAY = "PLAY";
    public static final String MUSIC_PAUSE = "PAUSE";
    public static final String MUSIC_NEXT = "NEXT";
    public static final String MUSIC_PREV = "PREV";

    /**
     * Toast text loaded from resources in onCreate, shown when a playback error happens while no
     * connection is detected.
     */
    private String inf;

    /**
     * Built in onCreate only on API 26 and up; onPlay and onStop fall back to the listener-based
     * focus calls below that level.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Cleared only when a transient focus loss paused playback, and set again by any play.
     * AUDIOFOCUS_GAIN resumes only while this is false, so a pause the user chose is never undone
     * by a focus change.
     */
    boolean wantsMusic = true;
    private boolean ongoingCall = false;
    private boolean isPlauing = true;
    private PhoneStateListener phoneStateListener;
    private AudioManager am;
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Obtained in onCreate on every API level; used for all focus requests and abandons.
     */
    private AudioManager audioManager;

    /**
     * Volume restored on AUDIOFOCUS_GAIN, undoing the 0.2 set when focus is lost with ducking
     * allowed.
     */
    private int voliym = 1;

    private ExtractorsFactory extractorsFactory;

    /**
     * Most callbacks only log; playback behaviour sits in onPlayerStateChanged and onPlayerError.
     */
    private ExoPlayer.EventListener exoPlayerListener = new ExoPlayer.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object windowManifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d("vvvvvv","vvv2");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.d("vvvvvv","vvv3");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_READY) {
                // SONG_PAUSED is cleared just before the check, so the Media_play branch is the
                // one taken, and metadata polling starts 500 ms later from a one-shot Timer that
                // cancels itself.
                if (Anime_On_Off) {
                    Log.d("vvvvvvvvv","1tru");
                    PlayerConstants.SONG_PAUSED = false;
                    if(PlayerConstants.SONG_PAUSED){
                        MainActivity.Media_stop();
                    }else{
                        MainActivity.Media_play();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                PlayerConstants.nameRadio_loading = "";
                                getMeta();
                            }
                        }, 500);

                    }
                } else {
                    // Without the preference flag, polling starts at once and MainActivity is not
                    // told that playback began.
                    PlayerConstants.nameRadio_loading = "";
                    getMeta();
                    Log.d("vvvvvvvvv","1fels");
                }
            }
            // The stream ended while play was still requested: the source is opened again.
            // playWhenReady is still true, so onPlay skips the prepare block and only republishes
            // PLAYING and the notification.
            if (playWhenReady && playbackState == Player.STATE_ENDED) {
                exoPlayer.prepare(mediaSource);
                mediaSessionCallback.onPlay();
                Log.d("vvvvvv","vvv4");
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d("vvvvvv","vvv5");

            Log.d("fdds","onCompletion");
            // Connectivity is checked again on each error and the preference reloaded. When
            // offline, the same source is stopped and prepared again, resuming only if the user
            // had not paused, and the toast is shown; when a connection is present, nothing beyond
            // the logging happens.
            cd = new ConnectionDetector(getApplicationContext());
            isInternetPresent = cd.ConnectingToInternet();
            loadAnime();
            if (!isInternetPresent) {
                if(PlayerConstants.SONG_PAUSED){
                    exoPlayer.stop();
                    exoPlayer.prepare(mediaSource);
                }  else {
                    exoPlayer.stop();
                    exoPlayer.prepare(mediaSource);
                    exoPlayer.setPlayWhenReady(true);
                }
                Toast.makeText(MyAppContext.getAppContext(), inf, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d("vvvvvv","vvv7");
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onSeekProcessed() {
        }


    };
    /**
     * Static so the binder, off_strim and the instance code share one session.
     */
    private static MediaSessionCompat mediaSession;
    /**
     * Rebuilt only by prepareToPlay; reused by onPlay, the STATE_ENDED restart and error recovery.
     */
    private ProgressiveMediaSource mediaSource;
    private DataSource.Factory dataSourceFactory;
    /**
     * Held by the most recent data source from CacheDataSourceFactory; replaced on the next
     * createDataSource and released in onDestroy.
     */
    private SimpleCache simpleCache;
    private static SimpleExoPlayer exoPlayer;


    /**
     * Wraps the default data source in a CacheDataSource that writes to the ukie_stream folder
     * under the app cache directory. The LRU evictor caps the folder at maxCacheSize and the sink
     * splits data into files of at most maxFileSize; prepareToPlay passes 100 * 1024 * 1024 =
     * 104,857,600 and 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    class CacheDataSourceFactory implements DataSource.Factory {
        private final Context context;
        private final DefaultDataSourceFactory defaultDatasourceFactory;

        private final long maxCacheSize;
        private final long maxFileSize;

        CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
            super();
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            // Util.getUserAgent combines "Ukie" with the app's version name for the HTTP requests.
            String userAgent = Util.getUserAgent(context, "Ukie");
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // HTTP and HTTPS go through the DefaultHttpDataSourceFactory, other schemes through
            // DefaultDataSourceFactory's own sources, and both report to the same bandwidth meter.
            defaultDatasourceFactory = new DefaultDataSourceFactory(this.context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        }

        @Override
        public DataSource createDataSource() {
            // Release the previous cache before opening a new one on the same folder
            if (simpleCache != null) {
                try {
                    simpleCache.release();
                    simpleCache = null;
                } catch (Exception e) {

                }
            }
            // SimpleCache allows one instance per folder, which is why the previous one has to be
            // released before this constructor runs.
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
            simpleCache = new SimpleCache(new File(context.getCacheDir(), "ukie_stream"), evictor);
            // Network reads come from the upstream source, cached reads from FileDataSource.
            // FLAG_BLOCK_ON_CACHE waits for a locked cache span instead of bypassing it,
            // FLAG_IGNORE_CACHE_ON_ERROR falls back to the network after a cache error, and the
            // final null means no cache event listener.
            return new CacheDataSource(simpleCache,
                    defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(),
                    new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                    null);
        }
    }


    private static NotificationManager nm;
    /**
     * Metadata polling timer created by getMeta. The polling task, onPause, onStop, off_strim and
     * onDestroy cancel it, and only the task, off_strim and onDestroy also set it to null.
     */
    private static Timer timer;
    private static String metadata;
    private static boolean meta = false;

    private static String metadata1;
    /**
     * Single target for media buttons, transport controls, notification intents, the focus
     * listener and the noisy receiver, so every entry point shares currentState and the same play,
     * pause and stop steps.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        private Uri currentUri;
        int currentState = PlaybackStateCompat.STATE_STOPPED;


        @SuppressLint("NewApi")
        @Override
        public void onPlay() {

            PlayerConstants.SONG_PAUSED = false; // больше не на паузе
            wantsMusic = true;
            if(Anime_On_Off){
                // The MainActivity hook runs on every play request, even when the player is
                // already playing.
                MainActivity.Start_play();
            }
            // Prepare, focus and receiver registration run only when the player is not yet set to
            // play; otherwise only the PLAYING state and the notification are published again,
            // which is what the STATE_ENDED restart relies on.
            if (!exoPlayer.getPlayWhenReady()) {
                // Starting the service as well as binding it keeps it running after clients
                // unbind, until onStop calls stopSelf.
                startService(new Intent(getApplicationContext(), PlayerService.class));
                updateMetadataFromTrack();
                // The station URL is read from PlayerConstants on each play, so a changed station
                // gets a new source here.
                prepareToPlay(Uri.parse(PlayerConstants.radio_stancion));

                // Запросите аудиофокус для воспроизведения, если мы не запросили его перед
                if (!audioFocusRequested) {
                    // Set before the request so a later play does not request again; cleared below
                    // if the system refuses.
                    audioFocusRequested = true;

                    int audioFocusResult;

                    // API 26 and up use the AudioFocusRequest built in onCreate; older levels
                    // request focus on STREAM_MUSIC with the same listener.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                    } else {
                        audioFocusResult = audioManager.requestAudioFocus(
                                audioFocusChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }

                    // If focus is refused, the method returns before PLAYING is published and
                    // before the notification is shown, and the next play asks again.
                    if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        audioFocusRequested = false;
                        return;
                    }
                }

                mediaSession.setActive(true); // Включить обратные вызовы от MediaButtons и TransportControls

                Log.d("vvvvv","vvvvvvplay");

                // Registered only on the path that turns playWhenReady on; onPause and onStop
                // unregister under the matching playWhenReady check.
                registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

                // Начать воспроизведение!
                exoPlayer.prepare(mediaSource);
                exoPlayer.setPlayWhenReady(true);
            }

            // A live stream has no known position, so PLAYBACK_POSITION_UNKNOWN is published with
            // speed 1.
            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            currentState = PlaybackStateCompat.STATE_PLAYING;

            // PLAYING makes refreshNotificationAndForegroundStatus call startForeground with a
            // freshly built notification.
            refreshNotificationAndForegroundStatus(currentState);
        }

        // Builds a new source and cache factory only when the URL differs from the last one.
        // Example: two plays of the same station prepare the source once here, while switching
        // stations replaces currentUri, mediaSource and, on its first read, the SimpleCache.
        private void prepareToPlay(Uri uri) {
            Log.d("vvvvvv", "start_byfer");
            if (!uri.equals(currentUri)) {
                currentUri = uri;
                //источник мультимедиа
                mediaSource = new ProgressiveMediaSource.Factory(new CacheDataSourceFactory(MyAppContext.getAppContext(), 100 * 1024 * 1024, 5 * 1024 * 1024),
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(currentUri));
                exoPlayer.prepare(mediaSource);
            }
        }

        @Override
        public void onPause() {
            // Приостановить воспроизведение
            if (exoPlayer.getPlayWhenReady()) {
                // The player stays prepared, so the next onPlay resumes without rebuilding the
                // source.
                exoPlayer.setPlayWhenReady(false);
                unregisterReceiver(becomingNoisyReceiver);
            }

            Log.d("vvvvv","vvvvvvpause");

            // Установить стояние
            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            currentState = PlaybackStateCompat.STATE_PAUSED;

            // Set before the refresh so getNotification shows the Play button and hides Pause.
            PlayerConstants.SONG_PAUSED = true;
            // Stops metadata polling. Polling restarts on the next STATE_READY. The polling task
            // may clear the field meanwhile, so it is read once.
            Timer polling = timer;
            if(polling != null){
                polling.cancel();
                polling.purge();
            }

            // PAUSED posts the notification and leaves foreground state while keeping it on
            // screen.
            refreshNotificationAndForegroundStatus(currentState);
        }

        @Override
        public void onStop() {
            PlayerConstants.SONG_PAUSED = true;
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                unregisterReceiver(becomingNoisyReceiver);
            }
            Log.d("vvvvv","vvvvvvstop");

            // Focus is abandoned only if it was held, and clearing the flag makes the next onPlay
            // request it again.
            if (audioFocusRequested) {
                audioFocusRequested = false;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                }
            }

            // The preference is reloaded so the MainActivity stop hook follows the current
            // setting.
            loadAnime();
            PlayerConstants.SONG_PAUSED = true;
            if (Anime_On_Off) {
                MainActivity.Media_stop();
            }
            Timer polling = timer;
            if (polling != null) {
                polling.cancel();
                polling.purge();
            }
            // Деактивировать медиа-сеанс
            mediaSession.setActive(false);

            // Статус обновления
            mediaSession.setPlaybackState(
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            currentState = PlaybackStateCompat.STATE_STOPPED;
            // STOPPED falls to the default branch, which calls stopForeground(true) and removes
            // the notification.
            refreshNotificationAndForegroundStatus(currentState);

            stopSelf();
        }
    };
    private MediaSessionCompat mediaSessionCompat;
    /**
     * Last notification built by getNotification; its views are modified in place after building.
     */
    private Notification notification;
    private String streamTitle;
    /**
     * Both set in onCreate from UtilFunctions; the big-notification flag decides whether
     * bigContentView is attached and updated.
     */
    private static boolean currentVersionSupportBigNotification = false;
    private String artist;
    private static boolean currentVersionSupportLockScreenControls = false;
    /**
     * Reused for every metadata update; each call overwrites the same keys before building.
     */
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * Actions advertised to controllers; each setState in the callback goes through this one
     * builder, so the action set never changes.
     */
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(
                    PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_STOP);
    /**
     * True while focus is held; cleared when a request is refused and in onStop.
     */
    private boolean audioFocusRequested = false;
    /**
     * Same channel ID is given to the channel created in onCreate and to notifications built on
     * API 26 and up.
     */
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default_channel_ukie";
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A transient loss pauses, one that allows ducking lowers the volume, permanent
                    // loss stops, and gain restores the volume and resumes only after a pause
                    // caused by a transient loss.
                    switch (focusChange) {
                        // Trace: a transient loss while playing calls onPause, setting SONG_PAUSED
                        // true and wantsMusic false; on gain the first branch calls onPlay, which
                        // sets wantsMusic back to true. After a pause the user chose, wantsMusic
                        // stays true and gain only restores the volume.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Возобновление воспроизведения
                            exoPlayer.setVolume(voliym);
                            if (PlayerConstants.SONG_PAUSED) {
                                if(!wantsMusic){
                                    mediaSessionCallback.onPlay();
                                    wantsMusic = true;
                            }
                            } else if (!wantsMusic) {
                                mediaSessionCallback.onPlay();
                            }
                            Log.d("vvvvv","vvvvvv3");
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Потеря аудиофокуса, но можно воспроизводить воспроизводить на пониженном уровне звука
                            Log.d("vvvvv","vvvvvv2");
                            // Playback goes on at a lower volume until focus comes back.
                            exoPlayer.setVolume(0.2f);

                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Аудиофокус был прерван временно
                            Log.d("vvvvv","vvvvvv1");
                            // If playback was already paused, wantsMusic keeps its value, so a
                            // later gain does not resume a pause the user chose.
                            if (PlayerConstants.SONG_PAUSED) break;
                            mediaSessionCallback.onPause();
                            wantsMusic = false;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Фокус звука был потерян
                            mediaSessionCallback.onStop();
                            Log.d("vvvvv","vvvvvv");
                            break;
                    }
                }
            };
    private final BroadcastReceiver becomingNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // При отключении навушников остановить воспроизведение
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        // An unplug ends playback fully rather than pausing, which also removes
                        // the notification and stops the service.
                        mediaSessionCallback.onStop();
                    }
                }
            };

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        inf = getResources().getString(R.string.INTERNET_CHECKER_TITLE2);

        currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification();
        currentVersionSupportLockScreenControls = UtilFunctions.currentVersionSupportLockScreenControls();
        // Чтобы установить наш канал уведомлений для Android Oreo или выше
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the playback notification quiet and low in the shade.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, "Ukie", NotificationManager.IMPORTANCE_MIN);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            AudioAttributes attribs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();

            // setWillPauseWhenDucked(true) makes the system deliver
            // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK to the listener instead of ducking automatically,
            // and the listener lowers the volume itself; with delayed gain refused, a request is
            // granted or failed at once.
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(attribs)
                    .build();

        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);



// Создайте MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, "jaldarex.ukie.PlayerService");
            // These flags let the session receive hardware media buttons and controller commands.
            mediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Установить обратные вызовы сеанса
            mediaSession.setCallback(mediaSessionCallback);
        // Укажите активности, открываемые при взаимодействии
        // пользователя с медиа-сеансом.
        Context appContext = getApplicationContext();
        Intent mediaButtonReceiverIntent = new Intent(appContext, MainActivity.class);
        // Tapping the session's UI, for example on the lock screen, opens MainActivity.
        mediaSession.setSessionActivity(PendingIntent.getActivity(appContext, 0, mediaButtonReceiverIntent, 0));

        // Намерения MEDIA_BUTTON направляются в MediaButtonReceiver
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, appContext, MediaButtonReceiver.class);
        // Media button broadcasts go to the support library's MediaButtonReceiver, which passes
        // them to this service, where onStartCommand hands them to the session.
        mediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(appContext, 0, mediaButtonIntent, 0));


        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        // SimpleExoPlayer
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();
        // Добавляем листенер к определению событий
        exoPlayer.addListener(exoPlayerListener);

        // Loads the animation preference so the first player callbacks see it.
        loadAnime();


    }
//Здесь мы используем MediaButtonReceiver
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Turns an ACTION_MEDIA_BUTTON key event into the matching session callback; other intents
        // pass through unchanged.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        try{
            // A null intent or one without an action reaches handleIntent with a null action, and
            // the resulting exception is caught and printed, as is any other failure while
            // handling a command.
            handleIntent(intent, intent != null ? intent.getAction() : null);
        }catch (Exception e){
            e.printStackTrace();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the artist and title that the polling task last stored in PlayerConstants into the
     * session; the artwork is always the launcher icon and the duration a fixed 10. Called from
     * onPlay before preparing and after each title change.
     */
    private void updateMetadataFromTrack() {
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, PlayerConstants.Treck_meta);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,PlayerConstants.Artist_meta);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10);

        // Установить метаданные для текущего воспроизведения
        mediaSession.setMetadata(metadataBuilder.build());

    }




    @Override
    @Nullable
    public IBinder onBind(Intent intent) {

        // A new binder is returned on each bind; all of them read the same static session.
        return new PlayerServiceBinder();
  }


    /**
     * Rereads the preference on every call, so a changed setting takes effect the next time any
     * caller reloads it.
     */
    void loadAnime() {
    // получаем Ссылки на файлы префиренса по ключу
        sPref = getSharedPreferences("anime", MODE_PRIVATE);
    // загружаем параметры апп из файла префиренса с настройками ключ - значение
        Anime_On_Off = sPref.getBoolean(SAVED_On_Off, true);
}

    /**
     * Polls the stream headers every 5000 ms, starting at once, on the Timer's own thread, which
     * keeps network work off the main thread. UI changes are posted to the main looper. Each call
     * cancels the previous polling timer and replaces the static timer reference.
     */
    public void getMeta() {

        // Set on each call and only logged here.
        meta = true;
        Log.w("metadata", "dssgdsgdgsddgsgdsgsdgsgdsgsgsgds"+meta);
        // The earlier timer is cancelled first, so repeated STATE_READY events never leave two
        // polling timers running.
        Timer previous = timer;
        if (previous != null) {
            previous.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The paused flag is checked on every tick; once set, the task cancels the shared
                // timer and clears the field, ending the polling until getMeta runs again.
                if (PlayerConstants.SONG_PAUSED) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;

                    }
                } else {
                    try {
                        // The station URL is read on every tick, so a station switch is picked up
                        // at the next poll.
                        URL url = new URL(PlayerConstants.radio_stancion);
                        ParsingHeaderData parse = new ParsingHeaderData();
                        ParsingHeaderData.TrackData data = parse.getTrackDetails(url);
                        // The combined "artist-title" text is kept in streamTitle and is only
                        // logged after conversion.
                        streamTitle = data.artist + "-" + data.title;
                        final String artistName = data.artist;
                        String trackName = data.title;

                        Log.e("Song Artist Name ", artistName);
                        Log.e("Song Artist Title", trackName);
                        // Base64 encoding and decoding return the same bytes, so the net effect
                        // reinterprets the Latin bytes as UTF-8. Example: header text read as the
                        // two characters U+00D0 U+0094 becomes bytes D0 94, which decode as the
                        // Cyrillic letter Д.
                        byte[] bytes = streamTitle.getBytes("latin2");
                        String string = Base64.encodeBytes(bytes);
                        byte[] byteVal = Base64.decode(string);
                        String decodedTitle = new String(byteVal, "utf-8");
                        Log.d("meto_data", decodedTitle);

                        byte[] bytes1 = artistName.getBytes("latin1");
                        String string2 = Base64.encodeBytes(bytes1);
                        byte[] byteVal3 = Base64.decode(string2);
                        String decodedArtist = new String(byteVal3, "utf-8");
                        // Spaces become %20 and backticks %60, escaping the artist for use in a
                        // URL; the track gets the same treatment below.
                        Pattern pattern = Pattern.compile(" ");
                        Matcher matcher = pattern.matcher(decodedArtist);
                        String srt = matcher.replaceAll("%20");

                        Pattern pattern1 = Pattern.compile("`");
                        Matcher matcher1 = pattern1.matcher(srt);
                        String srt1 = matcher1.replaceAll("%60");

                        byte[] bytes3 = trackName.getBytes("latin1");
                        String string3 = Base64.encodeBytes(bytes3);
                        byte[] byteVal1 = Base64.decode(string3);
                        String decodedTrack = new String(byteVal1, "utf-8");
                        Pattern pattern2 = Pattern.compile(" ");
                        Matcher matcher2 = pattern2.matcher(decodedTrack);
                        String srt2 = matcher2.replaceAll("%20");

                        Pattern pattern3 = Pattern.compile("`");
                        Matcher matcher3 = pattern3.matcher(srt2);
                        String srt3 = matcher3.replaceAll("%60");
                        Log.w("metadata", "sss" + streamTitle);

                        // MainActivity's static updates and the notification are changed on the
                        // main thread, so the rest of the poll is posted to the main looper.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            public void run() {
                                // The artist and track are uppercased before the comparison at the
                                // last branch, so an unchanged title does not refresh the UI on
                                // every poll. The earlier checks compare the text before uppercasing.
                                artist = decodedArtist.toUpperCase();
                                String track = decodedTrack.toUpperCase();
                                // An empty artist clears both fields and tells MainActivity to
                                // redraw.
                                if (decodedArtist.equals("")) {
                                    PlayerConstants.Artist_meta = "";
                                    PlayerConstants.Treck_meta = "";
                                    MainActivity.Meta_player();
                                } else if (decodedArtist.equals("Джингл")) {
                                    PlayerConstants.Artist_meta = "Там, де ми є";
                                    PlayerConstants.Treck_meta = "UKIE радіо";
                                    MainActivity.Meta_player();
                                } else if (decodedArtist.equals("ТОРТ")) {
                                    PlayerConstants.Artist_meta = "Там, де ми є";
                                    PlayerConstants.Treck_meta = "UKIE радіо";
                                    MainActivity.Meta_player();
                                } else if (PlayerConstants.Artist_meta.equals(artist) && PlayerConstants.Treck_meta.equals(track)) {
                                    Log.w("metadata", "dss1");
                                } else {
                                    PlayerConstants.Artist_meta = artist;
                                    PlayerConstants.Treck_meta = track;
                                    MainActivity.Meta_player();
                                    // Creates a one-shot timer that cancels itself after 1000 ms
                                    // and has no other effect.
                                    Timer timer1 = new Timer();
                                    timer1.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer1.cancel();
                                        }

                                    }, 1000);
                                    // Pushes the new title to the session, then refreshes the
                                    // notification only while playing, so a paused notification
                                    // keeps its old text.
                                    updateMetadataFromTrack();
                                    if (exoPlayer.getPlayWhenReady()) {
                                        NotificationManagerCompat.from(PlayerService.this).notify(NOTIFICATION_ID,getNotification());
                                    }
                                 }
                            }
                        });

                    } catch (Exception e) {
                        // A failed poll is printed and skipped; the timer keeps its 5000 ms
                        // schedule and tries again on the next tick.
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 5000);

    }
    /**
     * One ID is shared by startForeground, every notify call and MainActivity's cancel calls, so
     * they all act on the same notification.
     */
    static int NOTIFICATION_ID = 98765;
    /**
     * Created in onCreate only on API 26 and up, where getNotification is the only other code that
     * uses it.
     */
    private NotificationManager notificationManager;
    /**
     * Rebuilt on each getNotification call on API 26 and up for the notification's content intent.
     */
    private Intent intent;
    private PendingIntent pendingIntent;

    /**
     * PLAYING makes the service foreground; PAUSED posts the notification and calls
     * stopForeground(false), leaving it visible while the service is no longer foreground; any
     * other state removes it with stopForeground(true).
     */
    private void refreshNotificationAndForegroundStatus(int playbackState) {
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING: {
                startForeground(NOTIFICATION_ID, getNotification());
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    notificationManager.notify(NOTIFICATION_ID, getNotification());
                     stopForeground(false);
                break;
            }

            default: {
                stopForeground(true);
                break;
            }
        }
    }


    @SuppressLint("NewApi")
    private void handleIntent(Intent intent, String action) {

        if (action.equals(PlayerService.MUSIC_PLAY) && exoPlayer != null) {
            // Play from the notification also refreshes MainActivity's metadata display when the
            // preference allows it.
            mediaSessionCallback.onPlay();
            if(Anime_On_Off){
                MainActivity.Meta_player();
            }
        } else if (action.equals(PlayerService.MUSIC_PAUSE) && exoPlayer != null) {
            mediaSessionCallback.onPause();
            if(Anime_On_Off){
                MainActivity.Media_stop();
            }
        } else if (action.equals(PlayerService.MUSIC_CHANGE) && exoPlayer != null) {
                // A missing extras bundle makes this throw, and onStartCommand catches it.
                int position = intent.getExtras().getInt(PlayerService.MUSIC_CHANGE);
            MediaControllerCompat mediaController = mediaSession.getController();

            MediaControllerCompat.TransportControls transportControls =
                    mediaController.getTransportControls();
            transportControls.seekTo(position);
        } else if (action.equals(PlayerService.MUSIC_NEXT)) {
            MediaControllerCompat mediaController = mediaSession.getController();
            MediaControllerCompat.TransportControls transportControls =
                    mediaController.getTransportControls();
            transportControls.skipToNext();
        } else if (action.equals(PlayerService.MUSIC_PREV)) {
            MediaControllerCompat mediaController = mediaSession.getController();
            MediaControllerCompat.TransportControls transportControls =
                    mediaController.getTransportControls();
            transportControls.skipToPrevious();

        } else if (action.equals(PlayerService.MUSIC_CREATE)) {

        } else if (action.equals(PlayerService.NOTIFY_DELETE)) {

            mediaSessionCallback.onStop();
            stopSelf();
        } else {
            Log.e("hgnbvG", "No command sent, bundle empty.");
        }
    }


    @SuppressLint("NewApi")
    private Notification getNotification() {
        Log.d("notifu","NOTIFu");
        final RemoteViews views = new RemoteViews(MyAppContext.getAppContext().getPackageName(),
                R.layout.custom_notification);

        final RemoteViews bigNotificationView = new RemoteViews(MyAppContext.getAppContext()
                .getPackageName(), R.layout.big_notification);


        //Клик по уведомлению
        Intent clickIntent=new Intent(MyAppContext.getAppContext(), MainActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Used only below API 26; it reopens MainActivity with CLEAR_TOP and is immutable.
        PendingIntent clickPendingIntent=PendingIntent.getActivities(MyAppContext.getAppContext(),0, new Intent[]{clickIntent},PendingIntent.FLAG_IMMUTABLE);

      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          intent = new Intent(this, MainActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

          // The builder's title and text are placeholders that the custom content views set below
          // replace when shown.
          notification = new Notification.Builder(MyAppContext.getAppContext()).setContentTitle("Track title")
                  .setContentText("Artist - Album")
                  .setSmallIcon(R.mipmap.ic_launcher)
                  .setChannelId(NOTIFICATION_DEFAULT_CHANNEL_ID)
                  .setContentIntent(pendingIntent).build();

       // Posts the plain built notification at once; the startForeground call at the end replaces
       // it under the same ID with the custom views.
       notificationManager.notify(NOTIFICATION_ID, notification);
          Log.d("aaaaaaaaaa","12321");
         notification.contentView = views;
          if (currentVersionSupportBigNotification) {
              notification.bigContentView = bigNotificationView;
          }
          setListeners(views,MyAppContext.getAppContext());
          setListeners(bigNotificationView,MyAppContext.getAppContext());
      } else {
          notification = new Notification.Builder(MyAppContext.getAppContext())
                  .setSmallIcon(R.mipmap.ic_launcher)
                  .setContentTitle("Track title")
                  .setContentText("Artist - Album")
                  .setContentIntent(clickPendingIntent)
                  .build();

          setListeners(views,MyAppContext.getAppContext());
          setListeners(bigNotificationView,MyAppContext.getAppContext());
          notification.contentView = views;
          if (currentVersionSupportBigNotification) {
              notification.bigContentView = bigNotificationView;
          }
       }

            // Applied for every API level, so the same listeners and views are in place whichever
            // branch built the notification.
            setListeners(views,MyAppContext.getAppContext());
            setListeners(bigNotificationView,MyAppContext.getAppContext());
            notification.contentView = views;
            if (currentVersionSupportBigNotification) {
                notification.bigContentView = bigNotificationView;
            }

        // Only one of Play and Pause is visible at a time, chosen by the paused flag.
        if (PlayerConstants.SONG_PAUSED) {
            notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);

            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            }
        } else {
            notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);

            if (currentVersionSupportBigNotification) {
                notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
                notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
            }
        }

        //подглаживаем UI
        notification.contentView.setTextViewText(R.id.textSongName, PlayerConstants.Treck_meta);
        notification.contentView.setTextViewText(R.id.textAlbumName, PlayerConstants.Artist_meta);

        if (currentVersionSupportBigNotification) {
            notification.bigContentView.setTextViewText(R.id.textSongName, PlayerConstants.Treck_meta);
            notification.bigContentView.setTextViewText(R.id.textAlbumName, PlayerConstants.Artist_meta);
            // The station name is shown only in the expanded layout.
            notification.bigContentView.setTextViewText(R.id.textView3, PlayerConstants.nameRadio);
        }
            notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
            // Because this runs on every build, refreshNotificationAndForegroundStatus's PAUSED
            // branch calls stopForeground(false) after building, and getMeta's notify while
            // playing keeps the service in the foreground.
            startForeground(NOTIFICATION_ID, notification);

        return notification;
    }
    /**
     * Each button gets a service PendingIntent with request code 1; the intents differ by action,
     * so the system keeps them as separate PendingIntents. Clicks come back through onStartCommand
     * and handleIntent.
     */
    private static void setListeners(RemoteViews view, Context context) {

        Intent delete = new Intent(context, PlayerService.class);
        delete.setAction(PlayerService.NOTIFY_DELETE);
        PendingIntent pending_delete = PendingIntent.getService(context, 1, delete, 0);
        view.setOnClickPendingIntent(R.id.btnDelete, pending_delete);

        Intent pause = new Intent(context, PlayerService.class);
        pause.setAction(PlayerService.MUSIC_PAUSE);
        PendingIntent pending_pause = PendingIntent.getService(context, 1, pause, 0);
        view.setOnClickPendingIntent(R.id.btnPause, pending_pause);

        Intent play = new Intent(context, PlayerService.class);
        play.setAction(PlayerService.MUSIC_PLAY);
        PendingIntent pending_play = PendingIntent.getService(context, 1, play, 0);
        view.setOnClickPendingIntent(R.id.btnPlay, pending_play);
    }

    /**
     * Static shutdown that releases the session and player, cancels polling, marks the stream
     * paused and, with the preference on, tells MainActivity to stop.
     */
    public static void off_strim() {
        mediaSession.release();
        exoPlayer.stop();
        exoPlayer.release();
        if(timer != null) {
            timer.cancel();
            timer=null;
        }
        Log.d("gfgdfgdg","34532");
        PlayerConstants.SONG_PAUSED=true;
        if(Anime_On_Off){
            MainActivity.Media_stop();
        }
    }


    @Override
    public void onDestroy() {
        mediaSession.release();
        exoPlayer.release();
        // The cache folder stays locked until this cache is released; a new service opens it again.
        if (simpleCache != null) {
            simpleCache.release();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Log.d("gfgdfgdg", "34532");
        // The preference is reloaded here, but nothing later in this method reads it.
        loadAnime();
        PlayerConstants.SONG_PAUSED = true;
        stopSelf();
        stopForeground(true);
        super.onDestroy();
    }

}
