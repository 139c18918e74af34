package com.melletix.k9.mail;

import java.util.List;

/** Stand-in for the mail library's Folder: the folder a stored message belongs to. */
public abstract class Folder {
    /** Fetches the items of the profile for the given messages of this folder. */
    public abstract void fetch(List<Message> messages, FetchProfile profile, MessageRetrievalListener listener) throws MessagingException;
}
