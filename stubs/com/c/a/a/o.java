package com.c.a.a;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;

import java.util.Date;

/**
 * Stand-in for the mail library's Message, backed by a jakarta.mail message: a new MIME message
 * (b.j) or one stored in a folder (then c() is that folder).
 */
public abstract class o {
    /** Stand-in for RecipientType. */
    public enum a {
        TO
    }

    protected final Message message;
    private final m folder;

    protected o(Message message, m folder) {
        this.message = message;
        this.folder = folder;
    }

    public Message getMessage() {
        return message;
    }

    public m c() {
        return folder;
    }

    public void c(String subject) throws q {
        try {
            message.setSubject(subject);
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }

    public String d() throws q {
        try {
            return message.getSubject();
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }

    /** The date the server stored the message, else its Date header. */
    public Date e() throws q {
        try {
            Date date = message.getReceivedDate();
            return date != null ? date : message.getSentDate();
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }

    /** Size of the whole message in bytes. */
    public int h() throws q {
        try {
            return message.getSize();
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }

    public void a(a_2 from) throws q {
        setHeader("From", from);
    }

    public void a(a type, a_2 recipient) throws q {
        setHeader("To", recipient);
    }

    public void a(l flag, boolean set) throws q {
        try {
            message.setFlag(flag.getImapFlag(), set);
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }

    private void setHeader(String name, a_2 address) throws q {
        try {
            message.setHeader(name, address.getAddress());
        } catch (MessagingException ex) {
            throw new q(ex.getMessage(), ex);
        }
    }
}
