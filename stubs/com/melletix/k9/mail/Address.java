package com.melletix.k9.mail;

/** Stand-in for the mail library's Address: one e-mail address as written. */
public class Address {
    private final String address;

    public Address(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
