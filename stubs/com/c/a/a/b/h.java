package com.c.a.a.b;

import jakarta.mail.internet.MimeBodyPart;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the mail library's MimeBodyPart: a part whose body writes its own (already
 * transfer-encoded) content; the headers say how it is encoded.
 */
public class h extends com.c.a.a.f {
    private final com.c.a.a.e body;

    public h(com.c.a.a.e body, String mimeType) {
        this.body = body;
        b("Content-Type", mimeType);
    }

    @Override
    public jakarta.mail.BodyPart toBodyPart() throws com.c.a.a.q {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            body.a(content);
            return new MimeBodyPart(headers, content.toByteArray());
        } catch (Exception ex) {
            throw new com.c.a.a.q(ex.getMessage(), ex);
        }
    }
}
