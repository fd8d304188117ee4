// Stand-in for Google Play services' GoogleSignInClient: its sign-in screen is Android's account picker
// for Google accounts.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    @SuppressWarnings("deprecation")
    public Intent getSignInIntent() {
        GoogleSignIn.pending = options;
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false,
                null, null, null, null);
    }
}
