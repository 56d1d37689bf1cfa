/*
 * Hosts either one Node or one BaseFragment, chosen from the starting Intent's extras, inside the
 * fragment_wrapper frame under a toolbar tinted with the app's main color. The static start
 * methods build those intents, and startWithNodeId resolves a nid through NodeCache first and the
 * database second. showNode renders a node in one of three ways: a TwitterFeedNode as a
 * WebviewFragment, a CategoryNode as its child nodes in rows or a two-column grid, and any other
 * node as its detail view. Fragments report back through onFragmentInteraction. A category flagged
 * for refresh restarts LinkNode.BookmarksFetcher each time the activity comes back to the
 * foreground.
 */
package com.dalvavan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalvavan.android.R;
import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.fragment.BaseFragment;
import com.dalvavan.android.fragment.WebviewFragment;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.HelperNodes;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.UI.UI;

/**
 * Shows one node (a category as a list or grid, any other node as its detail view) or one
 * fragment, named by its class.
 */
public class BaseActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener {
    /**
     * Extra keys shared by the start methods and onCreate. When an intent carries both a node and
     * a fragment, the node wins. A title extra set for a node start would be overwritten, because
     * showNode sets the title again from the node.
     */
    private static final String EXTRA_NODE = "node";
    private static final String EXTRA_FRAGMENT = "fragment";
    private static final String EXTRA_ARGS = "args";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_IS_ROOT = "isRoot";
    /**
     * Cells per grid row. It is also each row's weight sum, so every cell gets weight 1 of 2 and
     * half the width.
     */
    private static final int GRID_COLUMNS = 2;
    /**
     * The node being shown: the intent's node, or the last one passed to reloadWithNode. onResume
     * reads it to decide whether to refresh.
     */
    private Node node;
    /**
     * False until the first onResume has run. This lets the resume that follows onCreate pass
     * without a refresh.
     */
    private boolean resumedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_node);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(UI.getMainAppColor());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra(EXTRA_IS_ROOT, false));

        BarzApplication.sendErrorReportIfExists(this);

        // Set before showNode, which replaces it with the node's own title. It therefore only
        // survives for fragment starts.
        if (getIntent().hasExtra(EXTRA_TITLE)) setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        node = (Node) getIntent().getSerializableExtra(EXTRA_NODE);
        if (node != null) {
            showNode(node);
        } else if (savedInstanceState == null) {
            // The fragment is only added on a fresh start. After recreation the fragment manager
            // restores it into fragment_wrapper itself, and adding it again would stack a second
            // copy. The node path, by contrast, rebuilds its plain views on every create.
            showFragment(getIntent().getStringExtra(EXTRA_FRAGMENT), getIntent().getBundleExtra(EXTRA_ARGS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only on later resumes, for example after returning from a child screen, and only
        // for a category that asked for it with setShouldRefreshOnResume(true).
        if (resumedBefore && node instanceof CategoryNode && ((CategoryNode) node).shouldRefreshOnResume()) {
            new LinkNode.BookmarksFetcher(this, true).execute();
        }
        resumedBefore = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen, so it returns to whatever started it rather than to a
        // declared parent.
        finish();
        return true;
    }

    public void reloadWithNode(Node node) {
        // Clears open dialogs, then redraws with the given node. The field is updated too, so
        // later onResume checks look at the new node.
        DialogManager.removeAllDialogs();
        this.node = node;
        showNode(node);
    }

    @Override
    public void onFragmentInteraction(int what, String value) {
        // Only code 1, a new action bar title, is handled; every other code is ignored.
        if (what == 1) setTitle(value);
    }

    private void showNode(Node node) {
        setTitle(node.getValue(NODE_KEY.TITLE));
        // Twitter feed nodes bypass the view building below. Their URL goes to a WebviewFragment,
        // which replaces the wrapper's content.
        if (node instanceof HelperNodes.TwitterFeedNode) {
            final Bundle args = new Bundle();
            args.putString(WebviewFragment.URL_KEY, node.getValue(NODE_KEY.URL));
            showFragment(WebviewFragment.class.getName(), args);
            return;
        }
        // A fresh scroll view with a vertical LinearLayout as its first child replaces whatever
        // the wrapper held. Calling showNode again, as reloadWithNode does, therefore redraws
        // instead of appending.
        final ScrollView scrollView = UI.getScrollViewWithLinearLayout(this, 0);
        final LinearLayout content = (LinearLayout) scrollView.getChildAt(0);
        final FrameLayout wrapper = findViewById(R.id.fragment_wrapper);
        wrapper.removeAllViews();
        wrapper.addView(scrollView);
        if (node instanceof CategoryNode) {
            showContentNodes((CategoryNode) node, content);
        } else {
            // The fragment and click-listener arguments are null. The node's sections are added
            // straight into content.
            node.getDetailView(this, null, content, null);
        }
    }

    private void showContentNodes(CategoryNode category, LinearLayout content) {
        // The row still taking grid cells, or null when the next grid item must open a new row.
        LinearLayout gridRow = null;
        for (Node item : category.getContentNodes(this)) {
            item.moreToDosWithContext(this);
            final View view = category.isGrid() ? item.getGridView(this, true) : item.getListViewView(this);
            view.setOnClickListener(item.getOnSelectedListener(this));
            // In a list every item takes its own row. In a grid, an item that asks for its own row
            // does too. gridRow is reset so the following grid item starts a new row, e.g. items
            // A, B, C (own row), D give the rows [A B], [C], [D].
            if (!category.isGrid() || item.requiresItsOwnRowInListviews()) {
                content.addView(view);
                gridRow = null;
                continue;
            }
            // A new row is opened when none is open or the open one already has GRID_COLUMNS
            // cells. Five plain items give [1 2], [3 4], [5], and the last cell keeps half the
            // width.
            if (gridRow == null || gridRow.getChildCount() == GRID_COLUMNS) {
                gridRow = new LinearLayout(this);
                gridRow.setWeightSum(GRID_COLUMNS);
                content.addView(gridRow);
            }
            // Width 0 with weight 1 makes every cell take an equal share of the row's weight sum.
            gridRow.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void showFragment(String className, Bundle args) {
        final BaseFragment fragment;
        try {
            // The class is found by name and made through its public no-argument constructor. A
            // missing class, a null name, a failing constructor or a class that is not a
            // BaseFragment all land in the catch.
            fragment = (BaseFragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            L.p("Cannot show fragment " + className + ": " + e);
            // Shows the "screen not found" dialog instead of leaving an empty screen. The flags
            // suggest the dialog also closes the activity.
            DialogManager.showOkDialogAndClose(this, R.string.screen_not_found, false, true);
            return;
        }
        fragment.setArguments(args);
        // Hides the toolbar before the commit, for fragments that draw their own top bar.
        if (fragment.shouldHideToolbar()) findViewById(R.id.toolbar).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_wrapper, fragment).commit();
    }

    public static void startWithNode(Context context, Node node, boolean isRoot) {
        context.startActivity(nodeIntent(context, node, isRoot));
    }

    private static Intent nodeIntent(Context context, Node node, boolean isRoot) {
        // The node travels as a Serializable extra, so the new activity gets a deserialized node
        // that includes fields not kept in the database, such as a category's added nodes.
        return new Intent(context, BaseActivity.class).putExtra(EXTRA_NODE, node).putExtra(EXTRA_IS_ROOT, isRoot);
    }

    public static void startWithNodeId(Context context, int nid, boolean finishCaller, boolean isRoot) {
        startWithNodeId(context, nid, finishCaller, isRoot, false, false);
    }

    /** Opens the node of that nid: one the app made (NodeCache), else a CMS node. */
    public static void startWithNodeId(Context context, int nid, boolean finishCaller, boolean isRoot,
                                       boolean clearTask, boolean openedOnLaunch) {
        L.p("Opening node " + nid + (openedOnLaunch ? ", asked for on launch" : ""));
        // NodeCache is checked first, so nodes the app made itself, with negative ids from
        // HelperNodes, open too. CMS nodes fall through to the database.
        Node node = NodeCache.getNode(nid);
        if (node == null) node = BarzDbAdapter.getNode(context, nid);
        // An unknown nid shows an error dialog and starts nothing. In that case the caller is not
        // finished even when finishCaller is set.
        if (node == null) {
            DialogManager.showOkDialog(context, R.string.could_not_load_node, true, null, true);
            return;
        }
        final Intent intent = nodeIntent(context, node, isRoot);
        // NEW_TASK with CLEAR_TASK makes this node the root of a fresh task and drops the
        // activities behind it.
        if (clearTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The caller can only be finished when the context is an Activity. Other contexts just
        // start the new screen.
        if (finishCaller && context instanceof Activity) ((Activity) context).finish();
    }

    public static void startWithFragment(Context context, String className) {
        startWithFragment(context, className, null, null);
    }

    public static void startWithFragment(Context context, String className, Bundle args, String title) {
        // A null args bundle is allowed. BaseFragment then falls back to an empty Bundle once
        // attached.
        final Intent intent = new Intent(context, BaseActivity.class).putExtra(EXTRA_FRAGMENT, className).putExtra(EXTRA_ARGS, args);
        if (title != null) intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }
}
