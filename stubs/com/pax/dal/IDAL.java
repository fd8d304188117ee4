// Stand-in for the PAX terminal's DAL entry point: hands out the terminal's devices.
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();

    IIcc getIcc();

    IMag getMag();
}
