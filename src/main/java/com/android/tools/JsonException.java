/*
 * Checked, message-only exception the JSON code throws for lookup and type errors.
 */
package com.android.tools;

public class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }

}
