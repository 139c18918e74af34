package com.melletix.k9.mail;

/** Stand-in for the mail library's AuthenticationFailedException: the server refused the login. */
public class AuthenticationFailedException extends MessagingException {
    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
