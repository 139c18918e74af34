package com.melletix.k9.mail.internet;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the mail library's BinaryTempFileBody: holds the folder where fetched bodies are
 * written, each as a temp file named "body…".
 */
public class BinaryTempFileBody {
    private static File tempDirectory;

    public static void setTempDirectory(File directory) {
        tempDirectory = directory;
    }

    public static File createTempFile() throws IOException {
        return File.createTempFile("body", null, tempDirectory);
    }
}
