/*
 * Holds the label settings for a square progress bar: alignment, text size, a visibility flag, a
 * suffix and a colour. The fields are plain mutable state with getters and setters and no checks,
 * so callers may store null or any size.
 */
package com.valdelix.baselibrary.widgets.squareprogressbar.config;

import android.graphics.Color;
import android.graphics.Paint;

public class ProgressTextStyle {
    private Paint.Align textAlign;
    private float textSize;
    private boolean showText;
    /**
     * Suffix defaults to a percent sign and colour defaults to black; neither constructor sets
     * them, so only the setters change them.
     */
    private String suffix = "%";
    private int textColor = Color.BLACK;


    /**
     * Leaves textAlign null, textSize zero and showText false.
     */
    public ProgressTextStyle() {
    }

    public ProgressTextStyle(Paint.Align textAlign, float textSize, boolean showText) {
        this.textAlign = textAlign;
        this.textSize = textSize;
        this.showText = showText;
    }


    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(Paint.Align textAlign) {
        this.textAlign = textAlign;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
