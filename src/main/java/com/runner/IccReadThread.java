package com.runner;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Polls slot 0 for a card about once a second and posts a single result to A920Utils.handler:
 * what=1 with the hex ATR on success, what=0 with a message on timeout or failure.
 */
class IccReadThread extends Thread {

    private static final byte ICC_SLOT = 0;
    private static final int ERROR = 0;

    @Override
    public void run() {
        super.run();
        long Chktime = 0;
        long ChkLimit = A920Utils.limitTime;
        // The loop exits through break after one outcome. An exception counts as an empty check,
        // so repeated failures end in one error message like the timeout.
        while (Thread.interrupted()==false) {
            try {
                boolean hasCard = IccTest.getInstance().detect(ICC_SLOT);
                Log.d("THREAD", "Thread was called "+String.valueOf(Chktime));

                if (hasCard) {
                    Log.d("THREAD", "Cartao detectado");
                    byte[] atr = IccTest.getInstance().init(ICC_SLOT);
                    if (atr == null) {
                        Log.e("ICC", "init ic card no response");
                        // A null ATR ends the thread with an error message to the handler.
                        Message.obtain(A920Utils.handler, ERROR ,"Cartão sem resposta.").sendToTarget();
                        return;
                    }

                    String atrHex = convertByteToString(atr);

                    // The slot is closed only on the success path, after the ATR has been copied
                    // into a string.
                    IccTest.getInstance().close(ICC_SLOT);

                    // Messagem de sucesso
                    Message m = Message.obtain();
                    m.what = 1;
                    m.obj = atrHex;
                    A920Utils.handler.sendMessage(m);
                }
                else {
                    // Roughly 10 s of polling: Chktime grows by 1000 per empty check until it
                    // reaches 10000, then one error is posted.
                    if (Chktime < ChkLimit) {
                        Chktime += 1000 ;
                        SystemClock.sleep(1000);
                        continue;
                    }
                    Message.obtain(A920Utils.handler, ERROR ,"Cartão não detectado.").sendToTarget();
                }
            } catch (Exception e) {
                Log.e("ICC", "Icc Erro: " + e.getMessage());
                if (Chktime < ChkLimit) {
                    Chktime += 1000 ;
                    SystemClock.sleep(1000);
                    continue;
                }
                Message.obtain(A920Utils.handler, ERROR ,"Icc Erro: " + e.getMessage()).sendToTarget();
            }
            break;
        }
    }

    /**
     * Converte os bytes para uma string hexadecimal
     * @param data que se deseja transformar
     * @return String
     */
    private String convertByteToString(byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            // Each byte becomes two uppercase hex digits plus a space; for example {0x3B, 0x65}
            // gives "3B 65 " with a trailing space.
            sb.append(String.format("%02X",datum));
            sb.append(" ");
        }
        return sb.toString();
    }
}
