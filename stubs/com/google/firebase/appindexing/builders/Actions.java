// Stand-in for Firebase App Indexing's com.google.firebase.appindexing.builders.Actions: makes the "view" action for a page.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action() {
            @Override
            public String toString() {
                return "ViewAction{name=" + name + ", url=" + url + "}";
            }
        };
    }
}
