/*
 * Stand-in for the "volleyplus" HTTP library's AuthFailureError, thrown by the header, param
 * and body getters.
 */
package com.android.volley.error;

/**
 * Only the no-argument constructor exists here; Volley's also takes an Intent, a response or a
 * message.
 */
public class AuthFailureError extends VolleyError {
}
