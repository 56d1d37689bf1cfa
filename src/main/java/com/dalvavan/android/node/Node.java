/*
 * Holds one content node as a map from NODE_KEY strings to values, built from a map, raw JSON or a
 * database row, and turns it into views. The list and grid rows, and the detail view, are
 * assembled from section methods that each build a view or return null when the node lacks the
 * data. addSection appends that view to the given group, if any, with an optional rule below.
 * newText returning null for empty text is how empty sections disappear. Nodes named by nid lists
 * are loaded through BarzDbAdapter, and selecting a node opens it in BaseActivity.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A CMS content node: a map of NODE_KEY key strings to values. Each detail section returns its
 * view, or null when the node has no value for it, and adds it to viewGroup when there is one.
 */
public class Node implements Serializable {
    private final HashMap<String, Object> values;

    public Node(HashMap<String, Object> map) {
        // The given map becomes the node's storage directly, so later setValue calls write into
        // it.
        values = map;
    }

    public Node(String rawJson) {
        values = new HashMap<>();
        try {
            final JSONObject json = new JSONObject(rawJson);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                // JSON null values are skipped, and every other value is stored as its string
                // form, nested objects included. Malformed JSON surfaces as an
                // IllegalArgumentException.
                if (!json.isNull(key)) values.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A database row: its JSON, then its columns that are node keys (the local keys). */
    public Node(Cursor cursor) {
        // The JSON is read first and the node-key columns after, so a column such as IS_FAVORITE
        // overrides the same key in the JSON. NULL columns are skipped and keep the JSON value.
        this(cursor.getString(cursor.getColumnIndexOrThrow(BarzDbAdapter.JSON)));
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!cursor.isNull(i) && NodeKeys.keyExists(cursor.getColumnName(i))) {
                values.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
    }

    public String getValue(NODE_KEY key) {
        final Object value = values.get(key.getKey());
        // Values set as numbers come back as strings, e.g. setValue(IS_FAVORITE, 1) reads as "1".
        return value == null ? null : String.valueOf(value);
    }

    public String getValue(NODE_KEY key, String defaultValue) {
        final String value = getValue(key);
        return value == null ? defaultValue : value;
    }

    public void setValue(NODE_KEY key, Object value) {
        values.put(key.getKey(), value);
    }

    public int getNodeId() {
        // A missing nid reads as 0. A non-numeric one throws NumberFormatException.
        return Integer.parseInt(getValue(NODE_KEY.NODE_ID, "0"));
    }

    public void setNodeId(int nid) {
        setValue(NODE_KEY.NODE_ID, nid);
    }

    /** The base work for a node about to be listed: its image is fetched ahead. */
    public void moreToDosWithContext(Context context) {
        // Loads the image with no target view, ahead of the row being shown.
        if (Strings.isNotEmpty(getImage())) Images.loadCmsImage(context, null, getImage());
    }

    public boolean requiresItsOwnRowInListviews() {
        return false;
    }

    public ViewGroup getListViewView(Context context) {
        return getListViewView(context, true);
    }

    public ViewGroup getListViewView(Context context, boolean withImage) {
        final LinearLayout view = newColumn(context);
        // A list row reuses the detail image header, without the rule under it.
        if (withImage) getDetailViewHeader(context, view, null, false);
        addTitles(context, view, 18);
        return view;
    }

    /**
     * Grid cells look the same as list rows unless a subclass overrides this.
     */
    public ViewGroup getGridView(Context context, boolean withImage) {
        return getListViewView(context, withImage);
    }

    public View.OnClickListener getOnSelectedListener(final Context context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doWhenSelected is asked again on every click. A null Runnable means a click does
                // nothing.
                final Runnable runnable = doWhenSelected(context);
                if (runnable != null) runnable.run();
            }
        };
    }

