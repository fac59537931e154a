package com.valdelix.baselibrary.gl.filter.type;

/**
 * The filters a preview or a photo can be drawn through.
 */
public enum SourceType {
    NONE, SOURCE, ANTIQUE, BLACKWHITE, CALM, COOL, EMERALD, EVERGREEN, FAIRYTALE, HEALTHY, LATTE,
    NOSTALGIA, ROMANCE, SKETCH, SUNSET, SPLITSCREEN, NEMUS, GLASSBALL, TOON, PIXELATION, EMBOSS,
    SWIRL, BEAUTY
}
