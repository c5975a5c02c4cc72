package org.microemu.cldc.flaky;

import java.io.IOException;

/**
 * MicroEmulator's handler for flaky: URLs, a network whose every request fails with the message
 * that its URL names. Tests point SmsSender at it to see which errors are retried.
 */
public class Connection extends org.microemu.cldc.http.Connection {
    public static int attempts;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        attempts++;
        throw new IOException(name.contains("malformed") ? "malformed response message" : "network down");
    }
}
