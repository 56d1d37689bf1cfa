package com.dalvavan.android.node;

import android.content.Context;

import java.util.HashMap;

/**
 * Nodes that the app makes itself, such as RSS items, kept by nid so they can be opened like CMS
 * nodes.
 */
public class NodeCache {
    private static final HashMap<Integer, Node> nodes = new HashMap<>();

    public static synchronized void saveNode(Context context, Node node) {
        nodes.put(node.getNodeId(), node);
    }

    public static synchronized Node getNode(int nid) {
        return nodes.get(nid);
    }
}
