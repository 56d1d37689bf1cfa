/*
 * A node that lists other nodes. It takes them first from the comma-separated nids in its
 * CONTENT_NODES value, resolved through the database, then from in-memory nodes added to it.
 * BaseActivity shows it as a grid or list according to isGrid, and reruns a fetch on resume when
 * shouldRefreshOnResume is set.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalvavan.android.node.NodeKeys.NODE_KEY;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the nodes whose nids its CONTENT_NODES value names, then the nodes handed in. Its
 * default display "grid" shows them as a grid, anything else as a list.
 */
public class CategoryNode extends Node {
    public static final String TYPE_STRING = "category";
    /**
     * Nodes kept only in this object, not in CONTENT_NODES. They are serialized with the node, so
     * they survive the trip through an Intent.
     */
    private final ArrayList<Node> addedNodes = new ArrayList<>();
    private boolean shouldRefreshOnResume;

    public CategoryNode() {
        super(new HashMap<String, Object>());
    }

    public CategoryNode(Cursor cursor) {
        super(cursor);
    }

    public void addToContentNodes(ArrayList<Node> nodes) {
        addedNodes.addAll(nodes);
    }

    public void addToContentNodes(List<Integer> nids) {
        final String contentNodes = getValue(NODE_KEY.CONTENT_NODES, "");
        // Appends to the nid list, e.g. "3,7" plus [9, 12] gives "3,7,9,12". An empty list gives
        // "9,12" with no leading comma.
        setValue(NODE_KEY.CONTENT_NODES, contentNodes + (contentNodes.isEmpty() ? "" : ",") + TextUtils.join(",", nids));
    }

    public ArrayList<Node> getContentNodes(Context context) {
        // Database nodes come first, in nid order as listed, with nids that have no row dropped.
        // The added nodes follow.
        final ArrayList<Node> nodes = getNodes(context, getValue(NODE_KEY.CONTENT_NODES));
        nodes.addAll(addedNodes);
        return nodes;
    }

    public boolean isGrid() {
        // A case-insensitive "grid" picks the grid. A missing or other value shows a list.
        return "grid".equalsIgnoreCase(getValue(NODE_KEY.SORT_DEFAULT_DISPLAY));
    }

    public boolean shouldRefreshOnResume() {
        return shouldRefreshOnResume;
    }

    public void setShouldRefreshOnResume(boolean shouldRefreshOnResume) {
        this.shouldRefreshOnResume = shouldRefreshOnResume;
    }
}
