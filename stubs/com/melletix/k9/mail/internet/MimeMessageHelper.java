package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

/** Stand-in for the mail library's MimeMessageHelper. */
public class MimeMessageHelper {
    /** Sets the multipart as the message's body. */
    public static void setBody(Message message, MimeMultipart multipart) throws MessagingException {
        try {
            // Always multipart/mixed here; the library takes the subtype from the given multipart.
            jakarta.mail.internet.MimeMultipart content = new jakarta.mail.internet.MimeMultipart("mixed");
            for (BodyPart part : multipart.parts) {
                content.addBodyPart(part.toBodyPart());
            }
            message.getMessage().setContent(content);
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }
}
