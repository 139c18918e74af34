package com.c.a.a.b;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the mail library's MimeMultipart (multipart/mixed). */
public class l {
    final List<com.c.a.a.f> parts = new ArrayList<>();

    public void a(com.c.a.a.f part) {
        parts.add(part);
    }
}
