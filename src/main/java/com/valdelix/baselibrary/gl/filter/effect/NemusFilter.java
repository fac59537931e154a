package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Nemus (grove): green, shaded forest tones with more contrast and darkened corners.
 */
public class NemusFilter extends FilterProgram {

    public NemusFilter() {
        super(fragmentShader("    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 rgb = (color.rgb * vec3(0.85, 1.1, 0.8) - 0.5) * 1.2 + 0.5;\n"
                + "    rgb *= 1.0 - 0.8 * pow(distance(textureCoordinate, vec2(0.5)), 2.0);\n"
                + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n"));
    }
}
