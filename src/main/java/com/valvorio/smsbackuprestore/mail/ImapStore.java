/*
 * Turns a store URI into an IMAP connection through jakarta.mail and wraps its folders and
 * messages in the app's mail types. The constructor parses the scheme, host, port and credentials
 * once into final fields. getFolder then opens one Session and Store on first use; every folder it
 * returns shares that Store, and it reconnects only when the Store is no longer connected.
 * ImapFolder reads the newest messages with their flags, appends messages, and fetches envelopes
 * or copies raw bodies to temp files, while close ends both the folder and the shared Store.
 * jakarta.mail failures are rethrown as the outer MessagingException with the original as cause.
 */
package com.valvorio.smsbackuprestore.mail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.MessageRetrievalListener;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.store.StoreConfig;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * An IMAP account given by a store URI, as GmailBackup builds them:
 * imap[+ssl+|+tls+]://user:password@host:port (each part URL-encoded once) or
 * imap+ssl+://XOAUTH2:user:sasl@host:port (each part URL-encoded twice; sasl is the base64 XOAUTH2
 * client string). The IMAP work is done by jakarta.mail (angus-mail).
 */
public class ImapStore {
    private final StoreConfig config;
    private final Context context;
    private final boolean ssl, startTls;
    private final String host;
    private final int port;
    private final AuthType authType;
    private final String username, password;
    private Store store;

    public ImapStore(Context context, String uri) throws com.melletix.k9.mail.MessagingException {
        this.context = context;
        this.config = new ImapAccount(uri);
        String storeUri = config.getStoreUri();
        // With no "://" the scheme is empty, so the check below throws before substring(schemeEnd
        // + 3) is ever reached.
        int schemeEnd = storeUri.indexOf("://");
        String scheme = schemeEnd < 0 ? "" : storeUri.substring(0, schemeEnd);
        ssl = scheme.equals("imap+ssl+");
        startTls = scheme.equals("imap+tls+");
        if (!ssl && !startTls && !scheme.equals("imap")) {
            throw new com.melletix.k9.mail.MessagingException("Not an IMAP store URI");
        }
        String rest = storeUri.substring(schemeEnd + 3);
        // The last '@' separates the credentials from the host. With none, at is -1, hostPort is
        // the whole rest, and the user check below throws.
        int at = rest.lastIndexOf('@');
        String hostPort = rest.substring(at + 1);
        // Drops any path after the host, so "host:993/INBOX" becomes "host:993".
        if (hostPort.indexOf('/') >= 0) {
            hostPort = hostPort.substring(0, hostPort.indexOf('/'));
        }
        // For "host:993" this gives host "host" and port 993. Without a colon the port falls back
        // to 993 for imap+ssl+ and to 143 for both imap and imap+tls+.
        int colon = hostPort.lastIndexOf(':');
        try {
            host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            // A non-numeric port throws NumberFormatException, which is an
            // IllegalArgumentException and is reported by the catch below.
            port = colon < 0 ? (ssl ? 993 : 143) : Integer.parseInt(hostPort.substring(colon + 1));
            // The limit -1 keeps empty trailing fields, so "user:" yields two parts with an empty
            // password instead of one part.
            String[] userInfo = at < 0 ? new String[0] : rest.substring(0, at).split(":", -1);
            // Three parts are the auth type name, the user and the SASL string, each encoded
            // twice. An unknown type name makes valueOf throw IllegalArgumentException.
            if (userInfo.length == 3) {
                authType = AuthType.valueOf(userInfo[0]);
                username = decode(decode(userInfo[1]));
                password = decode(decode(userInfo[2]));
            } else if (userInfo.length == 2) {
                authType = null;
                username = decode(userInfo[0]);
                password = decode(userInfo[1]);
            } else {
                throw new com.melletix.k9.mail.MessagingException("No user in the IMAP store URI");
            }
        } catch (IllegalArgumentException ex) {
            throw new com.melletix.k9.mail.MessagingException("Bad IMAP store URI: " + ex.getMessage(), ex);
        }
    }

