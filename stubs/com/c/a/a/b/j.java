package com.c.a.a.b;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/** Stand-in for the mail library's MimeMessage: a new message, built in memory. */
public class j extends com.c.a.a.o {
    public j() {
        super(new MimeMessage(Session.getInstance(new Properties())), null);
    }
}
