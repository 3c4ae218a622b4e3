// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.internal.SignInHubActivity: the sign-in screen, which here signs in at once (the last signed-in account from now on) and hands back the scopes asked for.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.getSignedInAccountFromIntent(getIntent());
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }
}
