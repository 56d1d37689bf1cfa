package com.dalvavan.android.util;

import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;

import java.text.DateFormat;
import java.util.Date;

public class Dates {

    /**
     * True inside the node's active period, ONE_TIME_START to ONE_TIME_END in milliseconds. A
     * missing bound leaves that side open.
     */
    public static boolean isHappeningNow(Node node) {
        final long now = System.currentTimeMillis();
        final String start = node.getValue(NODE_KEY.ONE_TIME_START);
        final String end = node.getValue(NODE_KEY.ONE_TIME_END);
        return (Strings.isEmpty(start) || Long.parseLong(start) <= now)
                && (Strings.isEmpty(end) || now <= Long.parseLong(end));
    }

    public static String getDateFromTimestamp(long ms) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(ms));
    }
}
