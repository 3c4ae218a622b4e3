// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient: its sign-in intent opens the stand-in sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<String>();
        for (int i = 0; i < options.scopes.size(); i++) {
            scopes.add(options.scopes.get(i).getScopeUri());
        }
        return new Intent(activity, SignInHubActivity.class).putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
    }
}
