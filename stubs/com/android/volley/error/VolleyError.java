/*
 * Stand-in for the "volleyplus" HTTP library's VolleyError: a failed request.
 */
package com.android.volley.error;

import com.android.volley.NetworkResponse;

/**
 * Keeps no networkResponse field, unlike Volley's.
 */
public class VolleyError extends Exception {
    public VolleyError() {
    }

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
