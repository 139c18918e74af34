package com.melletix.k9.mail;

import java.util.ArrayList;

/** Stand-in for the mail library's FetchProfile: the items a folder fetch brings in. */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        /** Subject, dates and size. */
        ENVELOPE,
        /** The content: every leaf part goes, still transfer-encoded, to a "body*" temp file. */
        BODY
    }
}
