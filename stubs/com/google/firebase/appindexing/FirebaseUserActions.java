// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.FirebaseUserActions: accepts the start and end of user actions and sends nothing.
package com.google.firebase.appindexing;

/** The real start and end return a Task; the app ignores it, so these return nothing. */
public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    private FirebaseUserActions() {
    }

    public static synchronized FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
