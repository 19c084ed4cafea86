// Host stand-in for one trait of the phone's HTTP client, which Robolectric lacks (it runs the
// JVM's): Android's HttpURLConnection sends a URL that holds characters a URL cannot carry, such
// as the space of "a b.png", with them percent-encoded ("a%20b.png"); the JVM's sends them as
// they are, and the server reads another path. http and https URLs are opened by the JVM's own
// handlers, with those characters encoded first; other protocols are left to the JVM. Call
// install() before the app first opens a URL.
package host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

final class PhoneHttp extends URLStreamHandler {

    private static boolean installed;

    /** A URL of the protocol made before install, so it holds the JVM's handler. */
    private final URL jvm;

    private PhoneHttp(URL jvm) {
        this.jvm = jvm;
    }

    static synchronized void install() {
        if (installed) {
            return;
        }
        try {
            URL http = new URL("http://localhost/");
            URL https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new PhoneHttp(http)
                    : protocol.equals("https") ? new PhoneHttp(https) : null);
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        installed = true;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(jvm, encoded(url)).openConnection();
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new URL(jvm, encoded(url)).openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return jvm.getDefaultPort();
    }

    /** The URL with spaces, controls, non-ASCII and "<>\"\\^`{|} percent-encoded as UTF-8. */
    private static String encoded(URL url) {
        StringBuilder s = new StringBuilder();
        for (byte b : url.toExternalForm().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                s.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                s.append((char) c);
            }
        }
        return s.toString();
    }
}
