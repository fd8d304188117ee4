/*
 * Background loop that reports one magnetic card result, or a timeout or error, to
 * A920Utils.handler and then ends.
 */
package com.runner;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.pax.dal.entity.TrackData;

/**
 * Polls the card reader once a second for about ten seconds, then sends a message to
 * A920Utils.handler. What 2 carries is card data; what 0 carries is "not detected" or the
 * reader's error.
 */
class MagReadThread extends Thread {

    @Override
    public void run()
    {
        super.run();
        // Counts only the one-second sleeps, in milliseconds. With limitTime 10000 the thread
        // sleeps ten times and then reports what 0; time spent checking or reading is not counted.
        long timeToExit = 0;
        // Thread.interrupted clears the flag, and an interrupted thread ends without sending any
        // message.
        while( !Thread.interrupted() )
        {
            TrackData trackData;
            try
            {
                Log.d("Runnable", "Thread was  " + String.valueOf(timeToExit));
                if(MagTest.getInstance().isSwiped())
                {
                    trackData = MagTest.getInstance().read();
                    // A null read repolls at once, with no sleep and no time counted.
                    if( trackData == null )
                    {
                        continue;
                    }

                    Log.d("Runnable", "Cartao detectado.");
                    String cardData = "";
                    // Result code 0 sends nothing and does not end the loop, so polling goes on.
                    // Otherwise each set bit adds a track followed by a semicolon: bit 1 adds
                    // track 1, bit 2 adds track 2 and bit 4 adds track 3. Example: code 3 gives
                    // track1;track2;.
                    if( trackData.getResultCode() == 0 ) {
                        Log.d("Runnable", "1");
                    }
                    else {
                        if( (trackData.getResultCode() & 1) == 1)
                        {
                            Log.d("Runnable", "2");
                            cardData += trackData.getTrack1()+";";
                        }
                        if( (trackData.getResultCode() & 2) == 2)
                        {
                            Log.d("Runnable", "3");
                            cardData += trackData.getTrack2()+";";
                        }
                        if( (trackData.getResultCode() & 4) == 4)
                        {
                            Log.d("Runnable", "4");
                            cardData += trackData.getTrack3()+";";
                        }
                        Log.d("Runnable", cardData);
                        Message.obtain(A920Utils.handler, 2, cardData).sendToTarget();
                        break;
                    }
                }
                else
                {
                    if (timeToExit < A920Utils.limitTime){
                        timeToExit = timeToExit + 1000;
                        SystemClock.sleep(1000);
                    } else
                    {
                        Message.obtain(A920Utils.handler, 0, "Cartão não detectado.").sendToTarget();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, for example from MagTest.getInstance, counts as one idle second,
                // so errors and idle polls share the same time limit.
                Log.e("MAG", "Erro Mag: " + e.getMessage());
                if (timeToExit < A920Utils.limitTime){
                    timeToExit = timeToExit + 1000;
                    SystemClock.sleep(1000);
                } else
                {
                    Message.obtain(A920Utils.handler, 0, "Erro Mag: " + e.getMessage()).sendToTarget();
                    break;
                }
            }
        }
    }
}
