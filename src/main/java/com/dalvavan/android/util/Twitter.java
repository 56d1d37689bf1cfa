/*
 * Initialises the Twitter SDK; the class name matches the SDK's, hence the qualified call.
 */
package com.dalvavan.android.util;

import android.content.Context;

public class Twitter {

    public static void initTwitter(Context context) {
        com.twitter.sdk.android.core.Twitter.initialize(context);
    }
}
