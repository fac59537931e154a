package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Calm: colours muted towards grey with a slight blue cast.
 */
public class CalmFilter extends FilterProgram {

    public CalmFilter() {
        super(colorShader("    float grey = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    rgb = mix(vec3(grey), rgb, 0.6) + vec3(-0.02, 0.0, 0.05);\n"));
    }
}
