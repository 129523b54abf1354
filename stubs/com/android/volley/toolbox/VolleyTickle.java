/*
 * Stand-in for the "volleyplus" HTTP library's VolleyTickle: makes a RequestTickle, which runs
 * one request on the calling thread.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestTickle;

public class VolleyTickle {
    public static RequestTickle newRequestTickle(Context context) {
        return new RequestTickle();
    }
}
