/*
 * Shows alert dialogs from builders and records each one in a static list so removeAllDialogs can
 * dismiss them together. Every variant funnels through show, which clears the list first when
 * removeOthers is set. The Runnable-based OK dialog removes its own entry when pressed. Other
 * dialogs stay listed until the next removeAllDialogs.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalvavan.android.R;

import java.util.ArrayList;

/**
 * Keeps the dialogs it shows so that they can all be removed at once. With removeOthers, the
 * dialogs already shown are removed first.
 */
public class DialogManager {
    /**
     * Static, so entries outlive the activities that showed them.
     */
    private static final ArrayList<Dialog> dialogs = new ArrayList<>();

    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, R.string.loading, false, false);
    }

    public static void showLoadingDialog(Context context, boolean cancelable) {
        showLoadingDialog(context, R.string.loading, cancelable, false);
    }

    /**
     * Loading dialogs have no button. They stay until removeAllDialogs runs, or until the user
     * cancels them when cancelable.
     */
    public static void showLoadingDialog(Context context, int message, boolean cancelable, boolean removeOthers) {
        show(new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable), removeOthers);
    }

    public static void showOkDialog(Context context, int message, boolean cancelable, final Runnable onOk, boolean removeOthers) {
        show(new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dropping the entry keeps a later removeAllDialogs from touching this
                        // dialog; onOk may be null.
                        dialogs.remove(dialog);
                        if (onOk != null) onOk.run();
                    }
                }), removeOthers);
    }

    /**
     * The listener goes straight to the builder, so this dialog stays listed after OK.
     */
    public static void showOkDialog(Context context, int title, int message, boolean cancelable,
                                    DialogInterface.OnClickListener onOk, boolean removeOthers) {
        show(new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, onOk), removeOthers);
    }

    /**
     * Pressing OK finishes the activity.
     */
    public static void showOkDialogAndClose(Activity activity, int message, boolean cancelable, boolean removeOthers) {
        showOkDialog(activity, message, cancelable, Intents.getEndActivityRunnable(activity), removeOthers);
    }

    public static void show(AlertDialog.Builder builder, boolean removeOthers) {
        // Clearing first leaves the new dialog as the only one tracked.
        if (removeOthers) removeAllDialogs();
        dialogs.add(builder.show());
    }

    public static void removeAllDialogs() {
        for (Dialog dialog : dialogs) {
            final Activity owner = dialog.getOwnerActivity();
            // Hidden dialogs and those whose owner activity is destroyed are not dismissed; the
            // clear below still forgets them.
            if (dialog.isShowing() && (owner == null || !owner.isDestroyed())) dialog.dismiss();
        }
        dialogs.clear();
    }
}
