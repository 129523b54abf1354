/*
 * Stand-in for the "volleyplus" HTTP library's RequestQueue: requests run on a small pool of
 * worker threads over HttpURLConnection, and results are delivered on the main thread.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private static final int TIMEOUT_MS = 10000;

    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "RequestQueue");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Request<?>> current = new HashSet<Request<?>>();

    /**
     * The work starts at once on the pool and no cache is ever consulted: every request goes to
     * the network. Volley's queue first looks in its disk cache for requests that allow caching.
     */
    public <T> Request<T> add(final Request<T> request) {
        synchronized (current) {
            current.add(request);
        }
        executor.execute(() -> {
            try {
                execute(request);
            } finally {
                synchronized (current) {
                    current.remove(request);
                }
            }
        });
        return request;
    }

    /**
     * A null tag matches nothing here, whereas Volley throws IllegalArgumentException. Tags are
     * also compared with equals, while Volley compares them by identity.
     */
    public void cancelAll(Object tag) {
        List<Request<?>> matching = new ArrayList<Request<?>>();
        synchronized (current) {
            for (Request<?> request : current) {
                if (tag != null && tag.equals(request.getTag())) {
                    matching.add(request);
                }
            }
        }
        for (Request<?> request : matching) {
            request.cancel();
        }
    }

    /**
     * Performs and parses the request on the calling thread and posts the delivery to the main
     * thread, where a request cancelled meanwhile is skipped. Returns the answer, or null when
     * none came.
     */
    static <T> NetworkResponse execute(final Request<T> request) {
        if (request.isCanceled()) {
            return null;
        }
        NetworkResponse networkResponse = null;
        Response<T> response;
        try {
            networkResponse = perform(request);
            response = request.parseNetworkResponse(networkResponse);
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (Exception e) {
            response = Response.error(new VolleyError(e));
        }
        final Response<T> result = response;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.isCanceled()) {
                return;
            }
            if (result.isSuccess()) {
                request.deliverResponse(result.result);
            } else {
                request.deliverError(result.error);
            }
        });
        return networkResponse;
    }

    private static NetworkResponse perform(Request<?> request) throws VolleyError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The timeouts are fixed at ten seconds and there is no retry, whereas Volley takes
            // both from the request's retry policy.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            boolean post = request.getMethod() == Request.Method.POST;
            connection.setRequestMethod(post ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            NetworkResponse response = new NetworkResponse(status, bytes.toByteArray());
            if (status < 200 || status > 299) {
                // Every status outside 200–299 gives a plain VolleyError here, while Volley throws
                // its subclasses, such as AuthFailureError for 401 and 403.
                throw new VolleyError(response);
            }
            return response;
        } catch (IOException e) {
            throw new VolleyError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
