// Stand-in for the Digits SDK (a sign-in service, not served by any registry): checks a screen's extras.
package com.digits.sdk.android;

import android.os.Bundle;

class BundleManager {

    static boolean assertContains(Bundle bundle, String... keys) {
        if (bundle == null)
            return false;
        for (String key : keys) {
            if (!bundle.containsKey(key))
                return false;
        }
        return true;
    }
}
