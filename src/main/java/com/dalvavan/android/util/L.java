/*
 * Debug logging under one fixed tag, so app messages can be filtered together.
 */
package com.dalvavan.android.util;

import android.util.Log;

public class L {
    private static final String TAG = "Barz";

    public static void p(String message) {
        Log.d(TAG, message);
    }
}
