// Stand-in for Google Play services' OnFailureListener: told when a Task ends.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
