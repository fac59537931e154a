/*
 * Sepia weights per channel: white (1, 1, 1) gives (1.351, 1.203, 0.937), which colorShader clamps
 * to (1, 1, 0.937).
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Antique: a sepia tone.
 */
public class AntiqueFilter extends FilterProgram {

    public AntiqueFilter() {
        super(colorShader("    rgb = vec3(dot(rgb, vec3(0.393, 0.769, 0.189)), dot(rgb, vec3(0.349, 0.686, 0.168)),\n"
                + "            dot(rgb, vec3(0.272, 0.534, 0.131)));\n"));
    }
}
