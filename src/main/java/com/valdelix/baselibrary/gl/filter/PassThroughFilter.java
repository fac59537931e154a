/*
 * Draws its input texture unchanged with the base pass-through shader; GlRenderHelper uses it to
 * copy frames to the window.
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Draws the input unchanged.
 */
public class PassThroughFilter extends FilterProgram {

    public PassThroughFilter() {
        super(PASS_THROUGH_SHADER);
    }
}
