/*
 * Fetches the current weather once per latitude/longitude pair and shares it with text views.
 * start builds a "lat,lon" place key from the node and skips places already cached. Otherwise it
 * requests the weather URL on a new thread, reduces the JSON reply to a rounded temperature plus
 * the first description, and posts the result to the main looper. There the result is cached and
 * written into each registered view waiting for that place. showWeather registers a view and fills
 * it at once if the place is cached, so the two calls work in either order.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fetches the current weather at a node's latitude and longitude from the weather service (the
 * weather_url setting) and keeps it. Views waiting for a place are filled in once it comes.
 */
public class WeatherService {
    /**
     * Keyed by "lat,lon" and written only inside the main-looper runnable, so a place gets an
     * entry only after a fetch succeeded.
     */
    private static final HashMap<String, String> weatherByPlace = new HashMap<>();
    /**
     * Weak keys let a discarded view drop out without being unregistered. Registering the same
     * view again replaces its earlier place.
     */
    private static final WeakHashMap<TextView, String> waitingViews = new WeakHashMap<>();

    public static void start(Context context, Node node) {
        final String lat = node.getValue(NODE_KEY.LATITUDE);
        final String lon = node.getValue(NODE_KEY.LONGITUDE);
        final String place = lat + "," + lon;
        // A failed fetch leaves no entry, so a later start for that place tries again.
        if (weatherByPlace.containsKey(place)) return;

        final String url = context.getString(R.string.weather_url, lat, lon);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    final JSONObject json = new JSONObject(Api.get(url));
                    // For example, a temp of 17.6 and a first description of "scattered clouds"
                    // give "18°, scattered clouds"; Math.round rounds halves up.
                    final String weather = Math.round(json.getJSONObject("main").getDouble("temp")) + "°, "
                            + json.getJSONArray("weather").getJSONObject(0).getString("description");
                    // The cache write and the setText calls happen on the main looper, where views
                    // may be touched.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            weatherByPlace.put(place, weather);
                            for (Map.Entry<TextView, String> waiting : waitingViews.entrySet()) {
                                if (place.equals(waiting.getValue())) waiting.getKey().setText(weather);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure is only logged: network errors, non-200 replies and unexpected
                    // JSON alike. Waiting views keep their current text.
                    L.p("Weather not fetched: " + e);
                }
            }
        }.start();
    }

    public static void showWeather(TextView textView, String lat, String lon) {
        final String place = lat + "," + lon;
        waitingViews.put(textView, place);
        if (weatherByPlace.containsKey(place)) textView.setText(weatherByPlace.get(place));
    }
}
