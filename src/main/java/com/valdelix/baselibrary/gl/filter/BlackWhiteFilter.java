package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Black and white: the luminance of each pixel.
 */
public class BlackWhiteFilter extends FilterProgram {

    public BlackWhiteFilter() {
        super(colorShader("    rgb = vec3(dot(rgb, vec3(0.299, 0.587, 0.114)));\n"));
    }
}
