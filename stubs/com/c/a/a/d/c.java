package com.c.a.a.d;

/** Stand-in for the mail library's AuthenticationFailedException: the server refused the login. */
public class c extends com.c.a.a.q {
    public c(String message, Throwable cause) {
        super(message, cause);
    }
}
