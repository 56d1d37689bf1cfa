/*
 * Launch screen that makes sure remote config is present, then opens the home node. With saved
 * config it starts a background refresh and goes on at once. Without it, it shows a loading dialog
 * and waits for ConfigDumpService to reply through SplashHandler, which calls startApp on success
 * or shows an error dialog on failure. startApp subscribes to push subjects once, then tries the
 * configured splash image. countdownToNextActivity picks the node to open, starts BaseActivity
 * after the splash delay and finishes this activity.
 */
package com.dalvavan.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

public class Splash extends AppCompatActivity {
    ImageView splashScreenIv;
    /**
     * Set when the node came from the one-shot OPEN_THIS_NID_ON_LAUNCH pref; it is passed on to
     * BaseActivity.startWithNodeId.
     */
    private boolean openNidOnLaunch = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        splashScreenIv = findViewById(R.id.splash);

        if (Prefs.hasRemoteConfig()) {
            ConfigDumpService.start(this); // update it in the background
            L.p("isConfigAvailable() is true. Using existing config data.");
            startApp();
        } else {
            L.p("isConfigAvailable() is false. Need to fetch online config.");
            // A plain background colour fills the splash view while the config loads.
            splashScreenIv.setImageResource(R.color.splash_screen_background_color);
            DialogManager.showLoadingDialog(this, R.string.splash_loading_app_config_data, false, true);
            // The handler is the only way forward on this path: startApp runs only after a success
            // message arrives.
            ConfigDumpService.start(this, new SplashHandler(this), 2);
        }
    }


    void startApp() {
        L.p("Starting first activity!");

        final String splashScreenImage = Prefs.getString(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_IMAGE.beNm());

        // Called here because startApp runs only once config is available, so the subject list
        // read by signUpForAllSubjects is already saved.
        PushByTopicConfig.signUpForAllSubjects(); // this will be done only once

        if (Strings.isNotEmpty(splashScreenImage)) {
            // A loaded image stays on screen for the configured duration; if it fails to load, the
            // next activity opens with no delay.
            final Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    countdownToNextActivity(true);
                    Images.loadCmsImage(Splash.this,null, splashScreenImage);
                }

                @Override
                public void onError() {
                    countdownToNextActivity(false);
                }
            };

            Images.loadCmsImage(this, splashScreenIv, splashScreenImage, callback, true, false);
        } else {
            countdownToNextActivity(false); // launch it now
        }

    }

    private void countdownToNextActivity(boolean useSplashScreen) {
        final long duration = Prefs.getLong(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_DURATION.beNm(), 0L);
        // The pref holds seconds: a value of 3 gives a 3000 ms delay, and a missing value gives 0.
        final long pendingMilliseconds = duration * 1000;

        L.p("In countdownToNextActivity, pendingMilliseconds is " + pendingMilliseconds);

        final Integer homeNodeId;

        final String openThisNidOnLaunch = Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "");
        // A pending node id overrides the configured home node. The pref is removed after it is
        // read, so it applies to one launch only.
        if (Strings.isNotEmpty(openThisNidOnLaunch)) {
            homeNodeId = Integer.parseInt(openThisNidOnLaunch);
            openNidOnLaunch = true;
            // reset pref
            Prefs.removePref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);
        } else {
            homeNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID.beNm());
        }

        // With no node to open the config cannot be used, so any loading dialog is cleared and the
        // error dialog from showOkDialogAndClose is shown instead of navigating.
        if (homeNodeId == null) {
            DialogManager.removeAllDialogs();
            DialogManager.showOkDialogAndClose(this, R.string.splash_unable_to_load_app_config_data, false, true);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogManager.removeAllDialogs();
                    BaseActivity.startWithNodeId(Splash.this, homeNodeId, false, true, true, openNidOnLaunch);
                    finish(); // to remove splash screen from the back stack
                }
            }, useSplashScreen ? pendingMilliseconds : 0L);
        }
    }


    /**
     * Shown when the service reports failure; the OK button clears all dialogs and finishes the
     * splash.
     */
    private void showCannotContinueDialog() {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogManager.removeAllDialogs();
                finish();
            }
        };
        DialogManager.showOkDialog(this, R.string.splash_unable_to_load_app_config_data_title,
                R.string.splash_unable_to_load_app_config_data, false, onClickListener, true);
    }


    private static class SplashHandler implements Handler.Callback {
        /**
         * Held weakly so a pending service reply does not keep a destroyed Splash alive; if it has
         * been collected, the message is left unhandled by returning false.
         */
        final WeakReference<Splash> activityWr;

        private SplashHandler(Splash activity) {
            activityWr = new WeakReference<>(activity);
        }

        @Override
        public boolean handleMessage(Message msg) {
            L.p("In SplashHandler handleMessage(), thread: " + Thread.currentThread().getName());

            final Splash splash = activityWr.get();
            if (splash == null) return false;

            // An arg1 of 0 means the service succeeded; any other value is treated as failure.
            if (msg.arg1 == 0) {
                L.p("Message from ConfigDumpService service is SUCCESS!");
                splash.startApp();
            } else {
                L.p("Message from ConfigDumpService service is FAIL!");
                splash.showCannotContinueDialog();
            }

            return true;
        }
    }
}
