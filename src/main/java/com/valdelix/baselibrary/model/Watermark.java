/*
 * Only the constructor sets the five fields and there are no setters, so a different watermark
 * needs a new object.
 */
package com.valdelix.baselibrary.model;

/**
 * Text drawn into a corner of a saved photo. Size and margin are in dp.
 */
public class Watermark {

    public enum Direction {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM
    }

    private String text;
    private int size;
    private int color;
    private int margin;
    private Direction direction;

    /**
     * Stores its arguments unchecked: null text or direction and zero or negative size or margin
     * are kept as given.
     */
    public Watermark(String text, int size, int color, int margin, Direction direction) {
        this.text = text;
        this.size = size;
        this.color = color;
        this.margin = margin;
        this.direction = direction;
    }

    public String getText() {
        return text;
    }

    public int getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }

    public int getMargin() {
        return margin;
    }

    public Direction getDirection() {
        return direction;
    }
}
