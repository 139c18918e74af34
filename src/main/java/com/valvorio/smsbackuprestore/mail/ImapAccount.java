package com.valvorio.smsbackuprestore.mail;

import com.c.a.a.d.b;

/**
 * Holds only the username; every other member returns a fixed value: false, "INBOX" or 0.
 */
class ImapAccount implements b {
    private final String username;

    ImapAccount(String username) {
        super();
        this.username = username;
    }

    @Override
    public String a() {
        return this.username;
    }

    @Override
    public boolean a(int value) {
        return false;
    }

    @Override
    public String b() {
        return "INBOX";
    }

    @Override
    public int c() {
        return 0;
    }


}
