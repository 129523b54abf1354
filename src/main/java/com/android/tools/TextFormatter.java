/*
 * Converts a whole string between Chinese scripts in one call, with the stage value alone choosing
 * the direction.
 */
package com.android.tools;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * Simplified/traditional Chinese conversion of page text (OpenCC dictionaries, opencc4j).
 */
public class TextFormatter {

    /**
     * stage 0 gives traditional characters, any other stage (1, the default) simplified ones.
     */
    public static String formatText(String text, int stage) {
        return stage == 0 ? ZhConverterUtil.toTraditional(text) : ZhConverterUtil.toSimple(text);
    }
}
