package com.mellevia.reader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A test's own settings on the stand-in API server (POST /standin/<name>, see StandInServer):
 * online_params, ad_free or update, each a JSON object the server answers with until it is set to {}.
 */
public final class StandIn {
    private StandIn() {
    }

    /** The stand-in's base URL (what the app's hosts point at). */
    public static String base() {
        return System.getProperty("reader.host");
    }

    /** A base URL on this machine where no server listens (its requests fail at once). */
    public static String closedBase() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed when the method returns,
        // so nothing listens on the port in the URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    public static void set(String name, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base() + "/standin/" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 throws, so a test never goes on with settings the server
            // did not take.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("stand-in refused " + name + ": " + connection.getResponseCode());
            }
            // The answer body is opened and closed only to end the exchange; its content is not
            // read.
            connection.getInputStream().close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
