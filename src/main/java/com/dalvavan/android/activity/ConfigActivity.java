/*
 * Shows the app's settings as a dialog whose only item opens the push-by-topic configuration.
 */
package com.dalvavan.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalvavan.android.R;
import com.dalvavan.android.util.DialogManager;

/** The app's settings, offered as a dialog. */
public class ConfigActivity {

    /**
     * The list holds one item, so which is always 0, and any tap starts PushByTopicConfig. The
     * cancelable flag decides whether back or an outside tap can dismiss the dialog without a
     * choice.
     */
    public static void showConfigDialog(final Context context, boolean cancelable) {
        final String[] items = {context.getString(R.string.title_push_by_topic)};
        DialogManager.show(new AlertDialog.Builder(context).setTitle(R.string.settings).setCancelable(cancelable)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PushByTopicConfig.start(context);
                    }
                }), false);
    }
}
