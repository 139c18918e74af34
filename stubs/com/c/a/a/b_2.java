package com.c.a.a;

/** Stand-in for the mail library's AuthType: the login mechanism named in a store URI. */
public enum b_2 {
    XOAUTH2
}
