// Stand-in for the outside library's lib.ui.setup.ActivityInitializer (per-screen set-up called before setContentView).
package lib.ui.setup;

import android.app.Activity;

public class ActivityInitializer {

    /** The screens need no set-up from the library, so this stand-in leaves the activity as it is. */
    public static void init(Activity activity) {
    }
}
