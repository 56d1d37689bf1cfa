/*
 * Node behaviour under Robolectric, with the sample config loaded and Home (nid 1) open before
 * each test. Covered are listing and opening nodes, favourites in the database, deal redemption
 * rules and wording, and link nodes for external URLs, RSS and Twitter. Also covered are
 * bookmarks, settings, info, the weather row and the fallback for unknown types. select and the
 * doWhenSelected calls drive nodes as a tap would, and AppDriver.next picks up the activity they
 * start. Time-based deal checks build DealNodes in memory from maps, relative to the current
 * clock.
 */
package com.dalvavan.android;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.PushByTopicConfig;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.DealNode;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.dalvavan.android.node.DealNode.DEAL_REDEMPTION_STATUS.CAN_BE_REDEEMED;
import static com.dalvavan.android.node.DealNode.DEAL_REDEMPTION_STATUS.HAS_EXPIRED;
import static com.dalvavan.android.node.DealNode.DEAL_REDEMPTION_STATUS.TOO_SOON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {
    /**
     * Milliseconds, matching the deal timestamps.
     */
    private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private BaseActivity home;

    @Before
    public void openHome() throws Exception {
        driver = new AppDriver();
        // The config is loaded before Home opens so the database holds the sample nodes.
        AppDriver.loadConfig();
        home = AppDriver.open(1);
    }

    @After
    public void stopServer() {
        driver.stop();
    }

    private BaseActivity select(int nid) {
        // Runs the node's selection action from Home, then returns the screen it starts.
        BarzDbAdapter.getNode(home, nid).doWhenSelected(home).run();
        return AppDriver.next(BaseActivity.class);
    }

    private static void assertDialog(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Builds a deal in memory. A lastUse of 0 or less leaves DEAL_LAST_USE unset, and a null key
     * adds no period bound. DAYS_BETWEEN_REUSE is stored even when null.
     */
    private static DealNode deal(String daysBetweenReuse, long lastUse, NODE_KEY key, long value) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put(NODE_KEY.DAYS_BETWEEN_REUSE.getKey(), daysBetweenReuse);
        if (lastUse > 0) map.put(NODE_KEY.DEAL_LAST_USE.getKey(), lastUse);
        if (key != null) map.put(key.getKey(), value);
        return new DealNode(map);
    }

    private static WebView webViewOf(BaseActivity activity) {
        // The fragment's root view inside the wrapper is the WebView.
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper).getView();
    }

    private static List<String> texts(BaseActivity activity) {
        return AppDriver.texts(activity.findViewById(R.id.fragment_wrapper));
    }

    @Test
    public void homeListsItsContentNodesAndATapOpensAPlainNode() {
        assertEquals("Home", home.getTitle());
        assertTrue(texts(home).containsAll(Arrays.asList("Two for one burgers", "Happy hour", "Our website", "Search")));

        AppDriver.click(home, "Happy hour");
        final BaseActivity detail = AppDriver.next(BaseActivity.class);
        assertEquals("Happy hour", detail.getTitle());
        assertTrue(texts(detail).containsAll(Arrays.asList("Half price drinks", "Mon-Fri 5-7pm",
                "Every drink at half price.", "40.7128,-74.0060", "Favorite", "Twitter")));
    }

    @Test
    public void favouriteToggleIsStoredAndSurvivesARestartAndAConfigRefresh() {
        final BaseActivity detail = AppDriver.open(3);
        assertFalse(((CheckBox) AppDriver.findText(detail, "Favorite")).isChecked());
        AppDriver.click(detail, "Favorite");
        // The tap writes to the database at once, and nid 3 is the only favourite.
        assertEquals(Collections.singletonList(3), BarzDbAdapter.getFavoriteNodeNids(context));

        // Reloading the dump keeps the local favourite flag.
        AppDriver.loadConfig();
        assertTrue(((CheckBox) AppDriver.findText(AppDriver.open(3), "Favorite")).isChecked());
    }

    @Test
    public void aKeyIsKnownBeforeAnyKeyIsUsed() throws Exception {
        // A loader with no parent sees only the built classes, so NodeKeys starts fresh and no key
        // has been used before keyExists.
        ClassLoader fresh = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()}, null);
        Class<?> keys = fresh.loadClass("com.dalvavan.android.node.NodeKeys");
        // keyExists is static, hence the null receiver.
        assertEquals(true, keys.getMethod("keyExists", String.class).invoke(null, "nid"));
    }

    @Test
    public void aDealFromACategoryIsRedeemedThroughItsScreenThenIsTooSoon() {
        AppDriver.click(home, "Two for one burgers");
        final BaseActivity screen = AppDriver.next(BaseActivity.class);
        // Wording from the sample deal's interval of 7 days.
        assertTrue(texts(screen).contains("Redeemable every 7 days"));

        AppDriver.click(screen, "Redeem now");
        final TextView button = (TextView) screen.findViewById(R.id.redeem_now);
        assertTrue(button.getText().toString().startsWith("Redeemed on "));
        // Redeeming stores the last use on node 2 in the database.
        assertNotNull(BarzDbAdapter.getNode(context, 2).getValue(NODE_KEY.DEAL_LAST_USE));

        // A second press on the same button now falls inside the reuse interval.
        button.performClick();
        // Just used with a 7-day interval leaves 6 days 23 hours and more; whole units are kept
        // and the rest dropped, giving 6 days.
        assertEquals("You can redeem this deal again in 6 days.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void redemptionStatusFollowsIntervalLastUseAndPeriod() {
        final long now = System.currentTimeMillis();
        // With no interval the deal is redeemable even a minute after use.
        assertEquals(CAN_BE_REDEEMED, deal(null, now - MINUTE, null, 0).getRedemptionStatus());
        // A deal that was never used is redeemable.
        assertEquals(CAN_BE_REDEEMED, deal("2", 0, null, 0).getRedemptionStatus());
        // Used a day ago with a 2-day interval is too soon.
        assertEquals(TOO_SOON, deal("2", now - DAY, null, 0).getRedemptionStatus());
        // Just over 2 days since use, the deal is redeemable again.
        assertEquals(CAN_BE_REDEEMED, deal("2", now - 2 * DAY - MINUTE, null, 0).getRedemptionStatus());

        // A period that ended a minute ago means expired regardless of use, and no button view is
        // given.
        final DealNode ended = deal("2", 0, NODE_KEY.ONE_TIME_END, now - MINUTE);
        assertEquals(HAS_EXPIRED, ended.getRedemptionStatus());
        assertNull(ended.getDealButtonView(context, null, false));
        // A period starting in an hour also counts as expired.
        assertEquals(HAS_EXPIRED, deal("2", 0, NODE_KEY.ONE_TIME_START, now + HOUR).getRedemptionStatus());
        // Inside an open period a button view is given.
        assertNotNull(deal("2", 0, NODE_KEY.ONE_TIME_END, now + HOUR).getDealButtonView(context, null, false));
    }

    @Test
    public void tooSoonMessageWordsWhatIsLeft() {
        // Half a minute of slack keeps each expected value from losing a unit while the test runs.
        // For example, with 2 days between reuse and lastUse 5 hours later, the deal reopens in 5
        // h 30 s, worded as 5 hours.
        final long usedTwoDaysAgo = System.currentTimeMillis() - 2 * DAY + MINUTE / 2;
        // A 3-day interval leaves 1 day 5 hours; once days remain, only days are worded.
        assertEquals("You can redeem this deal again in 1 day.", deal("3", usedTwoDaysAgo + 5 * HOUR, null, 0).getTooSoonMessage(context));
        assertEquals("You can redeem this deal again in 5 hours.", deal("2", usedTwoDaysAgo + 5 * HOUR, null, 0).getTooSoonMessage(context));
        // Under a day, hours and minutes are both worded.
        assertEquals("You can redeem this deal again in 2 hours and 30 minutes.",
                deal("2", usedTwoDaysAgo + 150 * MINUTE, null, 0).getTooSoonMessage(context));
        assertEquals("You can redeem this deal again in 45 minutes.", deal("2", usedTwoDaysAgo + 45 * MINUTE, null, 0).getTooSoonMessage(context));
    }

    @Test
    public void externalUrlOpensInTheAppsWebViewWhichGivesTheTitle() {
        final BaseActivity page = select(10);
        final WebView webView = webViewOf(page);
        // Opened inside the app, not a browser, at the node's address on the local server.
        assertEquals("http://localhost:8765/pages/about.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric does not fire page callbacks, so the finish is simulated to trigger the
        // title update.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(webView.getTitle(), page.getTitle());
    }

    @Test
    public void externalUrlWithoutAddressSaysSoAndCloses() {
        // A link node without an address, built directly rather than taken from the sample data.
        new LinkNode("{\"nid\": 30, \"link_type\": \"External URL\"}").doWhenSelected(home).run();
        final BaseActivity page = AppDriver.next(BaseActivity.class);
        assertDialog(R.string.webform_unable_to_open);
        AppDriver.ok();
        // OK closes the screen that could not load.
        assertTrue(page.isFinishing());
    }

    @Test
    public void rssFeedOpensAsACategoryWhoseItemsOpenFromTheCache() {
        // Node 11 is an RSS link, shown as a category list.
        final BaseActivity feed = select(11);
        assertEquals("News", feed.getTitle());
        assertTrue(texts(feed).containsAll(Arrays.asList("New menu", "Live music on Friday")));

        // Tapping an item opens its detail with the item's body.
        AppDriver.click(feed, "New menu");
        final BaseActivity item = AppDriver.next(BaseActivity.class);
        assertEquals("New menu", item.getTitle());
        assertTrue(texts(item).contains("Ten new dishes."));
    }

    @Test
    public void twitterShowsTheFeedInTheAppsWebViewUnderItsTitle() {
        final BaseActivity page = select(12);
        assertEquals("Tweets", page.getTitle());
        assertEquals("http://localhost:8765/pages/tweets.html", shadowOf(webViewOf(page)).getLastLoadedUrl());
    }

    @Test
    public void bookmarksListTheFavouritesAndReloadWhenOneWasRemoved() {
        // Favourites are set straight in the database before the bookmarks node opens.
        BarzDbAdapter.setLocalValue(home, 2, NODE_KEY.IS_FAVORITE, 1);
        BarzDbAdapter.setLocalValue(home, 3, NODE_KEY.IS_FAVORITE, 1);
        BarzDbAdapter.getNode(home, 17).doWhenSelected(home).run();
        // The controller is kept so the list can be paused and resumed as when navigating away and
        // back.
        final ActivityController<BaseActivity> favorites = AppDriver.nextController(BaseActivity.class);
        assertEquals("Favorites", favorites.get().getTitle());
        assertTrue(texts(favorites.get()).containsAll(Arrays.asList("Two for one burgers", "Happy hour")));

        AppDriver.click(favorites.get(), "Happy hour");
        // Pausing mimics the list going into the background while the detail screen is on top.
        favorites.pause();
        // Un-favourites Happy hour from its detail screen.
        AppDriver.click(AppDriver.next(BaseActivity.class), "Favorite");
        // Resuming triggers the reload that drops the removed favourite.
        favorites.resume();
        AppDriver.waitFor(() -> !texts(favorites.get()).contains("Happy hour"));
        assertTrue(texts(favorites.get()).contains("Two for one burgers"));
    }

    @Test
    public void settingsOfferThePushTopicsScreen() {
        BarzDbAdapter.getNode(home, 14).doWhenSelected(home).run();
        // The first item of the settings chooser leads to the push topics screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppDriver.next(PushByTopicConfig.class);
    }

    @Test
    public void infoOpensTheInfoNodeOrSaysThereIsNone() {
        assertEquals("About Barz", select(15).getTitle());

        // Without an info node id in the config, the info node cannot open.
        Prefs.removePref(ConfigDumpService.CMS_CONFIG.INFO_NODE_ID.beNm());
        BarzDbAdapter.getNode(home, 15).doWhenSelected(home).run();
        assertDialog(R.string.could_not_load_info_node);
    }

    @Test
    public void weatherRowShowsTheWeatherInARowOfItsOwnInTheGrid() {
        // The weather comes from a background fetch, so the test waits until the fetched text
        // appears.
        AppDriver.waitFor(() -> AppDriver.findText(home, "18°, scattered clouds") != null);
        // The home grid is the wrapper's first child.
        final ViewGroup list = (ViewGroup) ((ViewGroup) home.findViewById(R.id.fragment_wrapper)).getChildAt(0);
        // The Weather label's row is the grid's first child, a row of its own.
        assertSame(list.getChildAt(0), AppDriver.findText(home, "Weather").getParent().getParent());
        // The News row holds two cells.
        assertEquals(2, ((ViewGroup) AppDriver.findText(home, "News").getParent().getParent()).getChildCount());
    }

    @Test
    public void anyOtherTypeOpensTheFragmentNamedAfterItOrSaysThereIsNone() {
        // Node 13's type names no fragment class, so the screen shows the not-found dialog.
        final BaseActivity screen = select(13);
        assertDialog(R.string.screen_not_found);
        AppDriver.ok();
        assertTrue(screen.isFinishing());
    }
}
