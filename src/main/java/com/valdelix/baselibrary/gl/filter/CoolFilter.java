/*
 * Scales channels: mid-grey 0.5 becomes (0.45, 0.5, 0.575); blue above about 0.87 clamps at 1.
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Cool: blue raised, red lowered.
 */
public class CoolFilter extends FilterProgram {

    public CoolFilter() {
        super(colorShader("    rgb = rgb * vec3(0.9, 1.0, 1.15);\n"));
    }
}
