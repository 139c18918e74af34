package com.c.a.a;

import jakarta.mail.Flags;

/** Stand-in for the mail library's Flag: message flags, each mapped to the IMAP system flag. */
public enum l {
    SEEN(Flags.Flag.SEEN);

    private final Flags.Flag imapFlag;

    l(Flags.Flag imapFlag) {
        this.imapFlag = imapFlag;
    }

    public Flags.Flag getImapFlag() {
        return imapFlag;
    }
}
