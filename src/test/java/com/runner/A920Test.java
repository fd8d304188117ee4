/*
 * Tests the A920Utils printer, light and card reader actions against the terminal held in
 * A920Utils.iDal, plus a round trip through Version. Printing is checked through the last message
 * logged under the PaxPrinter tag. Card reads answer from another thread with a
 * javascript:execFuncOnTarget(...) URL, so read polls for it and parses its JSON argument.
 */
package com.runner;

import static org.junit.Assert.assertEquals;

import com.pax.dal.StandInTerminal;
import com.pax.neptunelite.serviceinterface.Version;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The POS terminal jobs, on the terminal stand-in. */
public class A920Test extends AppTest {
    private StandInTerminal pos() {
        return (StandInTerminal) A920Utils.iDal;
    }

    private String printout() {
        List<ShadowLog.LogItem> pages = ShadowLog.getLogsForTag("PaxPrinter");
        // Each print job logs one message, so the last one belongs to the job just run. With an
        // empty log, get(-1) throws.
        return pages.get(pages.size() - 1).msg;
    }

    /** Starts a read and waits (bounded) for the reader thread's answer to reach the page. */
    private JSONObject read(String action) throws Exception {
        // Loading about:blank first clears the last URL, so a new answer can be told apart from an
        // earlier one.
        app.appView.loadUrl("about:blank");
        exec("A920Utils", action, "win", "ok", new JSONArray(), "err", new JSONArray());
        // Polls at most 500 times, 10 ms apart, so about 5 s. If no answer comes, the parse below
        // fails on about:blank.
        for (int i = 0; i < 500 && lastUrl().equals("about:blank"); i++) Thread.sleep(10);
        String url = lastUrl();
        // Strips the prefix and the closing parenthesis, leaving a JSON object with funName and
        // funArgs.
        return new JSONObject(url.substring("javascript:execFuncOnTarget(".length(), url.length() - 1));
    }

    private static String arg0(JSONObject answer) throws Exception {
        // funArgs[0] holds the data or message the job put into the first parameter.
        return answer.getJSONArray("funArgs").getString(0);
    }

    @Test
    public void printTextPrintsWithFontGrayAndFeed() throws Exception {
        exec("A920Utils", "printText", "Total: R$ 10,00");
        // The expected log lists the printer calls in order: font, gray level 4, the text, then a
        // paper step of 120.
        assertEquals("[font FONT_8_16 FONT_16_16]\n[gray 4]\nTotal: R$ 10,00\n[step 120]\n", printout());
    }

    @Test
    public void printQrCodePrintsTheGeneratedCode() throws Exception {
        String png = exec("BarcodeUtils", "generate", "https://example.com/pedido/1");
        exec("A920Utils", "printQrCode", png);
        // The PNG from BarcodeUtils is printed as a 2000x2000 bitmap between the same gray and
        // step calls.
        assertEquals("[gray 4]\n[bitmap 2000x2000]\n[step 120]\n", printout());
    }

    @Test
    public void toggleLightTurnsOnThenOff() throws Exception {
        exec("A920Utils", "toggleLight");
        assertEquals(true, pos().isLightOn());
        exec("A920Utils", "toggleLight");
        assertEquals(false, pos().isLightOn());
    }

    @Test
    public void readIccAnswersTheAtrOrNoCard() throws Exception {
        pos().insertCard(new byte[] {0x3B, 0x65, 0x00, 0x00, (byte) 0x9C});
        JSONObject answer = read("readIcc");
        assertEquals("ok", answer.getString("funName"));
        // Each answer byte becomes two upper-case hex digits plus a space, the last one included.
        assertEquals("3B 65 00 00 9C ", arg0(answer));

        pos().insertCard(null);
        answer = read("readIcc");
        assertEquals("err", answer.getString("funName"));
        assertEquals("Cartão não detectado.", arg0(answer));

        // A card that gives an empty answer gets a message of its own, different from the no-card
        // one.
        pos().insertCard(new byte[0]);
        assertEquals("Cartão sem resposta.", arg0(read("readIcc")));
    }

    @Test
    public void readMagParsesTrack1OfATwoTrackSwipeOrAnswersNoCard() throws Exception {
        pos().swipe("%B4111111111111111^SILVA/JOAO^2512101000000000?", ";4111111111111111=25121010000000?", null);
        JSONObject answer = read("readMag");
        assertEquals("ok", answer.getString("funName"));
        JSONObject card = new JSONObject(arg0(answer));
        assertEquals("4111111111111111", card.getString("num"));
        assertEquals("SILVA/JOAO", card.getString("name"));
        // The expiry field 2512 of track 1 comes back as 12/25, month first.
        assertEquals("12/25", card.getString("val"));

        // One swipe serves one read: the next read, with nothing swiped, answers the no-card
        // error.
        answer = read("readMag");
        assertEquals("err", answer.getString("funName"));
        assertEquals("Cartão não detectado.", arg0(answer));

        // Track 2 alone is not enough; without track 1 the read fails with its own message.
        pos().swipe(null, ";4111111111111111=25121010000000?", null);
        assertEquals("Cartão não lido.", arg0(read("readMag")));
    }

    @Test
    public void versionKeepsASummerDate() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with daylight saving puts the summer date under an offset while it is packed and
        // unpacked. finally restores the old zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Version v = Version.getInstance();
            assertEquals("20240701", v.unpack(v.pack(v.createEntity("20240701", 1, 2))).getDate());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
