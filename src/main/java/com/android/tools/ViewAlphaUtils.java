/*
 * Sets a view's opacity, from 0 transparent to 1 opaque.
 */
package com.android.tools;

import android.view.View;

public class ViewAlphaUtils {

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
