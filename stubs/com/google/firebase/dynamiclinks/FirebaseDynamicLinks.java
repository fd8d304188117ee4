// Stand-in for Firebase Dynamic Links (its servers can't be had here): the link is the data URI the
// intent carries; the Task's result is null when it carries none.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        Uri link = intent == null ? null : intent.getData();
        source.setResult(link == null ? null : new PendingDynamicLinkData(link));
        return source.getTask();
    }
}
