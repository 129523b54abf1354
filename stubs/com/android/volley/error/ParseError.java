/*
 * Stand-in for the "volleyplus" HTTP library's ParseError: an answer that could not be read.
 */
package com.android.volley.error;

/**
 * Only the no-argument constructor exists here; Volley's also takes a response or a cause.
 */
public class ParseError extends VolleyError {
}
