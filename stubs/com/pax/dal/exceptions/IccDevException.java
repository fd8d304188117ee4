// Stand-in for the PAX DAL's IccDevException: the icc device refused a call.
package com.pax.dal.exceptions;

public class IccDevException extends Exception {
    public IccDevException(String message) {
        super(message);
    }
}
