/*
 * Stand-in for the phone library's file access: hands out a reader and a writer of this
 * machine's files.
 */
package com.vmx;

public class StubGetter {
    public static StubFileReader getFileReader() {
        return new StubFileReader();
    }

    public static StubFileWriter getFileWriter() {
        return new StubFileWriter();
    }
}
