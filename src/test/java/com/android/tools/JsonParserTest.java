/*
 * Converts JSON text, or a map of string parameters, into model objects through JsonParser. The
 * target is given either as a Type from a TypeToken or as a class.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;

/** The Gson wrapper the server answers and the online parameters are read with. */
public class JsonParserTest {

    @Test
    public void readsAListType() {
        // The second element has only a key, so missing fields are tolerated.
        List<KeyValue> values = new JsonParser().fromJson("[{\"key\":\"HOST_URL\",\"value\":\"http://h\",\"desc\":\"d\"},{\"key\":\"k\"}]",
                new TypeToken<List<KeyValue>>() {}.getType());
        assertEquals(2, values.size());
        assertEquals("HOST_URL", values.get(0).getKey());
        assertEquals("http://h", values.get(0).getValue());
    }

    @Test
    public void fillsAModelFromStringParams() {
        ParamMap map = new ParamMap();
        map.put("ADS_NATIVE_INTERSTITIAL_COUNT", "9");
        map.put("ADS_WEBVIEW", "true");
        // The map holds only strings, and the model's getters return them converted to an int and
        // a boolean.
        AdsConfig config = new JsonParser().fromJson(map, AdsConfig.class);
        assertEquals(9, config.getNativeInterstitialCount());
        assertTrue(config.isAdsWebview());
    }
}
