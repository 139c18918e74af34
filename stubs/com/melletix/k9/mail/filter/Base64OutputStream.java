package com.melletix.k9.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the mail library's Base64OutputStream: writes what it is given as MIME base64 (lines
 * of 76 characters) to the wrapped stream. close() ends the encoding but leaves the wrapped stream
 * open, as it is the message being written.
 */
public class Base64OutputStream extends FilterOutputStream {
    public Base64OutputStream(OutputStream target) {
        super(java.util.Base64.getMimeEncoder().wrap(new FilterOutputStream(target) {
            @Override
            public void write(byte[] buf, int off, int len) throws IOException {
                out.write(buf, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        }));
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
    }
}
