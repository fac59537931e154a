/*
 * Mixes 70% sepia, scales by 0.9 and lifts by 0.05, then darkens by distance from the centre: a
 * corner, about 0.707 away, keeps 1 − 0.6 × 0.5 = 70% of its value.
 */
package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Nostalgia: faded sepia with darkened corners.
 */
public class NostalgiaFilter extends FilterProgram {

    public NostalgiaFilter() {
        super(colorShader("    vec3 sepia = vec3(dot(rgb, vec3(0.393, 0.769, 0.189)), dot(rgb, vec3(0.349, 0.686, 0.168)),\n"
                + "            dot(rgb, vec3(0.272, 0.534, 0.131)));\n"
                + "    rgb = mix(rgb, sepia, 0.7) * 0.9 + 0.05;\n"
                + "    rgb *= 1.0 - 0.6 * pow(distance(textureCoordinate, vec2(0.5)), 2.0);\n"));
    }
}
