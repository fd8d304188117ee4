// Stand-in for Firebase's InstanceIdResult: this install's token.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult also has getId; this stub offers only getToken.
 */
public interface InstanceIdResult {
    String getToken();
}
