package com.melletix.k9.mail;

/** Stand-in for the mail library's AuthType: the login mechanism named in a store URI. */
public enum AuthType {
    XOAUTH2
}
