package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Sketch: the picture's edges (Sobel) as dark lines on white.
 */
public class ContourFilter extends FilterProgram {

    public ContourFilter() {
        super(fragmentShader(SOBEL_FUNCTIONS,
                "    gl_FragColor = vec4(vec3(1.0 - clamp(sobel(), 0.0, 1.0)), 1.0);\n"));
    }
}
