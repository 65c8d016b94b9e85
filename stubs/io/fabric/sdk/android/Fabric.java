// Stand-in for the Fabric SDK (not served by any registry): starts the app's kits; these stand-in kits need no start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
