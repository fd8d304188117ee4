/*
 * Creates, on first use, one shared wrapper around the card reader that A920Utils.iDal provides,
 * with detect, init and close for a slot. Each method logs the device exception and reports false,
 * null or nothing instead of throwing; only getInstance passes on construction failures.
 */
package com.runner;

import android.util.Log;

import com.pax.dal.IIcc;
import com.pax.dal.exceptions.IccDevException;

class IccTest {

    private static final String TAG_ICC = "ICC";

    private IIcc icc;

    private IccTest()throws Exception {
        icc = A920Utils.iDal.getIcc();
    }

    private static IccTest iccTest;

    public static IccTest getInstance()throws Exception {
        if (iccTest == null) {
            iccTest = new IccTest();
        }
        return iccTest;
    }

    /**
     * 检测IC卡
     */
    public boolean detect(byte slot) {
        // Stays false when detect throws, so a device error looks the same as an empty slot.
        boolean isCardInside = false;
        try {
            isCardInside = icc.detect(slot);
            Log.d(TAG_ICC,"ICC Detect OK");
        } catch (IccDevException e) {
            Log.e(TAG_ICC,"ICC Detect Erro: "+e.getMessage());
        }
        return  isCardInside;
    }

    /**
     * 初始化IC卡
     */
    public byte[] init(byte slot) {
        try {
            Log.d(TAG_ICC,"ICC Init OK");
            byte[] atr = icc.init(slot);
            return atr;
        } catch (IccDevException e) {
            Log.e(TAG_ICC,"ICC Init Erro: "+e.getMessage());
        }
        return null;
    }

    /**
     * 关闭IC卡
     */
    public void close(byte slot) {
        try {
            icc.close(slot);
            Log.d(TAG_ICC,"ICC Close OK");
        } catch (IccDevException e) {
            Log.e(TAG_ICC,"ICC Close Erro: "+e.getMessage());
        }
    }
}
