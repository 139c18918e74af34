package com.melletix.k9.mail;

/**
 * Stand-in for the mail library's MessagingException: the checked error of every mail
 * operation (building, connecting, appending, fetching).
 */
public class MessagingException extends Exception {
    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
