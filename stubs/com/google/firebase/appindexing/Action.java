// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.Action: a user action to report (see builders.Actions).
package com.google.firebase.appindexing;

public interface Action {
}
