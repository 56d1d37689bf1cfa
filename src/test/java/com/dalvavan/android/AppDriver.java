/*
 * Runs the app under Robolectric against a CmsServer serving a temporary copy of stubs/cms/content
 * on the port of the configured CMS URL. Tests build one in setup and call stop in teardown. In
 * between, write changes served files, and the static helpers launch or open activities, advance
 * the main looper until conditions hold, and find or tap views by their text. show prints each
 * screen it opens to standard output, giving a readable trace of the run.
 */
package com.dalvavan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cms.CmsServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app in Robolectric against the stand-in CMS server, which serves a copy of the sample content. */
public class AppDriver {
    /**
     * Root of the served copy; tests also read files the app posts there, such as api/exception.
     */
    public final File content;
    private final CmsServer server;

    public AppDriver() throws Exception {
        // Copying means a test's writes never change the sample content seen by the next test.
        final Path from = new File("stubs/cms/content").toPath();
        final Path to = Files.createTempDirectory("content");
        // Files.walk visits a directory before its contents, so each directory is created before
        // its files are copied into it.
        for (Path file : (Iterable<Path>) Files.walk(from)::iterator) {
            if (!file.equals(from)) Files.copy(file, to.resolve(from.relativize(file).toString()));
        }
        content = to.toFile();
        // The port comes from the app's cms_server_url, so the app's requests reach this server
        // unchanged.
        server = new CmsServer(content, new URL(RuntimeEnvironment.getApplication().getString(R.string.cms_server_url)).getPort());
    }

    /** Also removes the dialogs left, which would outlive this test's environment. */
    public void stop() {
        DialogManager.removeAllDialogs();
        server.stop();
    }

    public void write(String path, String text) throws Exception {
        // The path is relative to the served copy, for example api/config_dump.json.
        Files.write(new File(content, path).toPath(), text.getBytes("UTF-8"));
    }

    /** Downloads and stores the config dump as the app does. */
    public static void loadConfig() {
        // The one-element array lets the lambda store the reply; -1 means no reply yet.
        final int[] result = {-1};
        // The handler records msg.arg1, and the wait below ends only when that value is 0.
        ConfigDumpService.start(RuntimeEnvironment.getApplication(), msg -> (result[0] = msg.arg1) >= 0, 1);
        waitFor(() -> result[0] == 0);
    }

    /** Runs the main looper, with time passing, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Gives up after 15 s of wall-clock time. Each round checks the condition, runs
            // main-looper tasks due within 50 ms of simulated time, then sleeps 10 ms so
            // background threads such as HTTP fetches can progress.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (condition.call()) return;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (Exception e) {
            // An exception from the condition fails the test at once.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition never held");
    }

    /** Waits for the next activity that the app starts, then creates and shows it. */
    public static <T extends Activity> T next(Class<T> type) {
        return nextController(type).get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Class<T> type) {
        final Intent[] intent = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // handed out once.
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails when the app started a different activity than the one expected.
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        // setup() creates, starts and resumes the activity and makes it visible before it is
        // printed.
        return show(Robolectric.buildActivity(type, intent[0]).setup());
    }

    /** Starts the app from its launcher. */
    public static Splash launch() {
        return show(Robolectric.buildActivity(Splash.class).setup()).get();
    }

    /** Prints each screen that opens: activity, title, texts shown, and a dialog. */
    private static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
        // Pending main-thread tasks run first, so the printout shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        final T activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : texts(activity.findViewById(android.R.id.content))) System.out.println("   " + text);
        // The latest dialog may belong to an earlier screen, so it is printed only while still
        // showing.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("   [dialog] " + shadowOf(dialog).getMessage());
        return controller;
    }

    /** Opens the node of that nid as the app does. */
    public static BaseActivity open(int nid) {
        // A throwaway plain activity serves as the context that starts the node.
        BaseActivity.startWithNodeId(Robolectric.buildActivity(Activity.class).setup().get(), nid, false, false);
        return next(BaseActivity.class);
    }

    public static void ok() {
        // Acts on the most recently created dialog, whichever screen showed it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view that shows text, or the nearest clickable view around it. */
    public static void click(Activity activity, String text) {
        // Starts from the matching text view and climbs its parents until one is clickable, so
        // tapping a label inside a list row taps the row. The main looper is then idled so the
        // tap's effects have run.
        View view = findText(activity, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static TextView findText(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            // Matches the full untrimmed text; the first match in depth-first order wins, and null
            // is returned when none matches.
            if (text.equals(view.getText().toString())) return view;
        }
        return null;
    }

    /** The texts shown, trimmed. */
    public static List<String> texts(View root) {
        final List<String> texts = new ArrayList<>();
        for (TextView view : textViews(root)) {
            // Views that are hidden or have empty text are skipped.
            if (view.isShown() && view.length() > 0) texts.add(view.getText().toString().trim());
        }
        return texts;
    }

    private static List<TextView> textViews(View view) {
        final List<TextView> views = new ArrayList<>();
        if (view instanceof TextView) views.add((TextView) view);
        // Depth-first, each parent before its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }
}
