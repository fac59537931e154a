/*
 * Moves 15% towards pink-violet, then brightens 5%: black becomes about (0.158, 0.134, 0.158),
 * white clamps to 1.
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Fairytale: brightened, soft pink-violet light.
 */
public class FairytaleFilter extends FilterProgram {

    public FairytaleFilter() {
        super(colorShader("    rgb = mix(rgb, vec3(1.0, 0.85, 1.0), 0.15) * 1.05;\n"));
    }
}
