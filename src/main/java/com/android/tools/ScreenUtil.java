package com.android.tools;

/**
 * The cover page and the link taps call the dp helper by this name; it is DensityUtil.
 */
public class ScreenUtil extends DensityUtil {
}
