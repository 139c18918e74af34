/*
 * Stand-in for the network route to Dropbox: an https URL handler that sends the addresses the Dropbox
 * SDK builds itself (https://api.dropboxapi.com/2/..., https://content.dropboxapi.com/2/...) to the local
 * DropboxServer on 127.0.0.1, as plain HTTP (the SDK pins certificates only on HTTPS connections).
 * Every other https address goes out through the JDK's own handler. Installed by the start and the tests.
 */
package host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class DropboxUrlHandler extends URLStreamHandler implements URLStreamHandlerFactory {
    /** JVM-wide, so a handler installed from one class loader serves the server started from another. */
    private static final String PORT = "host.dropbox.port";

    /** A URL made before this handler was installed: new URLs in its context keep the JDK's https handler. */
    private final URL jdkHttps;

    private DropboxUrlHandler() throws MalformedURLException {
        jdkHttps = new URL("https://localhost/");
    }

    /** Routes the two Dropbox API hosts to 127.0.0.1:port from now on (the handler is installed once per JVM). */
    public static synchronized void route(int port) throws MalformedURLException {
        boolean installed = System.getProperty(PORT) != null;
        System.setProperty(PORT, String.valueOf(port));
        if (!installed) {
            URL.setURLStreamHandlerFactory(new DropboxUrlHandler());
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        if ("api.dropboxapi.com".equalsIgnoreCase(u.getHost()) || "content.dropboxapi.com".equalsIgnoreCase(u.getHost())) {
            int port = Integer.parseInt(System.getProperty(PORT));
            return new URL("http", "127.0.0.1", port, u.getFile()).openConnection(Proxy.NO_PROXY);
        }
        URL real = new URL(jdkHttps, u.toExternalForm());
        return proxy == null ? real.openConnection() : real.openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
