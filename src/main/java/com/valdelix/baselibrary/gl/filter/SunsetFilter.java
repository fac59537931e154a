package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Sunset: an orange glow, strongest at the top.
 */
public class SunsetFilter extends FilterProgram {

    public SunsetFilter() {
        super(colorShader("    rgb = mix(rgb, rgb * vec3(1.2, 0.95, 0.7), 0.5 + 0.5 * textureCoordinate.y);\n"));
    }
}
