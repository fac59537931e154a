package com.valdelix.baselibrary.gl.filter.type;

/**
 * Which kind of filter a SourceType is: none, or a colour/effect filter.
 */
public enum FilterIndex {
    NoneIndex,
    ColorIndex
}
