/*
 * Robolectric tests of the start screen, run against the `app` context from AppHost. One resolves
 * the manifest's launcher intent and checks that the activity it opens shows its city buttons, a
 * visible text with links and a hidden metadata panel; the other removes the active network and
 * checks that tapping a city shows only the offline toast.
 */
package jaldarex.ukie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {

    /** The manifest's launcher opens the start screen. */
    @Test
    public void launcherOpensStartScreen() throws Exception {
        // setPackage limits the query to this app, so get(0) takes its own launcher; an empty
        // result would throw IndexOutOfBoundsException.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The class is loaded from the resolved name, so the test follows the manifest; setup()
        // drives it to a resumed, visible state.
        Activity start = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        assertEquals("New York", ((Button) start.findViewById(R.id.button_new)).getText().toString());
        assertEquals("Chicago", ((Button) start.findViewById(R.id.button_chicago)).getText().toString());
        TextView links = start.findViewById(R.id.textView7);
        assertEquals(View.VISIBLE, links.getVisibility());
        // A non-empty getUrls() means the text carries link spans.
        assertTrue(links.getUrls().length > 0);
        assertEquals(View.GONE, start.findViewById(R.id.Rel_Meta_Start).getVisibility());
        assertSame(app, MyAppContext.getAppContext());
    }

    /** Offline, a city opens nothing and the offline text shows. */
    @Test
    public void offlineCityOpensNothing() {
        // A null active network makes connectivity checks report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.button_chicago).performClick();
        assertEquals(app.getString(R.string.INTERNET_CHECKER_TITLE2), ShadowToast.getTextOfLatestToast());
        // Null means the click started no activity.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
    }
}
