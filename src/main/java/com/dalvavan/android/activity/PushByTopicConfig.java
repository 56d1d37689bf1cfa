/*
 * Lets the user pick which push-notification subjects to follow. The full subject list comes from
 * a comma-separated config pref, and the chosen ones are kept as a comma-separated string under
 * "push_by_subject_selected_items". onCreate builds one checkbox row per subject and ticks those
 * already saved. Toggling a row calls signupOrUnsignupForSubject, which changes the Firebase topic
 * subscription and rewrites the saved list. signUpForAllSubjects is the static entry used outside
 * this screen to subscribe to every subject once per install.
 */
package com.dalvavan.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class PushByTopicConfig extends AppCompatActivity {
    /**
     * Separator for both the configured subject list and the saved selection string; strings are
     * split on it when read and joined with it when written.
     */
    private final static String DELIMITER = ",";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_node);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_push_by_topic);

        if (toolbar != null) {
            toolbar.setBackgroundColor(UI.getMainAppColor());
        }

        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(UI.getActionBarColorDrawable());
        }

        // With no configured subjects there is nothing to list, so an OK dialog is shown with a
        // runnable from Intents.getEndActivityRunnable, and onCreate returns before any rows are
        // built.
        if (Strings.isEmpty(Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm()))) {
            final Runnable end = Intents.getEndActivityRunnable(this);
            DialogManager.showOkDialog(this, R.string.push_by_topic_none_found, false, end, true);
            return;
        }

        final ArrayList<String> allSubjects = getAllSubjects();
        final ArrayList<String> selectedSubjects = getSelectedSubjects();

        // The code relies on the scroll view's first child being a LinearLayout; the description
        // and every subject row are added to that child.
        final ScrollView scrollViewWithLinearLayout = UI.getScrollViewWithLinearLayout(this, 0);
        final FrameLayout wrapper = findViewById(R.id.fragment_wrapper);
        wrapper.addView(scrollViewWithLinearLayout);

        final TextView textView = new TextView(this);
        textView.setText(R.string.push_by_topic_description);

        int pad = UI.getPixelsFromResource(this, R.dimen.node_default_spacing);
        textView.setPadding(pad,pad,pad,pad);
        ((LinearLayout)scrollViewWithLinearLayout.getChildAt(0)).addView(textView);

        for (String subj : allSubjects) {
            final LinearLayout linear = (LinearLayout) LinearLayout.inflate(this, R.layout.push_by_topic_item, null);

            final CheckBox checkBox = linear.findViewById(R.id.checkbox);
            // The subject is stored on the checkbox so the listener can read it back from
            // buttonView.
            checkBox.setTag(subj);
            // The initial state comes from the saved selection, not from Firebase. setChecked runs
            // before the listener is attached, so building the list makes no subscribe calls.
            if (selectedSubjects.contains(subj)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final String subj = buttonView.getTag().toString();
                    signupOrUnsignupForSubject(subj, isChecked);
                    if (isChecked) {
                        Toast.makeText(PushByTopicConfig.this, "Suscribed to " + subj, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PushByTopicConfig.this, "Unsuscribed to " + subj, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            final TextView title = linear.findViewById(R.id.title);
            title.setText(subj);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label toggles the checkbox through performClick, which fires the
                    // same change listener, so the label and the box act as one control.
                    checkBox.performClick();
                }
            });

            ((LinearLayout)scrollViewWithLinearLayout.getChildAt(0)).addView(linear);
        }

    }

    /**
     * Every run of characters outside letters, digits and - _ . ~ % is stripped for the Firebase
     * topic, so "Sports & Music" subscribes to "SportsMusic", while the saved list keeps "Sports &
     * Music" as shown on screen.
     */
    private static void signupOrUnsignupForSubject(String subj, boolean toSignUp) {
        // topic names only allow a restricted character set
        final String topic = subj.replaceAll("[^a-zA-Z0-9-_.~%]+","");

        if (toSignUp) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }

        // The list is re-read from prefs on each call rather than taken from the screen. The
        // contains checks keep it free of duplicates when a subject is added twice, and leave it
        // unchanged when an absent subject is removed.
        final ArrayList<String> selectedSubjects = getSelectedSubjects();
        if (toSignUp) {
            if (!selectedSubjects.contains(subj)) {
                selectedSubjects.add(subj);
            }
        } else /*unsub*/ {
            if (selectedSubjects.contains(subj)) {
                selectedSubjects.remove(subj);
            }
        }

        // For example, ["News", "Sports"] is saved as "News,Sports"; an empty list saves an empty
        // string, which getSelectedSubjects reads back as no selection.
        final String selectedSubjectsStr = TextUtils.join(DELIMITER, selectedSubjects);
        Prefs.setPref("push_by_subject_selected_items", selectedSubjectsStr);
    }

    private static ArrayList<String> getAllSubjects() {
        final ArrayList<String> list = new ArrayList<>();
        final String allItemsStr = Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm());

        if (Strings.isNotEmpty(allItemsStr)) {
            // Each entry is trimmed, so "News, Sports" yields "News" and "Sports"; these trimmed
            // names are the ones later saved as selected.
            final String[] items = allItemsStr.split(DELIMITER);
            for (String subj : items) {
                list.add(subj.trim());
            }
        }

        return list;
    }

    private static ArrayList<String> getSelectedSubjects() {
        final ArrayList<String> list = new ArrayList<>();
        final String selectedItemsStr = Prefs.getString("push_by_subject_selected_items");
        if (Strings.isNotEmpty(selectedItemsStr)) {
            final String[] items = selectedItemsStr.split(DELIMITER);
            for (String subj : items) {
                // No trimming is done here: the saved entries were written from already-trimmed
                // names, so they compare equal to those returned by getAllSubjects.
                list.add(subj);
            }
        }
        return list;
    }

    public static void signUpForAllSubjects() {
        // Runs once per install. The flag is set before subscribing, so later calls return at once
        // even if the subject list was empty the first time.
        if (Prefs.getBoolean("is_not_first_use", false)) {
            return;
        }

        Prefs.setPref("is_not_first_use", true);

        final ArrayList<String> allSubjects = getAllSubjects();
        for (String subj : allSubjects) {
            signupOrUnsignupForSubject(subj, true);
        }
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, PushByTopicConfig.class);
        context.startActivity(intent);
    }

}
