// Stand-in for the PAX DAL's MagDevException: the mag device refused a call.
package com.pax.dal.exceptions;

public class MagDevException extends Exception {
    public MagDevException(String message) {
        super(message);
    }
}
