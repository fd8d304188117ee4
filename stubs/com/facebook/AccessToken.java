// Stand-in for Facebook's AccessToken: the session a login gave, for the account chosen on its screen.
package com.facebook;

import java.util.Collection;

public class AccessToken {
    private static AccessToken current;

    final String userId;
    final String accountName;
    final Collection<String> permissions;

    public AccessToken(String userId, String accountName, Collection<String> permissions) {
        this.userId = userId;
        this.accountName = accountName;
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
