// Stand-in for Firebase's FirebaseTooManyRequestsException: a call refused for coming too often.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
