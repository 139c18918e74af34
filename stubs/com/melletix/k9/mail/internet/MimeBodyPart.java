package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the mail library's MimeBodyPart: a part whose body writes its own (already
 * transfer-encoded) content; the headers say how it is encoded.
 */
public class MimeBodyPart extends BodyPart {
    private final Body body;

    public MimeBodyPart(Body body, String mimeType) {
        this.body = body;
        setHeader("Content-Type", mimeType);
    }

    @Override
    public jakarta.mail.BodyPart toBodyPart() throws MessagingException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            body.writeTo(content);
            return new jakarta.mail.internet.MimeBodyPart(headers, content.toByteArray());
        } catch (Exception ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }
}
