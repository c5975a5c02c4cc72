package org.microemu.cldc.flaky;

import java.io.IOException;

/**
 * MicroEmulator's handler for flaky: URLs, a network whose every request fails with the message
 * that its URL names, after 100 ms as a network would take (an instant reply can reach the screen
 * before the progress screen that comes up after the request). Tests point SmsSender at it to see
 * which errors are retried.
 */
public class Connection extends org.microemu.cldc.http.Connection {
    public static int attempts;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        // Counts every open, so a test can tell how many times a request was tried.
        attempts++;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        // Only a URL containing "malformed" gets that message; every other URL fails as a network
        // fault.
        throw new IOException(name.contains("malformed") ? "malformed response message" : "network down");
    }
}
