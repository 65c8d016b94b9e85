// Stand-in for the Twitter Kit SDK (not served by any registry): the sign-in client; a plain stand-in, the app only creates it.
package com.twitter.sdk.android.core.identity;

public class TwitterAuthClient {
}
