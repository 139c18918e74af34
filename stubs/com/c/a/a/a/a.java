package com.c.a.a.a;

import java.util.Base64;

/** Stand-in for the mail library's Base64 filter: encodeBase64, on one line (no line breaks). */
public class a {
    public static byte[] a(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
