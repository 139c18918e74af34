package com.melletix.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the mail library's Body: content that writes itself, already transfer-encoded. */
public interface Body {
    void writeTo(OutputStream out) throws IOException;

    /** Sets the transfer encoding. */
    void setEncoding(String encoding);
}
