/*
 * Initialises the default Firebase app from the given context.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class FirebaseConfig {

    public static void config(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
