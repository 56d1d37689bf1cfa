/*
 * Nodes the app builds in memory rather than loading from the CMS, plus a shared source of ids for
 * them. TwitterFeedNode is opened by BaseActivity as a web view, and WeatherNode extends the list
 * row with live weather.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.WeatherService;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HelperNodes {
    /**
     * Counts down from 0 and is shared by all helper nodes for the life of the process.
     */
    private static final AtomicInteger lastHelperNodeId = new AtomicInteger();

    /** Negative, so that no CMS node has it. */
    public static int getIdForHelperNode() {
        // Gives -1, -2, … and is thread-safe through the atomic decrement. Nodes with ids of 0 or
        // below get no favorite checkbox in Node.
        return lastHelperNodeId.decrementAndGet();
    }

    public static class RssItemNode extends Node {
        public RssItemNode() {
            super(new HashMap<String, Object>());
        }
    }

    public static class TwitterFeedNode extends Node {
        public TwitterFeedNode(String title, String url) {
            super(new HashMap<String, Object>());
            setValue(NODE_KEY.TITLE, title);
            setValue(NODE_KEY.URL, url);
        }
    }

    public static class WeatherNode extends Node {
        public WeatherNode() {
            super(new HashMap<String, Object>());
        }

        @Override
        public ViewGroup getListViewView(Context context, boolean withImage) {
            final ViewGroup view = super.getListViewView(context, withImage);
            // A placeholder text is added first, then WeatherService is handed that view and the
            // node's coordinates to fill in.
            final TextView weather = newText(context, "…", 16);
            view.addView(weather);
            WeatherService.showWeather(weather, getValue(NODE_KEY.LATITUDE), getValue(NODE_KEY.LONGITUDE));
            return view;
        }
    }
}
