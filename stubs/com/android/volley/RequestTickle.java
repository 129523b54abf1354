/*
 * Stand-in for the "volleyplus" HTTP library's RequestTickle: holds one request and performs it
 * synchronously on the calling (worker) thread; the listener still runs on the main thread.
 */
package com.android.volley;

public class RequestTickle {
    private Request<?> request;

    public <T> Request<T> add(Request<T> request) {
        this.request = request;
        return request;
    }

    /**
     * Returns the answer, or an empty one with status 0 when none came.
     */
    public NetworkResponse start() {
        NetworkResponse response = request != null ? RequestQueue.execute(request) : null;
        return response != null ? response
                : new NetworkResponse(0, new byte[0]);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
