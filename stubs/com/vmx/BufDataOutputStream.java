/*
 * Stand-in for the phone library's buffered data output stream: the game's code is built against
 * it, and no registry serves it.
 */
package com.vmx;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

public class BufDataOutputStream extends DataOutputStream {
    public BufDataOutputStream(int bufferSize, OutputStream out) {
        super(new BufferedOutputStream(out, bufferSize));
    }
}
