package com.c.a.a.b;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMultipart;

/** Stand-in for the mail library's MimeMessageHelper. */
public class k {
    /** Sets the multipart as the message's body. */
    public static void a(com.c.a.a.o message, l multipart) throws com.c.a.a.q {
        try {
            MimeMultipart content = new MimeMultipart("mixed");
            for (com.c.a.a.f part : multipart.parts) {
                content.addBodyPart(part.toBodyPart());
            }
            message.getMessage().setContent(content);
        } catch (MessagingException ex) {
            throw new com.c.a.a.q(ex.getMessage(), ex);
        }
    }
}
