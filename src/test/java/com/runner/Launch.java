package com.runner;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The start example: starts the app, prints what the WebView loaded, then plays each call of the
 * file named by -Dcalls= (service TAB action TAB argsJson) through the Bridge.
 */
public class Launch extends AppTest {
    @Test
    public void run() throws Exception {
        System.out.println("loaded: " + lastUrl());
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // The limit of 3 keeps any tab inside the argument JSON in the third field; lines with
            // fewer than three fields are skipped.
            String[] call = line.split("\t", 3);
            if (call.length < 3) continue;
            String answer = app.bridge.exec(call[0], call[1], call[2]);
            System.out.println(call[0] + "." + call[1] + " -> " + answer + " | " + lastUrl());
        }
    }
}
