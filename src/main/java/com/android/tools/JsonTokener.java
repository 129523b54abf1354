/*
 * Parses JSON text by recursive descent over one string with a single read position. nextValue
 * skips whitespace and then dispatches on the first character to readObject, readArray, nextString
 * or readLiteral; the object and array readers call nextValue again for each member, so the
 * recursion depth follows the nesting of the input. The parser is lenient: it accepts
 * single-quoted strings, unquoted words, ';' as a separator, and null, true and false in any
 * letter case. Only one value is read, and any text after it is left unread.
 */
package com.android.tools;

/**
 * Reads one JSON value from a string: objects become JsonObject, arrays JsonArray, numbers the
 * smallest of Integer, Long and Double that holds them, and null the JsonObject.NULL sentinel.
 */
public class JsonTokener {

    private final String in;

    /**
     * The index of the next character to read.
     */
    private int pos;

    /**
     * The constructor never throws: a null input is accepted here and rejected by nextValue.
     */
    public JsonTokener(String in) {
        // A leading byte order mark is skipped.
        if (in != null && in.startsWith("\ufeff")) {
            in = in.substring(1);
        }
        this.in = in;
    }

    public Object nextValue() throws JsonException {
        // A null input is reported as end of input before any helper reads the string.
        if (in == null) {
            throw new JsonException("End of input");
        }
        int c = nextClean();
        switch (c) {
            case -1:
                throw syntaxError("End of input");
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
            case '\'':
                return nextString((char) c);
            default:
                // Steps back so readLiteral sees the literal's first character, which nextClean
                // has already consumed.
                pos--;
                return readLiteral();
        }
    }

    /**
     * Returns the next character other than space, tab, newline or carriage return and moves past
     * it, or returns -1 at end of input.
     */
    private int nextClean() {
        while (pos < in.length()) {
            char c = in.charAt(pos++);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return c;
            }
        }
        return -1;
    }

    /**
     * Called with pos just past the opening quote. It reads until the same quote character, so a
     * double quote inside a single-quoted string needs no escape, and it leaves pos just past the
     * closing quote.
     */
    private String nextString(char quote) throws JsonException {
        StringBuilder builder = new StringBuilder();
        while (pos < in.length()) {
            char c = in.charAt(pos++);
            if (c == quote) {
                return builder.toString();
            }
            if (c == '\\') {
                // A backslash as the last character breaks out of the loop to the
                // unterminated-string error.
                if (pos == in.length()) {
                    break;
                }
                char escaped = in.charAt(pos++);
                switch (escaped) {
                    case 'u':
                        // Four hex digits must follow, and they are read as a single UTF-16 unit,
                        // so a character outside the Basic Multilingual Plane arrives as two
                        // separate escapes; for example, 0041 gives 'A'.
                        if (pos + 4 > in.length()) {
                            throw syntaxError("Unterminated escape sequence");
                        }
                        try {
                            builder.append((char) Integer.parseInt(in.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException e) {
                            throw syntaxError("Invalid escape sequence");
                        }
                        pos += 4;
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    // Any other escaped character stands for itself, which also covers the quote,
                    // backslash and slash escapes.
                    default:
                        builder.append(escaped);
                        break;
                }
            } else {
                builder.append(c);
            }
        }
        throw syntaxError("Unterminated string");
    }

    /**
     * Reads up to the next delimiter or whitespace character, then tries, in order, the three
     * keywords, an integral number and a double. For example, 42 gives Integer 42, 3000000000 is
     * beyond int and gives a Long, 1e3 skips the integral step and gives Double 1000.0, and abc is
     * returned as the string abc.
     */
    private Object readLiteral() throws JsonException {
        int start = pos;
        while (pos < in.length() && ",:]} \t\n\r".indexOf(in.charAt(pos)) < 0) {
            pos++;
        }
        String literal = in.substring(start, pos);
        if (literal.length() == 0) {
            throw syntaxError("Expected literal value");
        } else if ("null".equalsIgnoreCase(literal)) {
            return JsonObject.NULL;
        } else if ("true".equalsIgnoreCase(literal)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(literal)) {
            return Boolean.FALSE;
        }
        // Text with a dot or an exponent goes straight to Double, so 1.0 stays a Double; integral
        // text too large for a long also falls through to Double.
        if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
            try {
                long longValue = Long.parseLong(literal);
                if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                    return (int) longValue;
                }
                return longValue;
            } catch (NumberFormatException ignored) {
            }
        }
        try {
            return Double.valueOf(literal);
        } catch (NumberFormatException ignored) {
        }
        // Unquoted text is kept as a string, as the platform's tokener does.
        return literal;
    }

    /**
     * Entered just past the '{'. An immediate '}' gives an empty object; otherwise the character
     * already read is pushed back, and name, ':' and value are read repeatedly until '}'. Names go
     * through nextValue and must come out as strings, so a quoted or unquoted word works, but 1 or
     * true does not.
     */
    private JsonObject readObject() throws JsonException {
        JsonObject result = new JsonObject();
        int first = nextClean();
        if (first == '}') {
            return result;
        }
        pos--;
        while (true) {
            Object name = nextValue();
            if (!(name instanceof String)) {
                throw syntaxError("Names must be strings, but " + name + " is of type "
                        + (name == null ? "null" : name.getClass().getName()));
            }
            if (nextClean() != ':') {
                throw syntaxError("Expected ':' after " + name);
            }
            result.put((String) name, nextValue());
            switch (nextClean()) {
                case '}':
                    return result;
                case ',':
                // ';' is accepted as a separator just like ','. A separator right before '}'
                // fails: the next name read meets '}' in readLiteral and is rejected as an empty
                // literal.
                case ';':
                    continue;
                default:
                    throw syntaxError("Unterminated object");
            }
        }
    }

    /**
     * Same shape as readObject without names: an immediate ']' gives an empty array, and otherwise
     * values are read until ']'.
     */
    private JsonArray readArray() throws JsonException {
        JsonArray result = new JsonArray();
        int first = nextClean();
        if (first == ']') {
            return result;
        }
        pos--;
        while (true) {
            // An empty slot such as [1,,2] fails in readLiteral as an empty literal, so a JSON
            // null must be spelled out; it is then stored as JsonObject.NULL, not as Java null.
            result.put(nextValue());
            switch (nextClean()) {
                case ']':
                    return result;
                case ',':
                case ';':
                    continue;
                default:
                    throw syntaxError("Unterminated array");
            }
        }
    }

    /**
     * The message ends with the current read position and the whole input text.
     */
    private JsonException syntaxError(String message) {
        return new JsonException(message + " at character " + pos + " of " + in);
    }
}
