/*
 * Stand-in for the phone library's file reader: opens a file of this machine by name.
 */
package com.vmx;

import java.io.FileInputStream;
import java.io.IOException;

public class StubFileReader {
    private BufDataInputStream stream;

    public BufDataInputStream open(String name) throws IOException {
        stream = new BufDataInputStream(2048, new FileInputStream(name));
        return stream;
    }

    public void close() throws IOException {
        stream.close();
    }
}
