/*
 * Opens a connection for the URL and casts it, so a URL that does not yield an HttpURLConnection
 * throws ClassCastException.
 */
package com.melrivo.store;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class TrustedConnection {
    private TrustedConnection() {
    }

    static HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
