package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Emboss: a grey relief from the difference of neighbouring pixels.
 */
public class EmbossFilter extends FilterProgram {

    public EmbossFilter() {
        super(fragmentShader("    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 d = texture2D(inputImageTexture, textureCoordinate - texelSize).rgb\n"
                + "            - texture2D(inputImageTexture, textureCoordinate + texelSize).rgb;\n"
                + "    float relief = dot(d, vec3(0.299, 0.587, 0.114)) * 2.0 + 0.5;\n"
                + "    gl_FragColor = vec4(vec3(relief), color.a);\n"));
    }
}
