package com.valvorio.smsbackuprestore.mail;

import com.melletix.k9.mail.store.StoreConfig;

/**
 * Holds only the store URI; every other member returns a fixed value: false, "INBOX" or 0.
 */
class ImapAccount implements StoreConfig {
    private final String storeUri;

    ImapAccount(String storeUri) {
        super();
        this.storeUri = storeUri;
    }

    @Override
    public String getStoreUri() {
        return this.storeUri;
    }

    @Override
    public boolean useCompression(int networkType) {
        return false;
    }

    @Override
    public String getInboxFolderName() {
        return "INBOX";
    }

    @Override
    public int c() {
        return 0;
    }


}
