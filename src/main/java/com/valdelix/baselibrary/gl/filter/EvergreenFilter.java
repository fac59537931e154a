package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Evergreen: deep greens, reds held back, a little more contrast.
 */
public class EvergreenFilter extends FilterProgram {

    public EvergreenFilter() {
        super(colorShader("    rgb = (rgb * vec3(0.85, 1.1, 0.9) - 0.5) * 1.1 + 0.5;\n"));
    }
}
