// Stand-in for the PAX terminal's thermal printer.
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;

/**
 * Declares the printer calls the app may make; StandInTerminal.Printer answers them by logging the
 * page on start instead of printing.
 */
public interface IPrinter {
    void init() throws PrinterDevException;

    int getStatus() throws PrinterDevException;

    void fontSet(EFontTypeAscii ascii, EFontTypeExtCode extCode) throws PrinterDevException;

    void spaceSet(byte wordSpace, byte lineSpace) throws PrinterDevException;

    void printStr(String str, String charset) throws PrinterDevException;

    void step(int b) throws PrinterDevException;

    void printBitmap(Bitmap bitmap) throws PrinterDevException;

    int start() throws PrinterDevException;

    void leftIndent(int indent) throws PrinterDevException;

    int getDotLine() throws PrinterDevException;

    void setGray(int level) throws PrinterDevException;

    void doubleWidth(boolean ascii, boolean extCode) throws PrinterDevException;

    void doubleHeight(boolean ascii, boolean extCode) throws PrinterDevException;

    void invert(boolean invert) throws PrinterDevException;
}
