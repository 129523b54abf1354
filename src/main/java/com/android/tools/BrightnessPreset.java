/*
 * Immutable value of one brightness_presets row. Its id, name, type, background image name, text
 * and title colours and creation time are set once in the constructor and read back through
 * getters.
 */
package com.android.tools;

/**
 * A reading background preset, a row of the brightness_presets table (BrightnessPresetStore).
 */
public class BrightnessPreset {
    private Long id;
    private String name;
    private Integer type;
    /** Name of the mipmap background image, e.g. "read_bg1". */
    private String bgImage;
    private Integer textColor;
    private Integer titleColor;
    private Integer createTime;

    /**
     * All arguments are boxed and stored as given, so any may be null, and callers unboxing the
     * colours or the type must allow for that.
     */
    public BrightnessPreset(Long id, String name, Integer type, String bgImage, Integer textColor,
                            Integer titleColor, Integer createTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.bgImage = bgImage;
        this.textColor = textColor;
        this.titleColor = titleColor;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }

    public String getBgImage() {
        return bgImage;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public Integer getTitleColor() {
        return titleColor;
    }

    public Integer getCreateTime() {
        return createTime;
    }
}
