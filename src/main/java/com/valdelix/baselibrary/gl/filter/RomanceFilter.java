/*
 * Blends 90% towards red raised, green lowered and a small red-blue lift: mid-grey 0.5 becomes
 * about (0.613, 0.455, 0.496).
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Romance: a warm pink-red tint.
 */
public class RomanceFilter extends FilterProgram {

    public RomanceFilter() {
        super(colorShader("    rgb = mix(rgb, rgb * vec3(1.15, 0.9, 0.95) + vec3(0.05, 0.0, 0.02), 0.9);\n"));
    }
}
