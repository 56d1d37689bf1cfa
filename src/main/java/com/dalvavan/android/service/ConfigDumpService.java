/*
 * Downloads the CMS config dump on a background thread and stores it. Nodes go to BarzDbAdapter
 * and the known config values go to Prefs under their backend names, with HAS_REMOTE_CONFIG set
 * once both are written. An optional callback is told the outcome on the main thread.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the CMS's config dump: its config values go to Prefs under their beNm() names, its
 * nodes to the database.
 */
public class ConfigDumpService {
    private static final String CONFIG_DUMP_PATH = "api/config_dump.json";

    /**
     * The backend names double as the Prefs keys the config values are stored under.
     */
    public enum CMS_CONFIG {
        HOME_NODE_ID("home_node_id"),
        INFO_NODE_ID("info_node_id"),
        SPLASH_SCREEN_IMAGE("splash_screen_image"),
        SPLASH_SCREEN_DURATION("splash_screen_duration"),
        PUSH_BY_SUBJECT("push_by_subject"),
        MAIN_APP_COLOR("main_app_color");

        private final String backendName;

        CMS_CONFIG(String backendName) {
            this.backendName = backendName;
        }

        public String beNm() {
            return backendName;
        }
    }

    public static void start(Context context) {
        start(context, null, 1);
    }

    /**
     * Tries up to attempts times off the main thread, then reports to callback on the main
     * thread: arg1 is 0 on success, 1 on failure.
     */
    public static void start(Context context, Handler.Callback callback, final int attempts) {
        final Context appContext = context.getApplicationContext();
        // The Handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread called start.
        final Handler handler = callback == null ? null : new Handler(Looper.getMainLooper(), callback);
        new Thread() {
            @Override
            public void run() {
                // Starts as failure, so zero attempts or all failed attempts report 1.
                int result = 1;
                // Attempts run back to back with no delay, and the loop stops at the first
                // success, e.g. three attempts where the second succeeds make two requests.
                for (int i = 0; i < attempts && result != 0; i++) {
                    try {
                        store(appContext, new JSONObject(Api.get(Api.getUrl(appContext, CONFIG_DUMP_PATH))));
                        result = 0;
                    } catch (Exception e) {
                        L.p("Config dump failed: " + e);
                    }
                }
                if (handler != null) {
                    // The message has what 0 and the result in arg1. With no callback nothing is
                    // reported.
                    handler.sendMessage(handler.obtainMessage(0, result, 0));
                }
            }
        }.start();
    }

    private static void store(Context context, JSONObject dump) throws JSONException {
        // The config object is read first, so a dump without "config" fails before any node is
        // saved.
        final JSONObject config = dump.getJSONObject("config");
        // Nodes are saved before the prefs. If saving throws, the prefs keep their old values.
        BarzDbAdapter.saveNodes(context, dump.getJSONArray("nodes"));
        for (CMS_CONFIG key : CMS_CONFIG.values()) {
            if (config.has(key.beNm())) {
                Prefs.setPref(key.beNm(), config.get(key.beNm()));
            } else {
                // Keys missing from the dump are removed, so a value dropped on the server does
                // not linger in Prefs.
                Prefs.removePref(key.beNm());
            }
        }
        // Set last, and only after the nodes and every config key were written without error.
        Prefs.setPref(Prefs.KEYS.HAS_REMOTE_CONFIG, true);
    }
}
