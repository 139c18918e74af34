package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Message;

import jakarta.mail.Session;

import java.util.Properties;

/** Stand-in for the mail library's MimeMessage: a new message, built in memory. */
public class MimeMessage extends Message {
    public MimeMessage() {
        super(new jakarta.mail.internet.MimeMessage(Session.getInstance(new Properties())), null);
    }
}
