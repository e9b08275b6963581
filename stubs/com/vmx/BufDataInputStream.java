/*
 * Stand-in for the phone library's buffered data input stream: the game's code is built against
 * it, and no registry serves it. It reads the whole source into memory, so available() gives the
 * bytes that remain, and a missing source (null) is an IOException.
 */
package com.vmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufDataInputStream extends DataInputStream {
    public BufDataInputStream(int bufferSize, InputStream in) throws IOException {
        super(new ByteArrayInputStream(readAll(bufferSize, in)));
    }

    private static byte[] readAll(int bufferSize, InputStream in) throws IOException {
        if (in == null)
            throw new IOException("no stream");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[bufferSize];
        int n;
        try {
            while ((n = in.read(buf)) > 0)
                all.write(buf, 0, n);
        } finally {
            in.close();
        }
        return all.toByteArray();
    }
}
