package com.c.a.a.d;

/**
 * Stand-in for the mail library's StoreConfig: what a store needs to know about its account.
 */
public interface b {
    /** The store URI. */
    String a();

    /** Whether to use compression on the given network type (ConnectivityManager.TYPE_*). */
    boolean a(int networkType);

    /** Name of the inbox folder. */
    String b();

    int c();
}
