/*
 * Stores CMS nodes in one SQLite table as a single process-wide helper, reached only through the
 * static methods. saveNodes writes the nid, type and raw JSON of each node from a config dump. The
 * IS_FAVORITE and DEAL_LAST_USE columns are written only by setLocalValue. getNode reads a row
 * back into the Node subclass matching its type, and Node's cursor constructor merges those local
 * columns over the JSON. getFavoriteNodeNids lists the rows marked as favorites.
 */
package com.dalvavan.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.DealNode;
import com.dalvavan.android.node.LinkNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The CMS's nodes, one row each: the node's JSON, plus the local keys that the app sets, which a
 * later config refresh keeps.
 */
public class BarzDbAdapter extends SQLiteOpenHelper {
    private static final String TABLE = "nodes";
    public static final String JSON = "json";
    private static BarzDbAdapter instance;
    /**
     * The application context the helper was opened with. db compares against it to decide whether
     * to reopen.
     */
    private final Context appContext;

    private BarzDbAdapter(Context appContext) {
        super(appContext, "barz.db", null, 1);
        this.appContext = appContext;
    }

    /**
     * Synchronized so that threads, such as the config dump thread and the UI, share one helper.
     * The helper is rebuilt only if the application context changes, closing the old one first.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            if (instance != null) instance.close();
            instance = new BarzDbAdapter(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The nid is UNIQUE, so each CMS node has one row. IS_FAVORITE defaults to 0, and
        // DEAL_LAST_USE starts as NULL until it is set locally.
        db.execSQL("CREATE TABLE " + TABLE + " (" + NODE_KEY._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NODE_KEY.NODE_ID + " INTEGER UNIQUE NOT NULL, " + NODE_KEY.TYPE + " TEXT, " + JSON + " TEXT NOT NULL, "
                + NODE_KEY.IS_FAVORITE + " INTEGER NOT NULL DEFAULT 0, " + NODE_KEY.DEAL_LAST_USE + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds new nodes and replaces the JSON of known ones, keeping their local keys. */
    public static void saveNodes(Context context, JSONArray nodes) throws JSONException {
        // All nodes are written in one transaction. If any node lacks an integer nid, getInt
        // throws, setTransactionSuccessful is skipped and none of the batch is kept.
        final SQLiteDatabase db = db(context);
        db.beginTransaction();
        try {
            for (int i = 0; i < nodes.length(); i++) {
                final JSONObject node = nodes.getJSONObject(i);
                final ContentValues values = new ContentValues();
                // Only nid, type and JSON are put, so the update leaves the local columns of an
                // existing row untouched.
                values.put(NODE_KEY.NODE_ID.getKey(), node.getInt(NODE_KEY.NODE_ID.getKey()));
                values.put(NODE_KEY.TYPE.getKey(), node.optString(NODE_KEY.TYPE.getKey()));
                values.put(JSON, node.toString());
                // Update first, and insert only when no row had that nid. A node seen before keeps
                // its favorite flag across config refreshes.
                if (db.update(TABLE, values, NODE_KEY.NODE_ID + " = ?", new String[]{values.getAsString(NODE_KEY.NODE_ID.getKey())}) == 0) {
                    db.insertOrThrow(TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static Node getNode(Context context, int nid) {
        final Cursor cursor = db(context).query(TABLE, null, NODE_KEY.NODE_ID + " = ?", new String[]{String.valueOf(nid)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            final String type = cursor.getString(cursor.getColumnIndexOrThrow(NODE_KEY.TYPE.getKey()));
            // The stored type picks the subclass, e.g. "deal" gives a DealNode. An unknown or
            // empty type gives a plain Node.
            if (LinkNode.TYPE_STRING.equals(type)) return new LinkNode(cursor);
            if ("deal".equals(type)) return new DealNode(cursor);
            if (CategoryNode.TYPE_STRING.equals(type)) return new CategoryNode(cursor);
            return new Node(cursor);
        } finally {
            cursor.close();
        }
    }

    public static void setLocalValue(Context context, int nid, NODE_KEY key, Object value) {
        final ContentValues values = new ContentValues();
        // Every value is stored as its string form, e.g. 1 becomes "1". Node's cursor constructor
        // reads it back as that string, which getSmallActionButtons compares with "1".
        values.put(key.getKey(), String.valueOf(value));
        // Updates only. A nid with no row changes nothing and adds nothing.
        db(context).update(TABLE, values, NODE_KEY.NODE_ID + " = ?", new String[]{String.valueOf(nid)});
    }

    public static List<Integer> getFavoriteNodeNids(Context context) {
        final ArrayList<Integer> nids = new ArrayList<>();
        // Only rows whose IS_FAVORITE is 1, returned in ascending nid order.
        final Cursor cursor = db(context).query(TABLE, new String[]{NODE_KEY.NODE_ID.getKey()},
                NODE_KEY.IS_FAVORITE + " = 1", null, null, null, NODE_KEY.NODE_ID.getKey());
        while (cursor.moveToNext()) {
            nids.add(cursor.getInt(0));
        }
        cursor.close();
        return nids;
    }
}
