package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Pixelation: the picture in blocks of 12 by 12 input pixels.
 */
public class PixelationFilter extends FilterProgram {

    public PixelationFilter() {
        super(fragmentShader("    vec2 cell = texelSize * 12.0;\n"
                + "    gl_FragColor = texture2D(inputImageTexture, cell * (floor(textureCoordinate / cell) + 0.5));\n"));
    }
}
