/*
 * Checks MainActivity's screens against the stub station's posts: the news list and full-news
 * panel with sharing, fetch errors and offline behaviour, tab colours, the website and Facebook
 * buttons, and quitting with Back. givePosts adds four posts before each test. It runs after
 * AppHost has started the station, because JUnit runs a superclass's @Before methods first. Most
 * tests pick a city and wait for playback before touching the screen; newsErrors and the end of
 * backAndQuit build MainActivity directly instead.
 */
package jaldarex.ukie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Robolectric supplies Android classes and their shadows off device.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppHost {

    @Before
    public void givePosts() throws Exception {
        // Real PNG bytes from the app's resources, read through a path relative to the module
        // directory, so the tests must run from there.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/background_ny.png"));
        // A tag plus a named entity in the title checks that the list strips markup and decodes
        // entities.
        station.addPost("<b>First</b> &amp; news", "<p>Full <i>text</i></p>", "https://station-one.example/img/1.png", image);
        // Numeric entities around Cyrillic text; the row must show them as guillemets.
        station.addPost("Концерт у &#171;Києві&#187;", "<p>More</p>", "https://station-one.example/img/2.png", image);
        // Nulls here leave out the image, and in the next post the content as well.
        station.addPost("No image", "<p>Text</p>", null, null);
        station.addPost("No content", null, null, null);
    }

    private static int drawableRes(View image) {
        // Id of the resource the drawable was created from; a value other than the placeholder's
        // shows that a loaded image replaced it.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static Intent chosen(MainActivity main) {
        // Sharing goes through a chooser; the actual share intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The posts list as plain text with Picasso's images (a post without one keeps the placeholder, one without content is left out); a row opens the full news, Back closes it, share sends it. */
    @Test
    public void newsListAndFullNews() throws Exception {
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        // textView2 is the news tab.
        main.findViewById(R.id.textView2).performClick();
        RecyclerView list = main.findViewById(R.id.recucler);
        // Three rows for four posts; the wait covers both the fetch and the layout of every row.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3));
        View row = list.getChildAt(0);
        assertEquals("First & news", text(row, R.id.textView5));
        assertEquals("Концерт у «Києві»", text(list.getChildAt(1), R.id.textView5));
        // Right after layout the image is still the placeholder; the next wait sees it replaced.
        assertEquals(R.drawable.placeholder, drawableRes(row.findViewById(R.id.imageView4)));
        assertTrue(waitFor(() -> drawableRes(row.findViewById(R.id.imageView4)) != R.drawable.placeholder));
        // The station logged the image's path, so the image was fetched from it.
        assertTrue(station.requests.contains("/img/1.png"));
        assertEquals("No image", text(list.getChildAt(2), R.id.textView5));
        assertEquals(R.drawable.placeholder, drawableRes(list.getChildAt(2).findViewById(R.id.imageView4)));

        // Rel_list is the clickable part of a row; clicking it fills and shows the full-news
        // panel.
        row.findViewById(R.id.Rel_list).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.Rel_full_NEWS).getVisibility());
        assertEquals("First & news", text(main, R.id.Full_titl_text));
        // Compared trimmed, so only the paragraph's words are checked and not the whitespace
        // around them.
        assertEquals("Full text", text(main, R.id.textView6).trim());
        // The large image loads separately from the row's, so it gets its own wait: first any
        // drawable, then one that is not the placeholder.
        assertTrue(waitFor(() -> ((ImageView) main.findViewById(R.id.imageView8)).getDrawable() != null
                && drawableRes(main.findViewById(R.id.imageView8)) != R.drawable.placeholder));
        main.findViewById(R.id.button_share_news).performClick();
        // The share text is the title, a newline and a space, then whatever full text the app
        // stored in PlayerConstants.Text_full.
        assertEquals("First & news\n " + PlayerConstants.Text_full, chosen(main).getStringExtra(Intent.EXTRA_TEXT));
        // With the panel open, Back only closes the panel and the activity stays.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.Rel_full_NEWS).getVisibility());
        assertFalse(main.isFinishing());
    }

    /** A server error shows the error toast; offline, the offline text shows and nothing is fetched. */
    @Test
    public void newsErrors() throws Exception {
        // Set before the screen is built, so its first fetch already gets the 500.
        station.setPostsStatus(500);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // String.valueOf turns a missing toast into the text null, so the wait keeps polling
        // instead of throwing.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error")));
        // After the failed fetch the list still has no adapter.
        assertNull(((RecyclerView) main.findViewById(R.id.recucler)).getAdapter());

        // No active network, which is the case ConnectionDetector reports as not connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Counted before the offline screen exists, so any fetch it made would show up as growth.
        int requests = station.requests.size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.INTERNET_CHECKER_TITLE2), ShadowToast.getTextOfLatestToast());
        // A plain half-second wait that still runs the looper and delivers service intents.
        waitFor(() -> false, 500);
        assertEquals(requests, station.requests.size());
    }

    /** Each tab shows its panel, hides the others and takes the selected colours. */
    @Test
    public void tabsSwapPanelsAndColours() throws Exception {
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        // Selected and unselected tab text colours, read from the app's resources rather than
        // written out.
        int on = app.getColor(R.color.list);
        int off = app.getColor(R.color.tab_bar_color_off);
        main.findViewById(R.id.textView2).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.PLAYER_REL).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.NEWS_REL).getVisibility());
        assertEquals(on, ((TextView) main.findViewById(R.id.textView2)).getCurrentTextColor());
        assertEquals(off, ((TextView) main.findViewById(R.id.textView)).getCurrentTextColor());
        // With the news tab selected, imageView5 carries this filter; the two filters compare
        // equal by colour and mode.
        assertEquals(new PorterDuffColorFilter(0xFF464646, PorterDuff.Mode.SRC_ATOP), ((ImageView) main.findViewById(R.id.imageView5)).getColorFilter());

        main.findViewById(R.id.textView).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.PLAYER_REL).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.NEWS_REL).getVisibility());
        // Returning to the player tab also hides the full-news panel.
        assertEquals(View.GONE, main.findViewById(R.id.Rel_full_NEWS).getVisibility());
        assertEquals(on, ((TextView) main.findViewById(R.id.textView)).getCurrentTextColor());
        assertEquals(off, ((TextView) main.findViewById(R.id.textView2)).getCurrentTextColor());
        // Now the player tab's icon, imageView6, carries the filter.
        assertEquals(new PorterDuffColorFilter(0xFF464646, PorterDuff.Mode.SRC_ATOP), ((ImageView) main.findViewById(R.id.imageView6)).getColorFilter());
    }

    /** The city's website; its Facebook page on the web, or in the Facebook app when a new enough one is installed. */
    @Test
    public void websiteAndFacebook() throws Exception {
        MainActivity main = pickCity(R.id.button_chicago);
        assertTrue(playing());
        main.findViewById(R.id.button_web).performClick();
        assertEquals("https://chicago.station-one.example", shadowOf(main).getNextStartedActivity().getDataString());
        // Without the Facebook app installed, the page opens as a plain web URL.
        main.findViewById(R.id.button_fb).performClick();
        assertEquals("https://www.facebook.com/stationone-chicago/", shadowOf(main).getNextStartedActivity().getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        main.findViewById(R.id.button_fb).performClick();
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/stationone-chicago/",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Back while stopped quits at once; while playing it asks, to the background or off; a closed screen unbinds the service. */
    @Test
    public void backAndQuit() throws Exception {
        MainActivity main = pickCity(R.id.button_new);
        assertTrue(playing());
        // While playing, Back opens a dialog instead of leaving.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Fon_app), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button moves the task to the back; the screen stays and so does playback.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> shadowOf(main).isTaskMovedToBack()));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.Off_app), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button quits: the screen finishes, PlayerService gets a stopService and the
        // notification is removed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(main::isFinishing));
        // getNextStoppedService consumes this stop, so the later check sees only the second one.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());

        // A screen built directly after quitting; its play button is clicked once, and Back then
        // finishes it without any dialog being answered.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity stopped = screen.get();
        stopped.findViewById(R.id.play_button).performClick();
        stopped.onBackPressed();
        assertTrue(stopped.isFinishing());
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());
        screen.destroy();
        // This screen is the only one destroyed in the test, so exactly one service connection has
        // been unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
