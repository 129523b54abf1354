package com.android.tools;

import java.util.HashMap;

/**
 * The online parameters as key to value, handed to JsonParser to fill AdsConfig.
 */
public class ParamMap extends HashMap<String, String> {
}
