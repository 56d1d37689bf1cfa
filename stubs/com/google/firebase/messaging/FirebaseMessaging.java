/*
 * Stand-in for Firebase Cloud Messaging (see FirebaseApp): it keeps the set of subscribed topics
 * instead of telling Google's servers.
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance());
        }
        return instance;
    }

    /**
     * Records the topic at once and returns nothing, unlike Firebase, which subscribes
     * asynchronously and returns a Task.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }
}
