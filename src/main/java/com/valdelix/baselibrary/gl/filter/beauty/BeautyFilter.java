package com.valdelix.baselibrary.gl.filter.beauty;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Beauty: skin smoothing. Neighbours of a similar colour are averaged in (an edge-keeping blur), mostly on skin tones, and the result is lightened a little.
 */
public class BeautyFilter extends FilterProgram {

    public BeautyFilter() {
        super(fragmentShader("float weight(vec3 a, vec3 b) {\n"
                + "    vec3 d = a - b;\n"
                + "    return exp(-dot(d, d) * 30.0);\n"
                + "}\n"
                + "vec4 tap(vec2 offset, vec3 center) {\n"
                + "    vec3 c = texture2D(inputImageTexture, textureCoordinate + offset * texelSize * 3.0).rgb;\n"
                + "    float w = weight(c, center);\n"
                + "    return vec4(c * w, w);\n"
                + "}\n",
                "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec4 sum = vec4(color.rgb, 1.0);\n"
                + "    sum += tap(vec2(1.0, 0.0), color.rgb);\n"
                + "    sum += tap(vec2(-1.0, 0.0), color.rgb);\n"
                + "    sum += tap(vec2(0.0, 1.0), color.rgb);\n"
                + "    sum += tap(vec2(0.0, -1.0), color.rgb);\n"
                + "    sum += tap(vec2(0.7, 0.7), color.rgb);\n"
                + "    sum += tap(vec2(-0.7, 0.7), color.rgb);\n"
                + "    sum += tap(vec2(0.7, -0.7), color.rgb);\n"
                + "    sum += tap(vec2(-0.7, -0.7), color.rgb);\n"
                + "    vec3 smoothed = sum.rgb / sum.a;\n"
                + "    float skin = step(color.b, color.g) * step(color.g, color.r) * smoothstep(0.2, 0.4, color.r);\n"
                + "    vec3 rgb = mix(color.rgb, smoothed, 0.4 + 0.5 * skin);\n"
                + "    gl_FragColor = vec4(clamp(rgb * 1.04 + 0.02, 0.0, 1.0), color.a);\n"));
    }
}
