package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Toon: flat colour bands with black outlines.
 */
public class ToonFilter extends FilterProgram {

    public ToonFilter() {
        super(fragmentShader("float lum(vec2 offset) {\n"
                + "    return dot(texture2D(inputImageTexture, textureCoordinate + offset * texelSize).rgb, vec3(0.299, 0.587, 0.114));\n"
                + "}\n"
                + "float sobel() {\n"
                + "    float tl = lum(vec2(-1.0, 1.0));\n"
                + "    float t = lum(vec2(0.0, 1.0));\n"
                + "    float tr = lum(vec2(1.0, 1.0));\n"
                + "    float l = lum(vec2(-1.0, 0.0));\n"
                + "    float r = lum(vec2(1.0, 0.0));\n"
                + "    float bl = lum(vec2(-1.0, -1.0));\n"
                + "    float b = lum(vec2(0.0, -1.0));\n"
                + "    float br = lum(vec2(1.0, -1.0));\n"
                + "    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;\n"
                + "    float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;\n"
                + "    return length(vec2(gx, gy));\n"
                + "}\n",
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 bands = floor(color.rgb * 6.0 + 0.5) / 6.0;\n"
                + "    gl_FragColor = vec4(sobel() > 0.4 ? vec3(0.0) : bands, color.a);\n"));
    }
}
