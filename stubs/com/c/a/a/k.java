package com.c.a.a;

import java.util.ArrayList;

/** Stand-in for the mail library's FetchProfile: the items a folder fetch brings in. */
public class k extends ArrayList<k.a> {
    public enum a {
        /** Subject, dates and size. */
        ENVELOPE,
        /** The content: every leaf part goes, still transfer-encoded, to a "body*" temp file. */
        BODY
    }
}
