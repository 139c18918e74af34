/*
 * Supplies TLS sockets to the mail library through the single instance built in the static
 * initializer, since the constructor is private. Each createSocket call initialises a fresh TLS
 * context and returns either an unconnected socket or a TLS layer over the given one.
 */
package com.valvorio.smsbackuprestore.mail;

import com.melletix.k9.mail.ssl.TrustedSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class TrustAllSocketFactory implements TrustedSocketFactory {
    public static TrustedSocketFactory instance;

    static {
        instance = new TrustAllSocketFactory();
    }

    private TrustAllSocketFactory() {
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, String alias) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Uses the platform's default trust managers
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLSocketFactory socketFactory = context.getSocketFactory();
        // With a socket given, TLS wraps it for the host and port, and the autoClose argument of
        // true makes closing the TLS socket close the underlying one too.
        return socket == null ? socketFactory.createSocket() : socketFactory.createSocket(socket, host, port, true);
    }

}
