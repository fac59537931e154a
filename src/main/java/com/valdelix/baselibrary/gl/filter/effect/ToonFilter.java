package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Toon: flat colour bands with black outlines.
 */
public class ToonFilter extends FilterProgram {

    public ToonFilter() {
        super(fragmentShader(SOBEL_FUNCTIONS,
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 bands = floor(color.rgb * 6.0 + 0.5) / 6.0;\n"
                + "    gl_FragColor = vec4(sobel() > 0.4 ? vec3(0.0) : bands, color.a);\n"));
    }
}