    public Runnable doWhenSelected(final Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // Opens the node by nid. An app-made node only resolves this way if it is in
                // NodeCache, otherwise an error dialog shows.
                BaseActivity.startWithNodeId(context, getNodeId(), false, false);
            }
        };
    }

    public View getDetailView(Context context, Fragment fragment, ViewGroup viewGroup, View.OnClickListener onClickListener) {
        // Section order is fixed. The first eight sections get a rule under them when present,
        // while the Twitter, related and debug sections do not. With a null viewGroup the sections
        // are built but not added, and null is returned.
        getDetailViewHeader(context, viewGroup, onClickListener, true);
        getTitleHeader(context, viewGroup, onClickListener, true);
        getSmallActionButtons(context, viewGroup, onClickListener, true);
        getTimeView(context, viewGroup, true);
        getStaticMapView(context, viewGroup, onClickListener, true);
        getBodyView(context, viewGroup, true);
        getPriceView(context, viewGroup, true);
        getSocialButtonsView(context, onClickListener, viewGroup, true);
        getTwitterView(context, onClickListener, viewGroup, false);
        getMightAlsoLike(context, onClickListener, viewGroup, false);
        getRawJsonView(context, viewGroup);
        if (viewGroup != null) viewGroup.setBackgroundColor(Color.WHITE);
        return viewGroup;
    }

    public View getDetailViewHeader(Context context, ViewGroup viewGroup, View.OnClickListener onClickListener, boolean addHorizontalRule) {
        if (Strings.isEmpty(getImage())) return null;
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image is ten spacing units tall and is cropped to fill the full width.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10 * spacing(context)));
        imageView.setOnClickListener(onClickListener);
        Images.loadCmsImage(context, imageView, getImage());
        return addSection(context, viewGroup, imageView, addHorizontalRule);
    }

    public View getTitleHeader(Context context, ViewGroup viewGroup, View.OnClickListener onClickListener, boolean addHorizontalRule) {
        final LinearLayout view = newColumn(context);
        addTitles(context, view, 22);
        view.setOnClickListener(onClickListener);
        // The title block counts as absent when neither title nor subtitle is set.
        return addSection(context, viewGroup, view.getChildCount() == 0 ? null : view, addHorizontalRule);
    }

    public View getSmallActionButtons(final Context context, ViewGroup viewGroup, View.OnClickListener onClickListener, boolean addHorizontalRule) {
        // Only CMS nodes, whose nids are positive, get a favorite box. App-made nodes, with ids of
        // 0 or below, have no row to store it in.
        if (getNodeId() <= 0) return null;
        final CheckBox favorite = new CheckBox(context);
        favorite.setText(R.string.favorite);
        favorite.setChecked("1".equals(getValue(NODE_KEY.IS_FAVORITE)));
        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both the in-memory value and the database row are updated, so this node and any
                // later load of the nid agree.
                setValue(NODE_KEY.IS_FAVORITE, isChecked ? 1 : 0);
                BarzDbAdapter.setLocalValue(context, getNodeId(), NODE_KEY.IS_FAVORITE, isChecked ? 1 : 0);
            }
        });
        return addSection(context, viewGroup, favorite, addHorizontalRule);
    }

    public View getTimeView(Context context, ViewGroup viewGroup, boolean addHorizontalRule) {
        return addSection(context, viewGroup, newText(context, getValue(NODE_KEY.TIME), 16), addHorizontalRule);
    }

    public View getStaticMapView(final Context context, ViewGroup viewGroup, View.OnClickListener onClickListener, boolean addHorizontalRule) {
        final boolean hasCoordinates = Strings.isNotEmpty(getValue(NODE_KEY.LATITUDE)) && Strings.isNotEmpty(getValue(NODE_KEY.LONGITUDE));
        // With coordinates, the map centers on them. Without them it uses "0,0", which geo URIs
        // treat as "search by the query". E.g. only the address "1 Main St" gives
        // geo:0,0?q=1%20Main%20St.
        final String place = hasCoordinates ? getValue(NODE_KEY.LATITUDE) + "," + getValue(NODE_KEY.LONGITUDE) : "0,0";
        // The address is the search text when set, else the coordinates, e.g. lat "40.1", lon
        // "-3.2" give geo:40.1,-3.2?q=40.1%2C-3.2.
        final String query = getValue(NODE_KEY.ADDRESS, place);
        // Returns before any view is built when there are no coordinates and no address.
        if (!hasCoordinates && Strings.isEmpty(getValue(NODE_KEY.ADDRESS))) return null;
        final TextView view = newText(context, query, 16);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + Uri.encode(query))));
            }
        });
        return addSection(context, viewGroup, view, addHorizontalRule);
    }

    public View getBodyView(Context context, ViewGroup viewGroup, boolean addHorizontalRule) {
        final TextView view = newText(context, getValue(NODE_KEY.BODY), 16);
        // newText is only used to skip an empty body. The text is then replaced with the body
        // parsed as HTML, so tags are rendered rather than shown.
        if (view != null) view.setText(Html.fromHtml(getValue(NODE_KEY.BODY)));
        return addSection(context, viewGroup, view, addHorizontalRule);
    }

    public View getPriceView(Context context, ViewGroup viewGroup, boolean addHorizontalRule) {
        return addSection(context, viewGroup, newText(context, getValue(NODE_KEY.PRICE), 18), addHorizontalRule);
    }

    /** Links to the node's Facebook, Instagram and Yelp pages, each a name or an address. */
    public View getSocialButtonsView(Context context, View.OnClickListener onClickListener, ViewGroup viewGroup, boolean addHorizontalRule) {
        final LinearLayout view = new LinearLayout(context);
        // Buttons are added only for the pages that are set. The row counts as absent when none
        // are.
        addLinkButton(context, view, "Facebook", "https://www.facebook.com/", getValue(NODE_KEY.FACEBOOK_PAGE));
        addLinkButton(context, view, "Instagram", "https://www.instagram.com/", getValue(NODE_KEY.INSTAGRAM_ID));
        addLinkButton(context, view, "Yelp", "https://www.yelp.com/biz/", getValue(NODE_KEY.YELP_ID));
        return addSection(context, viewGroup, view.getChildCount() == 0 ? null : view, addHorizontalRule);
    }

    private static void addLinkButton(Context context, ViewGroup viewGroup, String name, String site, String page) {
        if (Strings.isEmpty(page)) return;
        final Button button = new Button(context);
        button.setText(name);
        final Runnable open = Intents.openUrlRunnable(context, page.startsWith("http") ? page : site + page, name, null, true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open.run();
            }
        });
        viewGroup.addView(button);
    }

    public View getTwitterView(final Context context, View.OnClickListener onClickListener, ViewGroup viewGroup, boolean addHorizontalRule) {
        final String twitterId = getValue(NODE_KEY.TWITTER_ID);
        if (Strings.isEmpty(twitterId)) return null;
        final Button button = new Button(context);
        button.setText("Twitter");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed node is made fresh on each click and passed whole through the Intent,
                // so it never needs a nid or a NodeCache entry.
                BaseActivity.startWithNode(context, new HelperNodes.TwitterFeedNode(getValue(NODE_KEY.TITLE), "https://twitter.com/" + twitterId), false);
            }
        });
        return addSection(context, viewGroup, button, addHorizontalRule);
    }

    public View getMightAlsoLike(Context context, View.OnClickListener onClickListener, ViewGroup viewGroup, boolean addHorizontalRule) {
        final LinearLayout view = newColumn(context);
        // Related nodes come from the comma-separated nids in RELATIONSHIPS, loaded from the
        // database. Missing ones are skipped.
        for (Node related : getNodes(context, getValue(NODE_KEY.RELATIONSHIPS))) {
            final View row = related.getListViewView(context);
            row.setOnClickListener(related.getOnSelectedListener(context));
            view.addView(row);
        }
        if (view.getChildCount() == 0) return null;
        // The heading is inserted at index 0 only after rows exist, so a node with no related
        // nodes shows no heading.
        view.addView(newText(context, context.getString(R.string.might_also_like), 18), 0);
        return addSection(context, viewGroup, view, addHorizontalRule);
    }

    public View getRawJsonView(Context context, ViewGroup viewGroup) {
        if (!BarzApplication.DEBUG) return null;
        // Shown only in debug builds, as a dump of every stored value.
        return addSection(context, viewGroup, newText(context, new JSONObject(values).toString(), 12), false);
    }

    public View getHorizontalRule(Context context) {
        final View rule = new View(context);
        rule.setBackgroundColor(Color.LTGRAY);
        // A full-width rule one pixel high.
        rule.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return rule;
    }

    protected String getImage() {
        final String images = getValue(NODE_KEY.IMAGES);
        // The first of the comma-separated images, trimmed, e.g. "a.jpg, b.jpg" gives "a.jpg". No
        // IMAGES value gives null.
        return images == null ? null : images.split(",")[0].trim();
    }

    protected static ArrayList<Node> getNodes(Context context, String nids) {
        final ArrayList<Node> nodes = new ArrayList<>();
        if (Strings.isEmpty(nids)) return nodes;
        for (String nid : nids.split(",")) {
            // Each entry is trimmed before parsing, so "3, 7" works. A non-numeric entry throws
            // NumberFormatException. Order follows the string.
            final Node node = BarzDbAdapter.getNode(context, Integer.parseInt(nid.trim()));
            if (node != null) nodes.add(node);
        }
        return nodes;
    }

    protected View addSection(Context context, ViewGroup viewGroup, View view, boolean addHorizontalRule) {
        // Nothing is added when either the group or the view is null. The view is still returned,
        // so callers can use it themselves.
        if (viewGroup != null && view != null) {
            viewGroup.addView(view);
            if (addHorizontalRule) viewGroup.addView(getHorizontalRule(context));
        }
        return view;
    }

    private void addTitles(Context context, ViewGroup viewGroup, int titleSp) {
        addSection(context, viewGroup, newText(context, getValue(NODE_KEY.TITLE), titleSp), false);
        // The subtitle is 4 sp smaller than the title, e.g. 18 and 14 in list rows. Each one is
        // skipped when empty.
        addSection(context, viewGroup, newText(context, getValue(NODE_KEY.NODE_SUBTITLE), titleSp - 4), false);
    }

    private static LinearLayout newColumn(Context context) {
        final LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    protected static TextView newText(Context context, String text, int sp) {
        // Null for null or empty text. Section methods rely on this to drop sections the node has
        // no value for.
        if (Strings.isEmpty(text)) return null;
        final TextView textView = new TextView(context);
        final int pad = spacing(context);
        // Full spacing at the sides and half spacing above and below.
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        textView.setTextSize(sp);
        textView.setText(text);
        return textView;
    }

    protected static int spacing(Context context) {
        return UI.getPixelsFromResource(context, R.dimen.node_default_spacing);
    }
}
