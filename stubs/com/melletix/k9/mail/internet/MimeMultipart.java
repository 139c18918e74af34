package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.BodyPart;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the mail library's MimeMultipart (multipart/mixed). */
public class MimeMultipart {
    final List<BodyPart> parts = new ArrayList<>();

    public void addBodyPart(BodyPart part) {
        parts.add(part);
    }
}