    /**
     * URLDecoder turns "+" into a space and %xx escapes into UTF-8 characters. It throws
     * IllegalArgumentException on a broken escape, which is also why the impossible encoding error
     * is wrapped as one.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Logs in (once per store), then opens the named folder for reading and writing, creating it if missing. */
    public ImapFolder getFolder(String name) throws com.melletix.k9.mail.MessagingException {
        try {
            // Reuses the Store across getFolder calls. After close() logs it out, isConnected is
            // false, so the next call builds a fresh Session and connects again.
            if (store == null || !store.isConnected()) {
                store = openSession().getStore(ssl ? "imaps" : "imap");
                // For XOAUTH2 the password field holds the whole base64 client string, while
                // connect wants only the access token.
                store.connect(host, port, username, authType == AuthType.XOAUTH2 ? bearerToken(password) : password);
            }
            Folder folder = store.getFolder(name);
            if (!folder.exists()) {
                folder.create(Folder.HOLDS_MESSAGES);
            }
            // READ_WRITE is needed because appendMessages writes to this same folder.
            folder.open(Folder.READ_WRITE);
            return new ImapFolder(folder);
        } catch (AuthenticationFailedException ex) {
            throw new com.melletix.k9.mail.AuthenticationFailedException(ex.getMessage(), ex);
        } catch (MessagingException ex) {
            throw new com.melletix.k9.mail.MessagingException(ex.getMessage(), ex);
        }
    }

    private Session openSession() {
        String protocol = ssl ? "imaps" : "imap";
        Properties props = new Properties();
        // Timeouts are in milliseconds: 30 s to connect and 60 s for each read.
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "60000");
        // Covers both imaps and STARTTLS on plain imap, where the upgraded socket is made from
        // mail.imap.ssl.socketFactory.
        if (ssl || startTls) {
            props.put("mail." + protocol + ".ssl.socketFactory", new TrustedSocketFactory(TrustAllSocketFactory.instance));
        }
        if (startTls) {
            props.put("mail.imap.starttls.enable", "true");
            // With STARTTLS required, connect fails when the server does not offer it instead of
            // going on unencrypted.
            props.put("mail.imap.starttls.required", "true");
        }
        if (authType == AuthType.XOAUTH2) {
            // Limits SASL to XOAUTH2, so the token is never sent as a plain LOGIN password.
            props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        // When no network is active the type passed to useCompression is -1.
        props.put("mail." + protocol + ".compress.enable", String.valueOf(config.useCompression(network == null ? -1 : network.getType())));
        return Session.getInstance(props);
    }

    /**
     * jakarta.mail builds the XOAUTH2 client string itself from the user and the access token, so the
     * token is taken back out of the given one ("user=…\001auth=Bearer TOKEN\001\001", base64).
     */
    private static String bearerToken(String sasl) {
        try {
            // Example: "user=a\001auth=Bearer T\001\001" decodes, "auth=Bearer " is found, the 12
            // characters of that prefix are skipped, and the text up to the next \001 gives "T".
            String decoded = new String(Base64.decode(sasl, Base64.DEFAULT), "UTF-8");
            int start = decoded.indexOf("auth=Bearer ");
            if (start >= 0) {
                int end = decoded.indexOf('\001', start);
                return decoded.substring(start + 12, end < 0 ? decoded.length() : end);
            }
        } catch (Exception ex) {
            // Not a client string: used as the token itself
        }
        // Also reached when the decoded text has no "auth=Bearer ", so the given string is passed
        // on unchanged.
        return sasl;
    }

    /** An open folder of this store. */
    public class ImapFolder extends com.melletix.k9.mail.Folder {
        private final Folder folder;

        ImapFolder(Folder folder) {
            this.folder = folder;
        }

        /** The newest max messages, oldest first, leaving out those marked deleted unless asked. */
        public List<com.melletix.k9.mail.Message> getMessages(int max, boolean includeDeleted, MessageRetrievalListener listener) throws com.melletix.k9.mail.MessagingException {
            List<com.melletix.k9.mail.Message> result = new ArrayList<>();
            try {
                int count = folder.getMessageCount();
                // An empty folder returns at once, because getMessages(1, 0) would be an invalid
                // range.
                if (count == 0) {
                    return result;
                }
                // Message numbers are ascending, so with count 100 and max 30 this asks for
                // 71..100. When max is at least count, the range starts at 1.
                Message[] messages = folder.getMessages(Math.max(1, count - max + 1), count);
                FetchProfile flags = new FetchProfile();
                flags.add(FetchProfile.Item.FLAGS);
                // Fetches the flags of all messages in one request, so the isSet checks below do
                // not go back to the server one message at a time.
                folder.fetch(messages, flags);
                for (Message message : messages) {
                    if (includeDeleted || !message.isSet(Flags.Flag.DELETED)) {
                        result.add(new ImapMessage(message, this));
                    }
                }
            } catch (MessagingException ex) {
                throw new com.melletix.k9.mail.MessagingException(ex.getMessage(), ex);
            }
            return result;
        }

