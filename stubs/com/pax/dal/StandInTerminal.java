// Stand-in for the PAX terminal that NeptuneLite's DAL drives: a printer that keeps what it is given
// and puts the printout in the log (tag "PaxPrinter") on start, a chip reader that reports a card
// only once insertCard has put one in slot 0 (one with an empty ATR does not answer), a stripe
// reader that reads only what swipe hands it while it is open, and the card light.
package com.pax.dal;

import android.graphics.Bitmap;
import android.util.Log;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.IccDevException;
import com.pax.dal.exceptions.MagDevException;
import com.pax.dal.exceptions.PrinterDevException;

public class StandInTerminal implements IDAL {
    private final Printer printer = new Printer();
    private final Icc icc = new Icc();
    private final Mag mag = new Mag();

    public IPrinter getPrinter() {
        return printer;
    }

    public IIcc getIcc() {
        return icc;
    }

    public IMag getMag() {
        return mag;
    }

    /** A person puts a chip card with this ATR in slot 0 (null takes it out; empty: a mute card). */
    public void insertCard(byte[] atr) {
        icc.card = atr;
    }

    /**
     * A person swipes a card once the stripe reader is open: each track as written on the stripe
     * ("%B...?", ";...?"; null for an unwritten one). The reader hands the data between the
     * sentinels.
     */
    public void swipe(String track1, String track2, String track3) {
        int code = (track1 != null ? 1 : 0) | (track2 != null ? 2 : 0) | (track3 != null ? 4 : 0);
        mag.hand(new TrackData(code, data(track1), data(track2), data(track3)));
    }

    private static String data(String track) {
        return track == null ? null : track.replaceAll("^[%;]|\\?.*$", "");
    }

    public boolean isLightOn() {
        return icc.lit;
    }

    static class Printer implements IPrinter {
        private StringBuilder page = new StringBuilder();
        private int dots;

        public synchronized void init() {
            page = new StringBuilder();
            dots = 0;
        }

        public int getStatus() {
            // Always 0 here, so paper out and other faults never show, unlike on a real PAX
            // printer.
            return 0;
        }

        public synchronized void fontSet(EFontTypeAscii ascii, EFontTypeExtCode extCode) {
            page.append("[font ").append(ascii).append(' ').append(extCode).append("]\n");
        }

        public synchronized void spaceSet(byte wordSpace, byte lineSpace) {
            page.append("[space ").append(wordSpace).append(' ').append(lineSpace).append("]\n");
        }

        /**
         * The charset is ignored here; a real printer encodes the string with it.
         */
        public synchronized void printStr(String str, String charset) {
            page.append(str).append('\n');
            // Each line counts as 16 dots here, whatever the font, double height or line spacing.
            dots += 16 * str.split("\n", -1).length;
        }

        public synchronized void step(int b) {
            page.append("[step ").append(b).append("]\n");
            dots += b;
        }

        public synchronized void printBitmap(Bitmap bitmap) throws PrinterDevException {
            if (bitmap == null) throw new PrinterDevException("no bitmap");
            page.append("[bitmap ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
            dots += bitmap.getHeight();
        }

        /**
         * Always answers 0 and prints nothing, so a print job never fails here.
         */
        public synchronized int start() {
            Log.i("PaxPrinter", page.toString());
            page = new StringBuilder();
            return 0;
        }

        public synchronized void leftIndent(int indent) {
            page.append("[indent ").append(indent).append("]\n");
        }

        public synchronized int getDotLine() {
            return dots;
        }

        public synchronized void setGray(int level) {
            page.append("[gray ").append(level).append("]\n");
        }

        public synchronized void doubleWidth(boolean ascii, boolean extCode) {
            page.append("[double width ").append(ascii).append(' ').append(extCode).append("]\n");
        }

        public synchronized void doubleHeight(boolean ascii, boolean extCode) {
            page.append("[double height ").append(ascii).append(' ').append(extCode).append("]\n");
        }

        public synchronized void invert(boolean invert) {
            page.append("[invert ").append(invert).append("]\n");
        }
    }

    static class Icc implements IIcc {
        volatile byte[] card;
        volatile boolean lit;

        public boolean detect(byte slot) {
            return slot == 0 && card != null;
        }

        public byte[] init(byte slot) throws IccDevException {
            byte[] atr = card;
            if (slot != 0 || atr == null) throw new IccDevException("no card in slot " + slot);
            if (atr.length == 0) throw new IccDevException("no answer to reset");
            return atr.clone();
        }

        public void close(byte slot) {
        }

        public void light(boolean on) {
            lit = on;
        }
    }

    static class Mag implements IMag {
        private boolean open;
        private TrackData inHand, read;

        synchronized void hand(TrackData card) {
            inHand = card;
        }

        public synchronized void open() {
            open = true;
        }

        public synchronized void close() {
            open = false;
            read = null;
        }

        public synchronized void reset() {
            read = null;
        }

        public synchronized boolean isSwiped() throws MagDevException {
            if (!open) throw new MagDevException("reader closed");
            if (read == null && inHand != null) {
                read = inHand;
                inHand = null;
            }
            return read != null;
        }

        public synchronized TrackData read() throws MagDevException {
            if (!open || read == null) throw new MagDevException(open ? "no card swiped" : "reader closed");
            TrackData t = read;
            read = null;
            return t;
        }
    }
}
