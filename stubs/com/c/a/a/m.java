package com.c.a.a;

import java.util.List;

/** Stand-in for the mail library's Folder: the folder a stored message belongs to. */
public abstract class m {
    /** Fetches the items of the profile for the given messages of this folder. */
    public abstract void a(List<o> messages, k profile, n listener) throws q;
}
