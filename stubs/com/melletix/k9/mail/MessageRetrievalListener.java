package com.melletix.k9.mail;

/** Stand-in for the mail library's MessageRetrievalListener; every caller passes null. */
public interface MessageRetrievalListener {
}
