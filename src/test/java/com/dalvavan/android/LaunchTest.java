/*
 * Launch scenarios under Robolectric. A first launch downloads the config dump behind a loading
 * dialog, opens Home and subscribes to push topics. A broken dump, or one without a home node,
 * ends at a dialog whose OK closes the splash. A launch with a stored config opens at once,
 * honours a stored nid once and picks up the refreshed dump on the next launch. A stored crash
 * report is posted on the next node open and removed from prefs.
 */
package com.dalvavan.android;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.Splash;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AppDriver driver;

    @Before
    public void startServer() throws Exception {
        // A fresh server and content copy per test, so a rewritten file never reaches another
        // test.
        driver = new AppDriver();
    }

    @After
    public void stopServer() {
        driver.stop();
    }

    private static String dialogText(boolean title) {
        final ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // String.valueOf turns an absent title or message into "null", so a mismatch fails the
        // assertion instead of throwing.
        return String.valueOf(title ? dialog.getTitle() : dialog.getMessage());
    }

    private static String text(int resource) {
        return RuntimeEnvironment.getApplication().getString(resource);
    }

    @Test
    public void firstLaunchDownloadsTheConfigThenOpensHome() {
        final Splash splash = AppDriver.launch();
        // The loading dialog is up right after launch, before the dump has arrived.
        assertEquals(text(R.string.splash_loading_app_config_data), dialogText(false));

        final BaseActivity home = AppDriver.next(BaseActivity.class);
        // The splash finishes itself once Home starts.
        assertTrue(splash.isFinishing());
        assertEquals("Home", home.getTitle());
        assertTrue(AppDriver.texts(home.findViewById(R.id.fragment_wrapper)).containsAll(Arrays.asList("Two for one burgers", "Happy hour")));
        // An exact set, so an extra or a missing topic fails.
        assertEquals(new TreeSet<>(Arrays.asList("LocalNews", "Sports")), FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void aBrokenDumpGivesTheCannotContinueDialogWhoseOkClosesSplash() throws Exception {
        // A non-JSON body makes the dump unparsable.
        driver.write("api/config_dump.json", "<html>Server error</html>");
        final Splash splash = AppDriver.launch();
        AppDriver.waitFor(() -> text(R.string.splash_unable_to_load_app_config_data_title).equals(dialogText(true)));
        AppDriver.ok();
        assertTrue(splash.isFinishing());
        // No config is recorded as present, so the next launch would download again.
        assertFalse(Prefs.hasRemoteConfig());
    }

    @Test
    public void aConfigWithoutHomeNodeGivesTheUnableDialogWhoseOkClosesSplash() throws Exception {
        // Valid JSON, but with no home_node_id.
        driver.write("api/config_dump.json", "{\"config\": {}, \"nodes\": []}");
        final Splash splash = AppDriver.launch();
        AppDriver.waitFor(() -> text(R.string.splash_unable_to_load_app_config_data).equals(dialogText(false)));
        AppDriver.ok();
        assertTrue(splash.isFinishing());
        // No activity follows the splash.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLaterLaunchStartsAtOnceOpensAStoredNodeOnceAndRefreshes() throws Exception {
        // Storing the sample config makes the launches below later launches.
        AppDriver.loadConfig();
        Prefs.setPref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "3");
        // From here on the server serves a dump whose home is node 1, titled "New home".
        driver.write("api/config_dump.json", "{\"config\": {\"home_node_id\": 1}, \"nodes\": [{\"nid\": 1, \"title\": \"New home\"}]}");

        AppDriver.launch();
        // No loading dialog, because a stored config lets the app start without waiting.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The stored nid 3 opens instead of Home; the refreshed dump is only seen by the next
        // launch.
        assertEquals("Happy hour", AppDriver.next(BaseActivity.class).getTitle());

        AppDriver.launch();
        // The stored nid was used once, and the second launch shows the refreshed home.
        assertEquals("New home", AppDriver.next(BaseActivity.class).getTitle());
    }

    @Test
    public void aStoredCrashReportReachesTheServerOnceAndLeavesPrefs() throws Exception {
        // The application handler stores a report and then passes the exception on; the exception
        // reaching here is expected.
        try {
            ((BarzApplication) RuntimeEnvironment.getApplication()).uncaughtException(Thread.currentThread(), new IllegalStateException());
        } catch (RuntimeException passedOnToTheDefaultHandler) {
        }
        AppDriver.loadConfig();
        // Opening a node is what sends the stored report.
        AppDriver.open(1);

        final File reports = new File(driver.content, "api/exception");
        // Sending happens off the main thread, so the test waits for the posted file.
        AppDriver.waitFor(reports::exists);
        final String report = new String(Files.readAllBytes(reports.toPath()), "UTF-8");
        assertTrue(report, report.contains("Classname: " + getClass().getName()));
        // The pref holding the report is removed once it has been sent.
        assertNull(Prefs.getString("errorloggingkey"));

        AppDriver.open(1);
        // Leaves time for a second send to happen; the unchanged file shows the report went once.
        Thread.sleep(300);
        assertEquals(report, new String(Files.readAllBytes(reports.toPath()), "UTF-8"));
    }
}
