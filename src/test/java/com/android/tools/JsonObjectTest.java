/*
 * Parses and writes JSON through JsonObject and JsonArray, checking typed getters, the optional
 * getters and round trips through toString.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The small JSON library the reader settings and the EPUB cache are stored with. */
public class JsonObjectTest {

    @Test
    public void parsesNestedValuesIntoTheSmallestFittingTypes() throws Exception {
        JsonObject root = new JsonObject("{\"n\":7,\"big\":12345678901,\"d\":2.5,\"ok\":true,\"none\":null,"
                + "\"s\":\"a\\\"b\\u4e66\",\"list\":[3,{\"x\":\"y\"},\"4\"]}");
        assertEquals(7, root.getInt("n"));
        assertEquals(12345678901L, root.getLong("big"));
        assertEquals(2.5, root.getDouble("d"), 0);
        assertTrue(root.optBoolean("ok"));
        // A JSON null is returned as the shared JsonObject.NULL value, not as a Java null.
        assertSame(JsonObject.NULL, root.opt("none"));
        assertEquals("a\"b书", root.getString("s"));
        JsonArray list = root.optJsonArray("list");
        assertEquals(3, list.length());
        assertEquals("y", list.getJsonObject(1).getString("x"));
        // The opt getter returns null for a number where an object is asked for, instead of
        // throwing.
        assertNull(list.optJsonObject(0));
        // getInt converts the string "4" to a number.
        assertEquals(4, list.getInt(2));
    }

    @Test
    public void writesCompactJsonThatReadsBack() throws Exception {
        JsonArray ids = new JsonArray().put(1).put(new JsonObject().put("t", "line\n\"q\""));
        JsonObject root = new JsonObject().put("ids", ids).put("pos", 3L).put("f", 1.5f).put("on", false);
        // The output has no spaces, and the newline and the quotes inside the string are escaped.
        assertEquals("[1,{\"t\":\"line\\n\\\"q\\\"\"}]", ids.toString());
        JsonObject back = new JsonObject(root.toString());
        assertEquals(3, back.getLong("pos"));
        assertEquals(1.5, back.getDouble("f"), 0);
        // The stored false takes precedence over the default of true.
        assertFalse(back.optBoolean("on", true));
        assertEquals("line\n\"q\"", back.optJsonArray("ids").getJsonObject(1).getString("t"));
    }

    @Test(expected = JsonException.class)
    public void refusesTextThatIsNotAnObject() throws Exception {
        // Text whose top level is an array is rejected with JsonException.
        new JsonObject("[1,2]");
    }
}
