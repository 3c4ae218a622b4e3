// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn: signing in grants the scopes asked for; the account is kept for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String EXTRA_SCOPES = "scopes";
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        ArrayList<String> scopes = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes == null) {
            // Fails with a plain Exception, where the library fails with an ApiException, so
            // reading a status code from it fails.
            return Tasks.forException(new Exception("Sign-in failed"));
        }
        Set<Scope> granted = new HashSet<Scope>();
        for (String scope : scopes) {
            granted.add(new Scope(scope));
        }
        lastAccount = new GoogleSignInAccount(granted);
        return Tasks.forResult(lastAccount);
    }
}
