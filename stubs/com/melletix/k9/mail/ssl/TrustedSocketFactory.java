package com.melletix.k9.mail.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the mail library's TrustedSocketFactory: layers TLS over a connected socket (or
 * makes an unconnected TLS socket when the socket is null).
 */
public interface TrustedSocketFactory {
    Socket createSocket(Socket socket, String host, int port, String clientCertificateAlias)
            throws IOException, KeyManagementException, NoSuchAlgorithmException;
}
