/*
 * Builds JSON text in one StringBuilder while a stack of scope markers tracks what is open. array
 * and object push an empty marker and write the opening bracket, key and value read and update the
 * top marker to decide whether a comma is needed, and endArray and endObject pop the marker. Any
 * call out of order, such as a value inside an object without a key, throws JsonException with
 * "Nesting problem". Nested JsonArray and JsonObject values write themselves back through this
 * same stringer.
 */
package com.android.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes compact JSON text: JsonObject and JsonArray write themselves through it.
 */
public class JsonStringer {

    private final StringBuilder out = new StringBuilder();

    /**
     * What is open, innermost last: 'a' an empty array, 'A' a non-empty one, 'o' an empty object,
     * 'O' a non-empty one, 'k' an object whose key waits for its value.
     */
    private final List<Character> stack = new ArrayList<Character>();

    public JsonStringer() {
    }

    public JsonStringer array() throws JsonException {
        // An array may be opened at the top level; inside another scope, opening it first counts
        // as a value there.
        return open('a', "[");
    }

    public JsonStringer endArray() throws JsonException {
        return close('a', 'A', "]");
    }

    public JsonStringer object() throws JsonException {
        return open('o', "{");
    }

    public JsonStringer endObject() throws JsonException {
        return close('o', 'O', "}");
    }

    /**
     * Valid only directly inside an object that is not waiting for a value: the first key writes
     * no comma and each later key is preceded by one. For example, after {"a":1 the top is 'O', so
     * key("b") writes ,"b": and leaves 'k' on top.
     */
    public JsonStringer key(String name) throws JsonException {
        if (name == null) {
            throw new JsonException("Names must be non-null");
        }
        char top = peek();
        if (top == 'O') {
            out.append(',');
        } else if (top != 'o') {
            throw new JsonException("Nesting problem");
        }
        replaceTop('k');
        string(name);
        out.append(':');
        return this;
    }

    /**
     * Arrays and objects write their own brackets and separators through open, so they return
     * before beforeValue. Every other value first gets its separator and is then written as null,
     * a boolean, a number or a quoted string.
     */
    public JsonStringer value(Object value) throws JsonException {
        // Even a JsonArray or JsonObject is refused at the top level here; at the top level only a
        // direct write call or array() and object() can start the output.
        if (stack.isEmpty()) {
            throw new JsonException("Nesting problem");
        }
        if (value instanceof JsonArray) {
            ((JsonArray) value).write(this);
            return this;
        } else if (value instanceof JsonObject) {
            ((JsonObject) value).write(this);
            return this;
        }
        beforeValue();
        if (value == null || value == JsonObject.NULL) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            out.append(JsonObject.numberToString((Number) value));
        } else {
            // Any other object is written as the quoted, escaped text of its toString.
            string(value.toString());
        }
        return this;
    }

    /**
     * Only a nested open goes through beforeValue, so an inner array or object gets its comma or
     * its key bookkeeping, while a top-level one needs neither.
     */
    private JsonStringer open(char empty, String text) throws JsonException {
        if (!stack.isEmpty()) {
            beforeValue();
        }
        stack.add(empty);
        out.append(text);
        return this;
    }

    /**
     * Either marker, empty or non-empty, closes the scope, but a 'k' on top means a key still has
     * no value and fails. For example, object(), key("a"), endObject() throws.
     */
    private JsonStringer close(char empty, char nonEmpty, String text) throws JsonException {
        char top = peek();
        if (top != empty && top != nonEmpty) {
            throw new JsonException("Nesting problem");
        }
        stack.remove(stack.size() - 1);
        out.append(text);
        return this;
    }

    /**
     * Writes the separator a value needs in its enclosing array or object.
     */
    private void beforeValue() throws JsonException {
        // For example, in [1 the top is 'A', so the next value gets a comma; after a key, 'k'
        // becomes 'O', so the next key knows to add one. An 'o' or 'O' on top means no key was
        // given, which throws.
        char top = peek();
        if (top == 'a') {
            replaceTop('A');
        } else if (top == 'A') {
            out.append(',');
        } else if (top == 'k') {
            replaceTop('O');
        } else {
            throw new JsonException("Nesting problem");
        }
    }

    /**
     * Every caller needs an open scope, so an empty stack is a nesting error and not a default.
     */
    private char peek() throws JsonException {
        if (stack.isEmpty()) {
            throw new JsonException("Nesting problem");
        }
        return stack.get(stack.size() - 1);
    }

    private void replaceTop(char scope) {
        stack.set(stack.size() - 1, scope);
    }

    /**
     * Escapes the quote, backslash and slash, uses the short forms for the common control
     * characters, and writes any other character below 0x20 as a backslash, u and four hex digits,
     * so 0x01 becomes u0001 after a backslash; all other characters, including non-ASCII ones, are
     * copied as they are.
     */
    private void string(String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    out.append('\\').append(c);
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                default:
                    if (c <= 0x1F) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }
        out.append('"');
    }

    /**
     * Returns the JSON written so far; empty while nothing is written.
     */
    @Override public String toString() {
        return out.toString();
    }
}
