package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Swirl: the middle of the picture twisted around its centre, most at the centre.
 */
public class SwirlFilter extends FilterProgram {

    public SwirlFilter() {
        super(fragmentShader("    vec2 p = textureCoordinate - 0.5;\n"
                + "    float radius = 0.5;\n"
                + "    float d = length(p);\n"
                + "    if (d < radius) {\n"
                + "        float f = 1.0 - d / radius;\n"
                + "        float angle = f * f * 3.0;\n"
                + "        float s = sin(angle);\n"
                + "        float c = cos(angle);\n"
                + "        p = vec2(p.x * c - p.y * s, p.x * s + p.y * c);\n"
                + "    }\n"
                + "    gl_FragColor = texture2D(inputImageTexture, p + 0.5);\n"));
    }
}
