/*
 * Builds Runnables that navigate later, for buttons or dialog OK handlers. One opens a URL in an
 * external browser or in the app's WebviewFragment; the other finishes an activity.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.fragment.WebviewFragment;

public class Intents {

    /**
     * Opens url in the app's web view, or in the browser when inBrowser is set. An empty url
     * falls back to fallbackUrl.
     */
    public static Runnable openUrlRunnable(final Context context, final String url, final String title,
                                           final String fallbackUrl, final boolean inBrowser) {
        return new Runnable() {
            @Override
            public void run() {
                // The choice is made when the Runnable runs. A url of only whitespace also counts
                // as empty here.
                final String address = Strings.isEmpty(url) ? fallbackUrl : url;
                if (inBrowser) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
                } else {
                    final Bundle args = new Bundle();
                    args.putString(WebviewFragment.URL_KEY, address);
                    // The address goes to the fragment as an argument, and the title is passed to
                    // BaseActivity alongside it.
                    BaseActivity.startWithFragment(context, WebviewFragment.class.getName(), args, title);
                }
            }
        };
    }

    public static Runnable getEndActivityRunnable(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
    }
}
