package com.c.a.a;

/**
 * Stand-in for the obfuscated mail library's MessagingException: the checked error of every mail
 * operation (building, connecting, appending, fetching).
 */
public class q extends Exception {
    public q(String message) {
        super(message);
    }

    public q(String message, Throwable cause) {
        super(message, cause);
    }
}
