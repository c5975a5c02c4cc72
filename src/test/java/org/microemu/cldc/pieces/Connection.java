package org.microemu.cldc.pieces;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MicroEmulator's handler for pieces: URLs, the loopback network of the same http: URLs, whose
 * replies arrive a byte at a time and announce extra bytes more than they hold (a reply that ends
 * early). Tests point SmsSender at it to see that a reply is read whole or not taken.
 */
public class Connection extends org.microemu.cldc.http.Connection {
    public static int extra;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        // Swaps the pieces scheme for http, so the request reaches the same server.
        return super.openConnection("http" + name.substring("pieces".length()), mode, timeouts);
    }

    public long getLength() {
        // These extra bytes are announced but never sent, so the reply ends early.
        return super.getLength() + extra;
    }

    public InputStream openInputStream() throws IOException {
        return new FilterInputStream(super.openInputStream()) {
            public int read(byte[] b, int off, int len) throws IOException {
                // One byte per read, so the client must keep reading until it has the whole reply.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }
}
