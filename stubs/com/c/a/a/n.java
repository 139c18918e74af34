package com.c.a.a;

/** Stand-in for the mail library's MessageRetrievalListener; every caller passes null. */
public interface n {
}
