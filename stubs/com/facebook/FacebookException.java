// Stand-in for Facebook's FacebookException (the Facebook SDK and its service are not here): a failed call.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
