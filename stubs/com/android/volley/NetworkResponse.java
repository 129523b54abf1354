/*
 * Stand-in for the "volleyplus" HTTP library's NetworkResponse: the status and the raw (still
 * compressed) body bytes of one answer.
 */
package com.android.volley;

public class NetworkResponse {
    /**
     * Only the status and body are kept here; Volley's NetworkResponse also carries the response
     * headers, notModified and networkTimeMs.
     */
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
