// Stand-in for Facebook's ProfileTracker: only its type is used.
package com.facebook;

public abstract class ProfileTracker {
}
