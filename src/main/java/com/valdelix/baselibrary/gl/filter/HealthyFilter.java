package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Healthy: warm, rosy skin tones and a little more contrast.
 */
public class HealthyFilter extends FilterProgram {

    public HealthyFilter() {
        super(colorShader("    rgb = (rgb * vec3(1.08, 1.0, 0.92) - 0.5) * 1.08 + 0.5;\n"));
    }
}
