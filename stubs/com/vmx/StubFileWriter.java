/*
 * Stand-in for the phone library's file writer: creates or replaces a file of this machine by
 * name.
 */
package com.vmx;

import java.io.FileOutputStream;
import java.io.IOException;

public class StubFileWriter {
    private BufDataOutputStream stream;

    public BufDataOutputStream open(String name) throws IOException {
        stream = new BufDataOutputStream(2048, new FileOutputStream(name));
        return stream;
    }

    public void close() throws IOException {
        stream.close();
    }
}
