package com.c.a.a;

/** Stand-in for the mail library's Address: one e-mail address as written. */
public class a_2 {
    private final String address;

    public a_2(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
