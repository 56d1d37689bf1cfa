/*
 * Implements the link kind of node, whose LINK_TYPE value decides how it behaves. A weather link
 * starts WeatherService when given a context, takes a full list row and renders through a
 * WeatherNode copy, while other types keep the Node display defaults. doWhenSelected turns the
 * link type into a Runnable: open a URL, download an RSS feed into a category via FeedDownloader,
 * open a Twitter feed node, load favourites via BookmarksFetcher, show settings or the info node,
 * or start a fragment named after the type. Both AsyncTask subclasses show a loading dialog, build
 * a CategoryNode in the background and hand it to BaseActivity on the main thread; FeedDownloader
 * shows an error dialog instead when the feed fails.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.ConfigActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.evbetra.earl.EarlParser;
import com.evbetra.earl.Feed;
import com.evbetra.earl.Item;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public class LinkNode extends Node {
    public static final String TYPE_STRING = "link";

    /**
     * The three constructors only pass their source, a key map, a cursor row or raw JSON text, to
     * Node; LinkNode has no instance fields, so every behaviour below reads LINK_TYPE from the
     * stored values.
     */
    public LinkNode(HashMap<String, Object> map) {
        super(map);
    }

    public LinkNode(Cursor cursor) {
        super(cursor);
    }

    public LinkNode(String rawJson) {
        super(rawJson);
    }

    @Override
    public void moreToDosWithContext(Context context) {
        // Runs the Node work first, then starts WeatherService for weather links only;
        // LINK_TYPES.equals ignores case, so a stored value of "weather" also matches.
        super.moreToDosWithContext(context);
        if (LINK_TYPES.WEATHER.equals(getValue(NODE_KEY.LINK_TYPE))) {
            WeatherService.start(context, this);
        }
    }

    @Override
    public boolean requiresItsOwnRowInListviews() {
        // Weather links get a full row; every other type defers to Node.
        if (LINK_TYPES.WEATHER.equals(getValue(NODE_KEY.LINK_TYPE))) {
            return true;
        }
        return super.requiresItsOwnRowInListviews();
    }

    @Override
    public ViewGroup getGridView(Context context, boolean withImage) {
        // A weather link ignores both withImage and the grid layout and returns the same view as
        // its list row, built with withImage false.
        if (LINK_TYPES.WEATHER.equals(getValue(NODE_KEY.LINK_TYPE))) {
            return getListViewView(context);
        }
        return super.getGridView(context, withImage);
    }

    @Override
    public ViewGroup getListViewView(Context context) {
        return getListViewView(context, false);
    }

    @Override
    public ViewGroup getListViewView(Context context, boolean withImage) {
        if (LINK_TYPES.WEATHER.equals(getValue(NODE_KEY.LINK_TYPE))) {
            // Only title, latitude and longitude are copied into a fresh WeatherNode, which does
            // the rendering; no other value of this node is passed on.
            HelperNodes.WeatherNode weatherNode = new HelperNodes.WeatherNode();
            weatherNode.setValue(NODE_KEY.TITLE, getValue(NODE_KEY.TITLE));
            weatherNode.setValue(NODE_KEY.LATITUDE, getValue(NODE_KEY.LATITUDE));
            weatherNode.setValue(NODE_KEY.LONGITUDE, getValue(NODE_KEY.LONGITUDE));
            return weatherNode.getListViewView(context, withImage);
        }
        return super.getListViewView(context, withImage);
    }

    @Override
    public Runnable doWhenSelected(final Context context) {
        // linkType and externalUrl are read now and captured by the Runnables, while the title and
        // node id are read only when a Runnable runs.
        final String linkType = getValue(NODE_KEY.LINK_TYPE);
        final String externalUrl = getValue(NODE_KEY.EXTERNAL_URL);
        if (LINK_TYPES.EXTERNAL_URL.equals(linkType)) {
            return Intents.openUrlRunnable(context, externalUrl, null, null, false);
        }
        // An RSS link with an empty or missing URL gives null, the only branch here that returns
        // null itself rather than a Runnable.
        if (LINK_TYPES.RSS_FEEDS.equals(linkType)) {
            if (Strings.isNotEmpty(externalUrl)) {
                return new Runnable() { 
                    @Override
                    public void run() {
                        // Each run builds a new FeedDownloader because an AsyncTask instance can
                        // be executed only once; the node id passed becomes the id of the
                        // resulting category.
                        new FeedDownloader(context, externalUrl, getNodeId()).execute();
                    }
                };
            }
            return null;
        } else if (LINK_TYPES.TWITTER_FEED.equals(linkType)) {
            return new Runnable() { 
                @Override
                public void run() {
                    BaseActivity.startWithNode(context, new HelperNodes.TwitterFeedNode(getValue(NODE_KEY.TITLE), externalUrl), false);
                }
            };
        } else if (LINK_TYPES.BOOKMARKS.equals(linkType)) {
            return new Runnable() { 
                @Override
                public void run() {
                    // false means the favourites category opens as a new screen instead of
                    // reloading the current activity.
                    new BookmarksFetcher(context, false).execute();
                }
            };
        } else if (LINK_TYPES.SETTINGS.equals(linkType)) {
            return new Runnable() { 
                @Override
                public void run() {
                    ConfigActivity.showConfigDialog(context, true);
                }
            };
        } else if (LINK_TYPES.INFO.equals(linkType)) {
            return new Runnable() { 
                @Override
                public void run() {
                    openInfoNode(context);
                }
            };
        } else {
            // Any other value, including WEATHER, POSTCARD, SEARCH or an unknown string, lands
            // here, and Strings.getClassName turns the link type into the fragment class to start.
            return new Runnable() { 
                @Override
                public void run() {
                    BaseActivity.startWithFragment(context, Strings.getClassName(linkType));
                }
            };
        }
    }

    public static void openInfoNode(final Context context) {
        // A null id shows the could-not-load dialog; otherwise the node with that id is opened.
        Integer infoNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.INFO_NODE_ID);
        if (infoNodeId == null) {
            DialogManager.showOkDialog(context, R.string.could_not_load_info_node, true, null, true);
        } else {
            BaseActivity.startWithNodeId(context, infoNodeId, false, false);
        }
    }

    // If the response is not a feed, retries once with the redirect target from the Location header.
    private Feed getFeedWhileCatchingHttpsRedirect(String feedUrl, boolean isRetry) throws IOException, DataFormatException {
        // Opens a connection and parses the stream with EarlParser; any XmlPullParserException
        // other than the one tested below leaves feed null, which the caller treats as failure.
        URL url = new URL(feedUrl);
        Feed feed = null;
        try {
            feed = EarlParser.parseOrThrow(url.openConnection().getInputStream(), 0);
        } catch (XmlPullParserException e) {
            String message = e.getMessage();
            // This message means the parser met a document type declaration, so the body was a
            // markup page rather than a feed. HttpURLConnection does not follow a redirect that
            // changes protocol, for example http to https, so such a page can arrive. isRetry is
            // true on the retry, so at most one extra request is made.
            if (!isRetry && message.contains("Expected a quoted string (position:DOCDECL")) {
                // A fresh connection with redirect following turned off exposes the 3xx response
                // itself, so getHeaderField can read its Location, and the recursive call parses
                // that target with isRetry true.
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setInstanceFollowRedirects(false);
                return getFeedWhileCatchingHttpsRedirect(httpURLConnection.getHeaderField("Location"), true);
            }
        }
        return feed;
    }

    /**
     * An inner class rather than a static one, so doInBackground can read the enclosing link's
     * title for the category.
     */
    private class FeedDownloader extends AsyncTask<Void, Void, Node> {
        final Context context;
        final int nid;
        final String url;

        FeedDownloader(Context context, String feedUrl, int nid) {
            this.context = context;
            this.nid = nid;
            try {
                URL url = new URL(feedUrl);
                if (Strings.isEmpty(url.getQuery())) {
                    // Appends robtm with the current milliseconds so each request URL is distinct;
                    // for example .../feed becomes .../feed?robtm=<millis> and .../feed?id=3
                    // becomes .../feed?id=3&robtm=<millis>.
                    feedUrl += "?robtm=" + System.currentTimeMillis();
                } else {
                    feedUrl += "&robtm=" + System.currentTimeMillis();
                }
            } catch (MalformedURLException e) {
            }
            // A malformed URL is kept unchanged. The fetch then fails in doInBackground and an
            // error is shown.
            url = feedUrl;
        }

        @Override
        protected void onPreExecute() {
            DialogManager.showLoadingDialog(this.context);
        }

        @Override
        protected Node doInBackground(Void... params) {
            // The category takes this link's title and node id, so the opened screen carries the
            // link's title and id.
            CategoryNode categoryNode = new CategoryNode();
            categoryNode.setValue(NODE_KEY.TITLE, getValue(NODE_KEY.TITLE));
            categoryNode.setNodeId(this.nid);
            ArrayList<Node> itemNodes = new ArrayList<>();
            // A failed fetch or parse returns null, so an error is shown instead of an empty
            // category.
            try {
                Feed feed = getFeedWhileCatchingHttpsRedirect(this.url, false);
                if (feed != null) {
                    L.p("Processing feed: " + feed.getTitle());
                    for (Item item : feed.getItems()) {
                        HelperNodes.RssItemNode rssItemNode = new HelperNodes.RssItemNode();
                        rssItemNode.setValue(NODE_KEY.TITLE, item.getTitle());
                        rssItemNode.setValue(NODE_KEY.IMAGES, item.getImageLink());
                        rssItemNode.setValue(NODE_KEY.URL, item.getLink());
                        rssItemNode.setValue(NODE_KEY.BODY, item.getDescription());
                        // Each item gets a new helper id stored as both NODE_ID and _ID, and is
                        // saved to NodeCache with that id before being added to the list.
                        int helperNodeId = HelperNodes.getIdForHelperNode();
                        rssItemNode.setValue(NODE_KEY.NODE_ID, helperNodeId);
                        rssItemNode.setValue(NODE_KEY._ID, helperNodeId);
                        NodeCache.saveNode(this.context, rssItemNode);
                        itemNodes.add(rssItemNode);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Items are attached only after the whole feed is processed; an exception midway
            // returns null even though earlier items were already saved to NodeCache.
            categoryNode.addToContentNodes(itemNodes);
            return categoryNode;
        }

        @Override
        protected void onPostExecute(Node node) {
            // Closes the loading dialog from onPreExecute before showing either the error dialog
            // or the category.
            DialogManager.removeAllDialogs();
            if (node == null) {
                DialogManager.showOkDialog(this.context, R.string.could_not_load_node, true, null, true);
            } else {
                BaseActivity.startWithNode(this.context, node, false);
            }
        }
    }

    /**
     * Public and static, so it runs without a LinkNode; justReloadNode chooses between reloading
     * the current BaseActivity and opening a new screen.
     */
    public static class BookmarksFetcher extends AsyncTask<Void, Void, Node> {
        final Context context;
        final boolean justReloadNode;

        public BookmarksFetcher(Context context, boolean justReloadNode) {
            this.context = context;
            this.justReloadNode = justReloadNode;
        }

        @Override
        protected void onPreExecute() {
            DialogManager.showLoadingDialog(this.context);
        }

        @Override
        protected Node doInBackground(Void... params) {
            CategoryNode categoryNode = new CategoryNode();
            // The category is marked to refresh on resume and filled from the favourite node ids
            // read from the database.
            categoryNode.setShouldRefreshOnResume(true);
            categoryNode.setValue(NODE_KEY.TITLE, this.context.getString(R.string.favorites));
            categoryNode.addToContentNodes(BarzDbAdapter.getFavoriteNodeNids(this.context));
            return categoryNode;
        }

        @Override
        protected void onPostExecute(Node node) {
            // In reload mode the node goes to the current activity only when the context is a
            // BaseActivity, otherwise it is dropped; this path returns before removeAllDialogs
            // runs.
            if (this.justReloadNode) {
                if (this.context instanceof BaseActivity) {
                    ((BaseActivity) this.context).reloadWithNode(node);
                }
                return;
            }
            DialogManager.removeAllDialogs();
            BaseActivity.startWithNode(this.context, node, false);
        }
    }

    /**
     * Each constant holds the label that a node's LINK_TYPE value is matched against.
     */
    public enum LINK_TYPES {
        EXTERNAL_URL("External URL"),
        RSS_FEEDS("RSS Feeds"),
        TWITTER_FEED("Twitter"),
        POSTCARD("Postcard"),
        SETTINGS("Settings"),
        INFO("Info"),
        WEATHER("Weather"),
        BOOKMARKS("Bookmarks"),
        SEARCH("Search");
        
        private String type;

        /**
         * An overload taking String, not an override of Object.equals: a call binds to it only
         * when the argument's static type is String, null gives false through equalsIgnoreCase,
         * and RSS_FEEDS.equals("rss feeds") is true.
         */
        protected boolean equals(String str) {
            return this.type.equalsIgnoreCase(str);
        }

        LINK_TYPES(String str) {
            this.type = str;
        }
    }
}
