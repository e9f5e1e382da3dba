package jaldarex.ukie;

import android.app.Application;
import android.content.Context;

/**
 * The application class the manifest names. Gives its context to code that has none of its own.
 */
public class MyAppContext extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
