// Stand-in for the PAX DAL's PrinterDevException: the printer device refused a call.
package com.pax.dal.exceptions;

public class PrinterDevException extends Exception {
    public PrinterDevException(String message) {
        super(message);
    }
}
