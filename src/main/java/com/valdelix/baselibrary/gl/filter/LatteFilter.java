/*
 * Blends 20% towards brown, then pulls values 10% towards mid-grey: white becomes about (0.907,
 * 0.878, 0.846).
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Latte: warm brown, lower contrast.
 */
public class LatteFilter extends FilterProgram {

    public LatteFilter() {
        super(colorShader("    rgb = mix(rgb, vec3(0.76, 0.6, 0.42), 0.2);\n"
                + "    rgb = (rgb - 0.5) * 0.9 + 0.5;\n"));
    }
}
