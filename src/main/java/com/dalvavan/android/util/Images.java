/*
 * Loads images stored on the CMS server through Picasso, resolving each path with Api.getUrl.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class Images {

    /** Without an ImageView the image is only fetched into the cache. */
    public static void loadCmsImage(Context context, ImageView imageView, String path) {
        loadCmsImage(context, imageView, path, null, false, false);
    }

    public static void loadCmsImage(Context context, ImageView imageView, String path, Callback callback,
                                    boolean noFade, boolean centerCrop) {
        final RequestCreator request = Picasso.with(context).load(Api.getUrl(context, path));
        // Without a target view the fade and crop options have no meaning, so the request ends at
        // fetch.
        if (imageView == null) {
            request.fetch(callback);
            return;
        }
        if (noFade) request.noFade();
        // fit() waits for the view's measured size, and centerCrop then fills that size.
        if (centerCrop) request.fit().centerCrop();
        request.into(imageView, callback);
    }
}
