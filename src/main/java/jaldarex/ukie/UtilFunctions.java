package jaldarex.ukie;

import android.os.Build;

/**
 * What the running Android version supports.
 */
public class UtilFunctions {

    /** Big notification views came with API 16. */
    public static boolean currentVersionSupportBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** Lock-screen media controls came with API 14. */
    public static boolean currentVersionSupportLockScreenControls() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
