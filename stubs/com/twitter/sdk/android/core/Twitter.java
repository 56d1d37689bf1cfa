/*
 * Stand-in for Twitter's sign-in SDK, which no registry here serves and whose servers can't be
 * reached: initialize only keeps the application context.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static Context context;

    public static void initialize(Context context) {
        Twitter.context = context.getApplicationContext();
    }
}
