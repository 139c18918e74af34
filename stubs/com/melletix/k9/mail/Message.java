package com.melletix.k9.mail;

import java.util.Date;

/**
 * Stand-in for the mail library's Message, backed by a jakarta.mail message: a new MIME message
 * (MimeMessage) or one stored in a folder (then getFolder() is that folder).
 */
public abstract class Message {
    /** Stand-in for RecipientType. */
    public enum RecipientType {
        TO
    }

    protected final jakarta.mail.Message message;
    private final Folder folder;

    protected Message(jakarta.mail.Message message, Folder folder) {
        this.message = message;
        this.folder = folder;
    }

    public jakarta.mail.Message getMessage() {
        return message;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setSubject(String subject) throws MessagingException {
        try {
            message.setSubject(subject);
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }

    public String getSubject() throws MessagingException {
        try {
            return message.getSubject();
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }

    /** The date the server stored the message, else its Date header. */
    public Date getInternalDate() throws MessagingException {
        try {
            Date date = message.getReceivedDate();
            return date != null ? date : message.getSentDate();
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }

    /** Size of the whole message in bytes. */
    public int getSize() throws MessagingException {
        try {
            return message.getSize();
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }

    public void setFrom(Address from) throws MessagingException {
        setHeader("From", from);
    }

    public void setRecipient(RecipientType type, Address recipient) throws MessagingException {
        setHeader("To", recipient);
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException {
        try {
            message.setFlag(flag.getImapFlag(), set);
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }

    private void setHeader(String name, Address address) throws MessagingException {
        try {
            message.setHeader(name, address.getAddress());
        } catch (jakarta.mail.MessagingException ex) {
            throw new MessagingException(ex.getMessage(), ex);
        }
    }
}
