/*
 * Keeps one IMag from A920Utils.iDal for the whole process and turns each MagDevException into a
 * log line.
 */
package com.runner;

import android.util.Log;

import com.pax.dal.IMag;
import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

/**
 * Singleton wrapper around the terminal's magnetic card reader.
 */
class MagTest {

    private IMag iMag;
    private static MagTest magTest = null;

    /**
     * A920Utils.iDal must be set first. If getMag throws, getInstance throws and leaves magTest
     * null, so the next call tries again.
     */
    private MagTest() throws Exception {
        iMag = A920Utils.iDal.getMag();
    }

    public static MagTest getInstance() throws Exception
    {
        if( magTest == null )
            magTest = new MagTest();

        return magTest;
    }

    /**
     * Open, close and reset only log failures, so callers cannot tell whether they worked.
     */
    public void open(){
        try {
            iMag.open();
            Log.d("MAG","MAG Open OK");
        } catch (MagDevException e) {
            Log.e("MAG","MAG Open Erro: " +e.getMessage());
        }
    }

    public void close(){
        try {
            iMag.close();
            Log.d("MAG","MAG Close OK");
        } catch (MagDevException e) {
            Log.e("MAG","MAG Close Erro: " +e.getMessage());
        }
    }

    public void reset(){
        try {
            iMag.reset();
            Log.d("MAG","MAG Reset OK");
        } catch (MagDevException e) {
            Log.e("MAG","MAG Reset Erro: " +e.getMessage());
        }
    }

    /**
     * A device error returns false, the same as when no card is swiped.
     */
    public boolean isSwiped(){
        try {
            boolean swiped = iMag.isSwiped();
            Log.d("MAG","MAG Swipe OK");
            return swiped;
        } catch (MagDevException e) {
            Log.e("MAG","MAG Swipe Erro: " +e.getMessage());
        }
        return false;
    }

    /**
     * Returns null when the read fails; MagReadThread treats null as nothing read and polls again.
     */
    public TrackData read(){
        TrackData trackData = null;
        try {
            trackData = iMag.read();
            Log.d("MAG","MAG Read OK");
        } catch (MagDevException e) {
            Log.e("MAG","MAG Read Erro: " +e.getMessage());
        }
        return trackData;
    }
}
