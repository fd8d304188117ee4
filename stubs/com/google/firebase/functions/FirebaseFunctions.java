// Stand-in for Firebase's callable Cloud Functions client (the Firebase servers can't be had here):
// a function is reached at <origin>/<name>, the origin read from the system property
// "firebase.functions.origin" (by default this machine, where a functions emulator listens).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(System.getProperty("firebase.functions.origin", "http://localhost:5001") + "/" + name);
    }
}
