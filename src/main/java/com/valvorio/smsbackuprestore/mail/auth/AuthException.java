package com.valvorio.smsbackuprestore.mail.auth;

/** A Google authorization that could not be had (no account, refused, or no network). */
public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
