package com.c.a.a;

import jakarta.mail.internet.InternetHeaders;

/** Stand-in for the mail library's BodyPart: one MIME part with its own headers. */
public abstract class f {
    protected final InternetHeaders headers = new InternetHeaders();

    /** Sets a header; line breaks in a folded value become CRLF as MIME wants. */
    public void b(String name, String value) {
        headers.setHeader(name, value.replaceAll("\r?\n", "\r\n"));
    }

    /** The part as a jakarta.mail part with its content read in. */
    public abstract jakarta.mail.BodyPart toBodyPart() throws q;
}
