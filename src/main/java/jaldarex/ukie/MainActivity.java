/*
 * Runs the app's screen, which has a radio player panel, a news list loaded from a WordPress REST
 * endpoint, and a full-news overlay. onCreate looks up the views, requests the news, and binds
 * PlayerService through the application context to build a MediaControllerCompat from its session
 * token. It then sets the stream, background and links for PlayerConstants.Number_Sity and starts
 * play through the controller after a one-second delay. Static views and static methods such as
 * Media_play, Media_stop, Meta_player and Open_Full_NEWS can be called without an instance.
 * PlayerConstants carries the shared state: stream URL, pause flag, current metadata and the news
 * entry to show.
 */
package jaldarex.ukie;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    ConnectionDetector cd;
    Boolean isInternetPresent = false;
    /**
     * Static so the Timer tasks and static code can reach it. It is null until the service
     * connects, and again after a disconnect or a failed token, so every transport call below
     * checks for null first.
     */
    static MediaControllerCompat mediaController;
    PlayerService.PlayerServiceBinder playerServiceBinder;
    ServiceConnection serviceConnection;

    SharedPreferences sPref;
    /**
     * Key under which saveAnime stores PlayerConstants.Main_On_Off in the "anime" preferences
     * file.
     */
    final String SAVED_On_Off = "animation_off_on";
    private String I_LISTEN;
    private String LISTEN_VIA;
    /**
     * The static views let the static methods change the screen; they hold the views found by the
     * latest onCreate.
     */
    private static ImageView Img_Leading;

    private static TextView Artist_text;
    private static TextView Trek_text;
    private static TextView FULL_TEXT;
    private static TextView FULL_Title_TEXT;
    private TextView TEXT_Sity;
    private static ImageView Image_FULL;
    private static RelativeLayout FULL_news_REL;
    private RelativeLayout PLAYER_REL;
    private RelativeLayout NEWS_REL;
    /**
     * Decides whether the play button stops or starts. Media_play and Media_stop set it, and
     * onBackPressed reads it to choose between quitting and asking first.
     */
    private static boolean isPlaying;

    private static Animation animation;
    private static Animation animation1;
    private static Animation animation2;

    private ImageView TAB_IMG1;
    private ImageView TAB_IMG2;
    private TextView TAB_TEXT1;
    private TextView TAB_TEXT2;
    private static ImageView Shering;
    private ImageView Logotype;
    private int color;
    private int color1;
    private RelativeLayout FULL_FON;
    private static ImageView play;
    private RecyclerView recyclerView_News;
    private List<DevelopersList_News> developersList_news;
    private RecyclerView.Adapter adapter2;
    private String inf;
    private String shar;
    private String shar1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so the title bar is removed
        // first.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Text used for sharing and for the offline toast, read once here.
        I_LISTEN = getResources().getString(R.string.I_LISTEN);
        LISTEN_VIA = getResources().getString(R.string.LISTEN_VIA);
        inf = getResources().getString(R.string.INTERNET_CHECKER_TITLE2);

        // The alpha byte 00 makes this filter fully transparent, so the active tab icon keeps its
        // own colours; color1 is the same gray fully opaque and tints inactive tab icons.
        color = Color.parseColor("#00464646");
        color1 = Color.parseColor("#464646");
        Artist_text = (TextView) findViewById(R.id.artist);
        // Selecting the text view is what lets a marquee-ellipsized TextView scroll long text.
        Artist_text.setSelected(true);
        Trek_text = (TextView) findViewById(R.id.treck);
        Trek_text.setSelected(true);
        // The flag is stored through saveAnime. onBackPressed, the quit dialog and onDestroy set
        // it false again.
        PlayerConstants.Main_On_Off = true;
        saveAnime();

        TAB_IMG1 = (ImageView) findViewById(R.id.imageView5);
        TAB_IMG2 = (ImageView) findViewById(R.id.imageView6);
        color1 = Color.parseColor("#464646");
        TAB_IMG2.setColorFilter(color1);

        FULL_FON = (RelativeLayout) findViewById(R.id.Rel_FULL_FON);

        Logotype = (ImageView) findViewById(R.id.imageView);
        TAB_TEXT1 = (TextView) findViewById(R.id.textView);
        TAB_TEXT2 = (TextView) findViewById(R.id.textView2);
        // The screen opens on the player tab: the news tab is drawn as off, and both news panels
        // start hidden.
        TAB_TEXT2.setTextColor(getResources().getColor(R.color.tab_bar_color_off));

        PLAYER_REL = (RelativeLayout) findViewById(R.id.PLAYER_REL);

        NEWS_REL = (RelativeLayout) findViewById(R.id.NEWS_REL);
        NEWS_REL.setVisibility(View.GONE);

        FULL_news_REL = (RelativeLayout) findViewById(R.id.Rel_full_NEWS);
        FULL_news_REL.setVisibility(View.GONE);


        Image_FULL = (ImageView)findViewById(R.id.imageView8);
        FULL_Title_TEXT = (TextView) findViewById(R.id.Full_titl_text);
        FULL_Title_TEXT.setSelected(true);

        FULL_TEXT = (TextView) findViewById(R.id.textView6);
        TEXT_Sity = (TextView) findViewById(R.id.textView11);

        Shering = (ImageView) findViewById(R.id.button_share);
        // A dim share button means there is no metadata to share. share_text only acts at full
        // alpha, which Meta_player sets.
        Shering.setAlpha(0.3f);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView_News = (RecyclerView) findViewById(R.id.recucler);
        recyclerView_News.setLayoutManager(layoutManager);
        // The list starts empty. The response callback in News_UrlData appends to it and only then
        // sets the adapter.
        developersList_news = new ArrayList<>();
        News_UrlData();

        //_______________________________________________________ РАБОТА С СЕРВИСОМ

        MyAppContext.getAppContext().bindService(
                new Intent(this, PlayerService.class),
                serviceConnection = new ServiceConnection() {
                    // The binding goes through the application context, and BIND_AUTO_CREATE
                    // starts the service if it is not running. onDestroy unbinds it.
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        Log.d("ffffffff", "1");
                        // The cast relies on PlayerService returning a PlayerServiceBinder from
                        // onBind.
                        playerServiceBinder = (PlayerService.PlayerServiceBinder) iBinder;
                        //Если сервис создан, то создаём MediaController
                        try {
                            Log.d("ffffffff", "2");
                            // The controller reaches the service's media session through this
                            // token, and every later transport call goes through it.
                            mediaController = new MediaControllerCompat(MyAppContext.getAppContext(),
                                    playerServiceBinder.getMediaSessionToken());
                            // The callback overrides no methods, so it reacts to no session
                            // events.
                            mediaController.registerCallback(new MediaControllerCompat.Callback() {});

                        } catch (RemoteException e) {
                            Log.d("ffffffff", "3");
                            // With a null controller, button presses below still change the UI but
                            // send nothing to the session.
                            mediaController = null;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        //Если сервис отключился, зануляем все объекты, которые связаны с ним
                        Log.d("ffffffff", "4");
                        playerServiceBinder = null;
                        mediaController = null;
                    }
                }, Context.BIND_AUTO_CREATE);

        Img_Leading = (ImageView) findViewById(R.id.image_leading);
        // animation is used by Media_play and Media_stop; animation2 is used by Start_play.
        animation = AnimationUtils.loadAnimation(MyAppContext.getAppContext(), R.anim.alpha_start);
        animation1 = AnimationUtils.loadAnimation(MyAppContext.getAppContext(), R.anim.alpha_stop);
        animation2 = AnimationUtils.loadAnimation(MyAppContext.getAppContext(), R.anim.rotate_loading);
        play = (ImageView) findViewById(R.id.play_button);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping sets SONG_PAUSED, sends stop and resets the UI through Media_stop.
                // Starting clears SONG_PAUSED, sends prepare then play, and shows the metadata
                // through Meta_player.
                if (isPlaying==true) {
                    PlayerConstants.SONG_PAUSED = true;
                    if (mediaController != null) {
                        mediaController.getTransportControls().stop();
                    }
                    Media_stop();
                    isPlaying=false;
                    Log.d("fdsssssss","1");
                } else {
                    PlayerConstants.SONG_PAUSED = false;
                    if (mediaController != null) {
                        // Every start in this class sends prepare before play.
                        mediaController.getTransportControls().prepare();
                        mediaController.getTransportControls().play();
                    }
                    Meta_player();
                    isPlaying=true;
                    Log.d("fdsssssss","2");
                }
            }
        });

        // When SONG_PAUSED is true, the chosen city's stream is always set and play restarts.
        // Otherwise play restarts only if the stored stream belongs to the other city. Example:
        // Number_Sity is 2 and radio_stancion still holds city 1's stream, so the else branch
        // stops the controller, switches the URL and schedules play. If radio_stancion already
        // held city 2's stream, nothing restarts and only Media_play and Meta_player refresh the
        // UI.
        if(PlayerConstants.SONG_PAUSED==true){
            if(PlayerConstants.Number_Sity==1){
                FULL_FON.setBackgroundResource(R.drawable.background_ny);
                PlayerConstants.fb_URL ="https://www.facebook.com/stationone/";
                PlayerConstants.Web_URL = "http://station-one.example";
                TEXT_Sity.setText("New York");
                PlayerConstants.radio_stancion = "http://203.0.113.10:8000/live";
                // Clearing the flag means a later onCreate takes this branch only after another
                // pause.
                PlayerConstants.SONG_PAUSED = false;
                // The Timer runs the task on its own thread after 1000 ms. The service binding
                // requested above may have delivered the controller by then; if it has not,
                // mediaController is still null and nothing plays.
                Timer task = new Timer();
                task.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mediaController != null) {
                            mediaController.getTransportControls().prepare();
                            mediaController.getTransportControls().play();
                        }

                    }
                }, 1000);
                // Metadata and isPlaying are updated at once, before the delayed play actually
                // starts.
                Meta_player();
                isPlaying=true;
            }

            // Same steps as the city 1 branch, with the second city's background, links and
            // stream.
            if(PlayerConstants.Number_Sity==2){
                FULL_FON.setBackgroundResource(R.drawable.background_chicago);
                PlayerConstants.Web_URL = "https://chicago.station-one.example";
                TEXT_Sity.setText("Chicago");
                PlayerConstants.fb_URL ="https://www.facebook.com/stationone-chicago/";
                PlayerConstants.radio_stancion = "http://c8.radioboss.fm:8169/stream";
                PlayerConstants.SONG_PAUSED = false;
                Timer task = new Timer();
                task.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mediaController != null) {
                            mediaController.getTransportControls().prepare();
                            mediaController.getTransportControls().play();
                        }

                    }
                }, 1000);
                Meta_player();
                isPlaying=true;
            }
        }else{
            if(PlayerConstants.Number_Sity==1){
                FULL_FON.setBackgroundResource(R.drawable.background_ny);
                PlayerConstants.fb_URL ="https://www.facebook.com/stationone/";
                TEXT_Sity.setText("New York");
                PlayerConstants.Web_URL = "http://station-one.example";

                // The stored stream is compared as an exact string. A URL that equals neither
                // city's stream leaves playback as it is.
                if(PlayerConstants.radio_stancion.equals("http://c8.radioboss.fm:8169/stream")){
                    if (mediaController != null) {
                        // The current stream is stopped before the URL is switched, and the
                        // delayed prepare and play then start playback again.
                        mediaController.getTransportControls().stop();
                    }
                    PlayerConstants.radio_stancion = "http://203.0.113.10:8000/live";
                    PlayerConstants.SONG_PAUSED = false;
                    Timer task = new Timer();
                    task.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mediaController != null) {
                                mediaController.getTransportControls().prepare();
                                mediaController.getTransportControls().play();
                            }

                        }
                    }, 1000);
                    Meta_player();
                    isPlaying=true;
                }
            }

            // Mirror of the city 1 check: playback restarts only when the stored stream is city
            // 1's.
            if(PlayerConstants.Number_Sity==2){
                FULL_FON.setBackgroundResource(R.drawable.background_chicago);
                TEXT_Sity.setText("Chicago");
                PlayerConstants.Web_URL = "https://chicago.station-one.example";
                PlayerConstants.fb_URL ="https://www.facebook.com/stationone-chicago/";

                if(PlayerConstants.radio_stancion.equals("http://203.0.113.10:8000/live")){
                    if (mediaController != null) {
                        mediaController.getTransportControls().stop();
                    }
                    PlayerConstants.radio_stancion = "http://c8.radioboss.fm:8169/stream";
                    PlayerConstants.SONG_PAUSED = false;
                    Timer task = new Timer();
                    task.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (mediaController != null) {
                                mediaController.getTransportControls().prepare();
                                mediaController.getTransportControls().play();
                            }

                        }
                    }, 1000);
                    Meta_player();
                    isPlaying=true;
                }
            }

            // In the non-paused case this runs for either city, even when no switch happened. It
            // shows the pause icon, sets isPlaying and redisplays the current metadata.
            Media_play();
            Meta_player();

        }

    }

    /**
     * Touches the static views, so it needs an onCreate to have run first.
     */
    public static void Media_play(){
        play.setImageResource(R.drawable.pausebutton);
        isPlaying=true;
        Img_Leading.startAnimation(animation);
    }

    /**
     * Restores the stopped look: the play icon, a dim share button, and the fixed station texts in
     * place of track metadata.
     */
    public static void Media_stop(){
        play.setImageResource(R.drawable.playbutton);
        isPlaying=false;
        Shering.setAlpha(0.3f);
        Img_Leading.startAnimation(animation);
        Trek_text.setText("Station One");
        Artist_text.setText("Там, де ми є");
    }

    /**
     * Starts the rotate_loading animation on the leading image.
     */
    public static void Start_play(){
        Img_Leading.startAnimation(animation2);
    }

    /**
     * An empty Artist_meta brings back the fixed texts and leaves the share button's alpha as it
     * is. Any other value shows the artist and track and raises the alpha to 1, which enables
     * share_text. Example: after Media_stop with Artist_meta "", the alpha stays 0.3 and sharing
     * stays off.
     */
    public static void Meta_player(){
        if(PlayerConstants.Artist_meta.equals("")){
            Trek_text.setText("Station One");
            Artist_text.setText("Там, де ми є");
        }else{
            Artist_text.setText(PlayerConstants.Artist_meta);
            Trek_text.setText(PlayerConstants.Treck_meta);
            Shering.setAlpha(1f);
        }
    }

    /**
     * finish() only schedules destruction, so startActivity still works from this instance
     * afterwards. onDestroy later unbinds the service and clears the notification.
     */
    public void Open_Kanal_sity (View v){
        Intent intent = new Intent(this, Start.class);

        finish();
        Log.d("ghv","hhhhh");
        startActivity(intent);
    }


    /**
     * apply() writes in the background. The stored value is whatever Main_On_Off holds at call
     * time, which is true when called from onCreate.
     */
    void saveAnime() {
        sPref = getSharedPreferences("anime", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(SAVED_On_Off, PlayerConstants.Main_On_Off);
        ed.apply();
    }

    /**
     * Fetches the news list only when ConnectionDetector reports a connection. Each entry needs
     * title.rendered and content.rendered; one without a featured image shows the placeholder.
     * An entry that lacks a field is skipped, and the others are still listed.
     */
    private void News_UrlData() {

        // The check runs once per onCreate. Without a connection the else branch shows a toast and
        // the list stays empty.
        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.ConnectingToInternet();
        if(isInternetPresent){
            // Volley delivers onResponse and onErrorResponse on the main thread, so the callbacks
            // can change the list and the RecyclerView directly.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "https://station-one.example/wp-json/wp/v2/posts?categories=8&fbclid=IwAR1CcibbYtkBHWFJOio-jtCfvH4wle3AtVfPJKao0MCjqmjgW2_VIa6jIbM",
                    new Response.Listener<String>() {
                        // These fields carry the values of the current array element through each
                        // loop step, and i is the loop counter.
                        public int i;
                        public String text_news;
                        public String text_full_news;
                        public String image_new;
                        public String mp3_url_chart;
                        public String img_chart;
                        public String rate_chart;
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A body that is not a JSON array is caught by the outer catch,
                                // and then no adapter is set.
                                JSONArray jsonArray = new JSONArray(response);
                                for (i=0;i<jsonArray.length(); i++) {
                                    try {
                                        JSONObject post = jsonArray.getJSONObject(i);

                                        JSONObject title = post.getJSONObject("title");
                                        text_news = title.getString("rendered");

                                        JSONObject content = post.getJSONObject("content");
                                        text_full_news  = content.getString("rendered");

                                        // optJSONObject returns null for a missing key or a value
                                        // that is not an object, and the entry then gets a null
                                        // image URL.
                                        JSONObject featuredImage = post.optJSONObject("better_featured_image");
                                        image_new  = featuredImage == null ? null : featuredImage.getString("source_url");

                                        DevelopersList_News devlst = new DevelopersList_News(text_news, text_full_news, image_new);
                                        developersList_news.add(devlst);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The adapter is set once, after the loop, so all entries appear
                                // together. An empty array gives an empty list.
                                adapter2 = new DevelopersAdapter_News(developersList_news, MyAppContext.getAppContext());
                                recyclerView_News.setAdapter(adapter2);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors show the error text in a short toast, and
                            // the list stays empty.
                            Toast.makeText(MainActivity.this,"Error"+error.toString(),Toast.LENGTH_SHORT).show();
                        }
                    });

            // Each call creates a new request queue for its single request.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(stringRequest);
        }else{
            Toast.makeText(MyAppContext.getAppContext(), inf, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows only the player panel and hides the overlay. The active tab gets the list text colour
     * and the transparent icon filter; the inactive tab gets the off colour and the opaque gray.
     */
    public void Open_PLAYER (View v1){
        FULL_news_REL.setVisibility(View.GONE);
        PLAYER_REL.setVisibility(View.VISIBLE);
        NEWS_REL.setVisibility(View.GONE);

        TAB_TEXT1.setTextColor(getResources().getColor(R.color.list));
        TAB_IMG1.setColorFilter(color);

        TAB_TEXT2.setTextColor(getResources().getColor(R.color.tab_bar_color_off));
        TAB_IMG2.setColorFilter(color1);
    }

    /**
     * Mirror of Open_PLAYER for the news panel.
     */
    public void Open_NEWS (View v1){
        FULL_news_REL.setVisibility(View.GONE);
        PLAYER_REL.setVisibility(View.GONE);
        NEWS_REL.setVisibility(View.VISIBLE);

        TAB_TEXT2.setTextColor(getResources().getColor(R.color.list));
        TAB_IMG2.setColorFilter(color);

        TAB_TEXT1.setTextColor(getResources().getColor(R.color.tab_bar_color_off));
        TAB_IMG1.setColorFilter(color1);
    }

    /**
     * Reads the title, text and image URL that the adapter stored in PlayerConstants just before
     * the call, so it shows the last tapped entry. The news panel is left visible, and Back or
     * either tab hides the overlay again.
     */
    public static void Open_Full_NEWS (){
        FULL_news_REL.setVisibility(View.VISIBLE);

        FULL_Title_TEXT.setText(PlayerConstants.Title_full);
        FULL_TEXT.setText(PlayerConstants.Text_full);
        Picasso.with(MyAppContext.getAppContext()).load(PlayerConstants.Image_url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fit()
                .centerCrop()
                .into(Image_FULL);
    }

    /**
     * Opens Web_URL, set per city in onCreate, in whichever app handles ACTION_VIEW for it.
     */
    public void open_web (View v1){
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(PlayerConstants.Web_URL)));
    }

    public void fb_open(View view) {
        getFacebookPageURL(MyAppContext.getAppContext());
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getFacebookPageURL(MainActivity.this)));
        startActivity(i);
    }

    /**
     * Checks the installed Facebook app package. If the package is missing, NameNotFoundException
     * is thrown; if it is disabled, enabled is false; either way the web URL is returned. An
     * enabled app at or above the version threshold gets a facewebmodal link wrapping the web URL.
     * An older one gets a page link built from the fixed page id.
     */
    public String getFacebookPageURL(Context context) {
        final String FACEBOOK_URL = PlayerConstants.fb_URL;
        String FACEBOOK_PAGE_ID = "stationone";
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                if (versionCode >= 3002850) { //newer versions of fb app
                    return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
                } else { //older versions of fb app
                    return "fb://page/" + FACEBOOK_PAGE_ID;
                }
            } else {
                return FACEBOOK_URL; //normal web url
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }

    /**
     * Shares only at full share-button alpha, which Meta_player sets for non-empty metadata, and
     * only when the artist is not a single space. Example: artist X and track Y give I_LISTEN, X,
     * Y, LISTEN_VIA and Web_URL joined by single spaces.
     */
    public void share_text (View v1){
        if((Shering.getAlpha()==1) && !PlayerConstants.Artist_meta.equals(" ")){
            shar = I_LISTEN + " " + PlayerConstants.Artist_meta + " "
                    + PlayerConstants.Treck_meta + " "
                    + LISTEN_VIA + " "
                    + PlayerConstants.Web_URL;
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, shar);
            share.setType("text/*");
            startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
        }
    }

    /**
     * Shares the last opened entry's plain title and text, separated by a newline and a space.
     */
    public void share_news (View v1){
        shar1 =  PlayerConstants.Title_full + "\n "
                + PlayerConstants.Text_full;
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shar1);
        share.setType("text/*");
        startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
    }


    @Override
    public void onBackPressed() {
        // Back first closes the full-news overlay. Otherwise a stopped player quits at once, while
        // a playing one asks first. finish() does not change isPlaying, so only one of the two
        // branches below runs.
        if(FULL_news_REL.getVisibility()==View.VISIBLE){
            FULL_news_REL.setVisibility(View.GONE);
        }else{
            if(isPlaying==false) {
                // The service is stopped and its notification is cancelled by
                // PlayerService.NOTIFICATION_ID; onDestroy cancels the notification again.
                PlayerConstants.Main_On_Off = false;
                stopService(new Intent(MyAppContext.getAppContext(), PlayerService.class));
                this.finish();
                NotificationManager notificationmanager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.cancel(PlayerService.NOTIFICATION_ID);
            }

            if(isPlaying==true) {
                openQuitDialog();
            }
        }
    }

    /**
     * Shown only while playing. The user chooses between playing on in the background and quitting
     * fully.
     */
    private void openQuitDialog() {
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);

        // Moves the task back without finishing, so the activity stays alive, the service stays
        // bound and playback continues.
        quitDialog.setNeutralButton(getResources().getString(R.string.Fon_app), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                    PlayerConstants.Main_On_Off=false;
                    moveTaskToBack(true);
            }
        });

        // Finishes the activity, stops the service and cancels its notification.
        quitDialog.setPositiveButton(getResources().getString(R.string.Off_app), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
                stopService(new Intent(MyAppContext.getAppContext(), PlayerService.class));
                PlayerConstants.Main_On_Off=false;
                NotificationManager notificationmanager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationmanager.cancel(PlayerService.NOTIFICATION_ID);
            }
        });
        quitDialog.show();
    }


    @Override
    public void onDestroy() {
        // Clears the flag and the notification and unbinds the service on every exit path,
        // including destruction by the system.
        PlayerConstants.Main_On_Off = false;
        NotificationManager notificationmanager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancel(PlayerService.NOTIFICATION_ID);
        // unbindService needs the same ServiceConnection that was passed to bindService, which is
        // why the connection is kept in a field. Unbinding does not call onServiceDisconnected.
        MyAppContext.getAppContext().unbindService(serviceConnection);
        super.onDestroy();
    }
}
