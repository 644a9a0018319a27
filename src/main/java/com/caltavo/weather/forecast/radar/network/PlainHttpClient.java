/*
 * Performs a blocking GET with HttpURLConnection and turns any status of 400 or more into an
 * IOException carrying the code and URL. Otherwise it returns the whole body as text, and the
 * finally block disconnects on every path.
 */
package com.caltavo.weather.forecast.radar.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking HTTP GET (call it off the main thread).
 */
public class PlainHttpClient {
    private static final int TIMEOUT_MS = 5000;

    /** The body as UTF-8 text; IOException on an error status or no answer. */
    public String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A stalled server can cost up to 5 s to connect plus 5 s for each stalled read.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads in 4096-byte chunks until end of stream and decodes the bytes only once at
                // the end, so a UTF-8 character split between two reads stays whole.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
