package com.valdelix.baselibrary.gl.filter;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Split screen: the middle third of the picture shown three times, one above the other.
 */
public class ThirdsShiftFilter extends FilterProgram {

    public ThirdsShiftFilter() {
        super(fragmentShader("    vec2 uv = vec2(textureCoordinate.x, (1.0 + fract(textureCoordinate.y * 3.0)) / 3.0);\n"
                + "    gl_FragColor = texture2D(inputImageTexture, uv);\n"));
    }
}
