package com.c.a.a;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the mail library's Body: content that writes itself, already transfer-encoded. */
public interface e {
    void a(OutputStream out) throws IOException;

    /** Sets the transfer encoding. */
    void a(String encoding);
}
