/*
 * Robolectric tests of the PushByTopicConfig screen and its static signUpForAllSubjects. Topics
 * come from a comma-separated CMS pref. Subscriptions are read back from the FirebaseMessaging
 * singleton. Ticking a topic must subscribe its name with the space and punctuation removed and
 * add it to a stored list. Unticking must undo both. With no topics, a dialog must appear and the
 * screen must close. The all-topics sign-up must act only on its first call.
 */
package com.dalvavan.android;

import android.view.View;
import android.widget.CheckBox;

import com.dalvavan.android.activity.PushByTopicConfig;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushByTopicConfigTest {
    /**
     * Pref key that holds the ticked topics, comma-joined in the order they were ticked, for
     * example "Sports,Local News!".
     */
    private static final String SELECTED = "push_by_subject_selected_items";

    private static void setTopics() {
        Prefs.setPref(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.beNm(), "Local News!, Sports");
    }

    private static CheckBox checkBoxOf(PushByTopicConfig screen, String topic) {
        // Climbs from the label to its parent row and takes that row's checkbox, so the label and
        // the box must share one parent.
        return (CheckBox) ((View) AppDriver.findText(screen, topic).getParent()).findViewById(R.id.checkbox);
    }

    @Test
    public void tickingATopicSubscribesItsReducedNameAndStoresTheChoice() {
        setTopics();
        Prefs.setPref(SELECTED, "Sports");
        final PushByTopicConfig screen = Robolectric.buildActivity(PushByTopicConfig.class).setup().get();
        assertTrue(checkBoxOf(screen, "Sports").isChecked());
        assertFalse(checkBoxOf(screen, "Local News!").isChecked());

        AppDriver.click(screen, "Local News!");
        assertTrue(checkBoxOf(screen, "Local News!").isChecked());
        // Only "LocalNews" is subscribed, so a topic preselected from prefs is not subscribed when
        // the screen opens.
        assertEquals(Collections.singleton("LocalNews"), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertEquals("Sports,Local News!", Prefs.getString(SELECTED));

        // Clicking the box itself, not the label, must also unsubscribe the topic and drop it from
        // the stored list.
        checkBoxOf(screen, "Local News!").performClick();
        assertEquals(Collections.emptySet(), FirebaseMessaging.getInstance().getSubscribedTopics());
        assertEquals("Sports", Prefs.getString(SELECTED));
    }

    @Test
    public void withoutTopicsTheScreenSaysSoAndCloses() {
        // No topics pref is set here, so the screen finds none.
        final PushByTopicConfig screen = Robolectric.buildActivity(PushByTopicConfig.class).setup().get();
        assertEquals(screen.getString(R.string.push_by_topic_none_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppDriver.ok();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signUpForAllSubjectsRunsOnlyOnce() {
        setTopics();
        PushByTopicConfig.signUpForAllSubjects();
        assertEquals(new TreeSet<>(Arrays.asList("LocalNews", "Sports")), FirebaseMessaging.getInstance().getSubscribedTopics());

        // Removing Sports by hand shows that the second call below subscribes nothing again.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("Sports");
        PushByTopicConfig.signUpForAllSubjects();
        assertEquals(Collections.singleton("LocalNews"), FirebaseMessaging.getInstance().getSubscribedTopics());
    }
}
