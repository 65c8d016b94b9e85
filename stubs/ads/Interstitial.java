// Stand-in for a full-screen (interstitial) ad service: ad services are not rebuilt, so it shows no ad and only logs the request.
package ads;

import android.app.Activity;
import android.util.Log;

public class Interstitial {

    public static void show(Activity activity) {
        Log.i("Interstitial", "Ad requested on " + activity.getClass().getSimpleName());
    }
}
