// Stand-in for the PAX terminal's chip card reader (IC card slots and the card light).
package com.pax.dal;

import com.pax.dal.exceptions.IccDevException;

public interface IIcc {
    boolean detect(byte slot) throws IccDevException;

    byte[] init(byte slot) throws IccDevException;

    void close(byte slot) throws IccDevException;

    void light(boolean on) throws IccDevException;
}