        public void appendMessages(List<com.melletix.k9.mail.Message> messages) throws com.melletix.k9.mail.MessagingException {
            try {
                Message[] toAppend = new Message[messages.size()];
                for (int i = 0; i < toAppend.length; i++) {
                    toAppend[i] = messages.get(i).getMessage();
                    // A message without a Date header gets the current time. saveChanges then
                    // updates its MIME headers before the upload.
                    if (toAppend[i].getSentDate() == null) {
                        toAppend[i].setSentDate(new Date());
                    }
                    toAppend[i].saveChanges();
                }
                folder.appendMessages(toAppend);
            } catch (MessagingException ex) {
                throw new com.melletix.k9.mail.MessagingException(ex.getMessage(), ex);
            }
        }

        @Override
        public void fetch(List<com.melletix.k9.mail.Message> messages, com.melletix.k9.mail.FetchProfile profile, MessageRetrievalListener listener) throws com.melletix.k9.mail.MessagingException {
            try {
                Message[] toFetch = new Message[messages.size()];
                for (int i = 0; i < toFetch.length; i++) {
                    toFetch[i] = messages.get(i).getMessage();
                }
                // Only the ENVELOPE and BODY items of the profile are acted on; any other item is
                // ignored.
                if (profile.contains(com.melletix.k9.mail.FetchProfile.Item.ENVELOPE)) {
                    FetchProfile envelope = new FetchProfile();
                    envelope.add(FetchProfile.Item.ENVELOPE);
                    folder.fetch(toFetch, envelope);
                }
                if (profile.contains(com.melletix.k9.mail.FetchProfile.Item.BODY)) {
                    for (Message message : toFetch) {
                        writeBodies(message);
                    }
                }
            } catch (Exception ex) {
                throw new com.melletix.k9.mail.MessagingException(ex.getMessage(), ex);
            }
        }

        /** Writes each leaf part's content, still transfer-encoded, to its own "body" temp file. */
        private void writeBodies(Part part) throws MessagingException, IOException {
            // Recurses through nested multiparts until only leaf parts remain.
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    writeBodies(multipart.getBodyPart(i));
                }
                return;
            }
            File file = BinaryTempFileBody.createTempFile();
            // The raw streams keep the Content-Transfer-Encoding (base64, quoted-printable)
            // undecoded. A part that is neither type falls back to getInputStream, which decodes.
            InputStream in = part instanceof MimeBodyPart ? ((MimeBodyPart) part).getRawInputStream()
                    : part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream() : part.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                IOUtils.copy(in, out);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }

        /** Closes the folder and logs out; errors are of no use to the caller here. */
        public void close() {
            try {
                if (folder.isOpen()) {
                    // false leaves messages marked deleted in place instead of expunging them.
                    folder.close(false);
                }
                // Logs out the Store shared by every folder of this ImapStore, so other open
                // ImapFolder objects lose their connection as well.
                store.close();
            } catch (MessagingException ex) {
                // Already closed by the server
            }
        }
    }

    private static class ImapMessage extends com.melletix.k9.mail.Message {
        ImapMessage(Message message, ImapFolder folder) {
            super(message, folder);
        }
    }

    /** Lets jakarta.mail make its TLS sockets through the app's socket factory. */
    private static class TrustedSocketFactory extends SSLSocketFactory {
        private final com.melletix.k9.mail.ssl.TrustedSocketFactory factory;

        TrustedSocketFactory(com.melletix.k9.mail.ssl.TrustedSocketFactory factory) {
            this.factory = factory;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            try {
                return factory.createSocket(socket, host, port, null);
            } catch (java.security.GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            return createSocket(null, null, 0, true);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            // Opens a plain TCP connection first, then hands it to the wrapped factory.
            return createSocket(new Socket(host, port), host, port, true);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return createSocket(new Socket(host, port, localHost, localPort), host, port, true);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            // getHostName may do a reverse DNS lookup to get the name the TLS layer is given.
            return createSocket(new Socket(host, port), host.getHostName(), port, true);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return createSocket(new Socket(address, port, localAddress, localPort), address.getHostName(), port, true);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites are reported from the platform's default factory, not from the wrapped
            // one.
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
        }
    }
}
