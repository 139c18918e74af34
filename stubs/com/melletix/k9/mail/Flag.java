package com.melletix.k9.mail;

import jakarta.mail.Flags;

/** Stand-in for the mail library's Flag: message flags, each mapped to the IMAP system flag. */
public enum Flag {
    SEEN(Flags.Flag.SEEN);

    private final Flags.Flag imapFlag;

    Flag(Flags.Flag imapFlag) {
        this.imapFlag = imapFlag;
    }

    public Flags.Flag getImapFlag() {
        return imapFlag;
    }
}
