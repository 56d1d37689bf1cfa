/*
 * Records crashes and sets up app-wide helpers. The app installs itself as the default uncaught
 * exception handler, saves the top stack frame of any crash to prefs, and then hands the crash to
 * the handler that was the default before. sendErrorReportIfExists later posts that saved text
 * once and clears it.
 */
package com.dalvavan.android.app;

import android.app.Application;
import android.content.Context;

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.Twitter;
import com.squareup.leakcanary.LeakCanary;

public class BarzApplication extends Application implements Thread.UncaughtExceptionHandler {
    public static final boolean DEBUG = false;
    private final static String ERROR_KEY = "errorloggingkey";
    final Thread.UncaughtExceptionHandler defaultHandler;

    public BarzApplication() {
        super();
        // Captured in the constructor, before onCreate replaces it, so uncaughtException can still
        // pass crashes to the runtime's own handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed before the LeakCanary check, so it also applies in the analysis process.
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (LeakCanary.isInAnalyzerProcess(this)) { // This process is dedicated to LeakCanary for heap analysis. You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        Prefs.initPrefs(this);
        FirebaseConfig.config(this);
        Twitter.initTwitter(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only the first element is recorded, which is the frame where the throwable was created.
        final StackTraceElement stackTraceElement = e.getStackTrace()[0];

        Prefs.setPref(ERROR_KEY, "Unhandled exception: " +
                "\nClassname: " + stackTraceElement.getClassName() +
                "\nMethod name: " + stackTraceElement.getMethodName() +
                "\nLine number: " + stackTraceElement.getLineNumber(), true);

        defaultHandler.uncaughtException(t, e); // lets it be handled by the runtime as usual
    }

    public static void sendErrorReportIfExists(final Context context) {
        final String errorReport = Prefs.getString(ERROR_KEY);
        if (Strings.isNotEmpty(errorReport)) {
            // The pref is cleared before the background post starts, so each saved report is sent
            // at most once.
            Prefs.removePref(ERROR_KEY);

            new Thread() { // liberate main thread
                @Override
                public void run() {
                    Api.postException(context, errorReport);
                }
            }.start();
        }
    }
}
