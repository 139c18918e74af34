package com.melletix.k9.mail;

import jakarta.mail.internet.InternetHeaders;

/** Stand-in for the mail library's BodyPart: one MIME part with its own headers. */
public abstract class BodyPart {
    protected final InternetHeaders headers = new InternetHeaders();

    /** Sets a header; line breaks in a folded value become CRLF as MIME wants. */
    public void setHeader(String name, String value) {
        headers.setHeader(name, value.replaceAll("\r?\n", "\r\n"));
    }

    /** The part as a jakarta.mail part with its content read in. */
    public abstract jakarta.mail.BodyPart toBodyPart() throws MessagingException;
}
