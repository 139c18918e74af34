package com.melletix.k9.mail.store;

/**
 * Stand-in for the mail library's StoreConfig: what a store needs to know about its account.
 */
public interface StoreConfig {
    /** The store URI. */
    String getStoreUri();

    /** Whether to use compression on the given network type (ConnectivityManager.TYPE_*). */
    boolean useCompression(int networkType);

    /** Name of the inbox folder. */
    String getInboxFolderName();

    int c();
}
