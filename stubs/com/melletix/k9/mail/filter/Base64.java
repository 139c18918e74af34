package com.melletix.k9.mail.filter;

/** Stand-in for the mail library's Base64 filter: encodeBase64, on one line (no line breaks). */
public class Base64 {
    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
