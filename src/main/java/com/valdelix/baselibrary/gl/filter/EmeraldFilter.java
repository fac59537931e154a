/*
 * An 80% blend towards scaled channels scales each by 0.2 + 0.8 × factor: red 0.84, green 1.12,
 * blue 0.96.
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Emerald: a green-teal tint.
 */
public class EmeraldFilter extends FilterProgram {

    public EmeraldFilter() {
        super(colorShader("    rgb = mix(rgb, rgb * vec3(0.8, 1.15, 0.95), 0.8);\n"));
    }
}
