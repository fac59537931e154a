package com.valdelix.baselibrary.gl.filter.effect;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;

/**
 * Glass ball: a sphere in the middle that shows the picture turned over and magnified, with a highlight.
 */
public class GlassballFilter extends FilterProgram {

    public GlassballFilter() {
        super(fragmentShader("    float aspect = texelSize.y / texelSize.x;\n"
                + "    vec2 p = textureCoordinate - 0.5;\n"
                + "    p.x *= aspect;\n"
                + "    float radius = 0.35;\n"
                + "    float d = length(p);\n"
                + "    if (d >= radius) {\n"
                + "        gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    } else {\n"
                + "        float depth = sqrt(radius * radius - d * d) / radius;\n"
                + "        vec2 q = -p * (0.4 + 0.6 * (1.0 - depth));\n"
                + "        q.x /= aspect;\n"
                + "        vec3 rgb = texture2D(inputImageTexture, q + 0.5).rgb;\n"
                + "        float light = pow(max(0.0, 1.0 - distance(p, vec2(-0.12, 0.12)) / radius), 4.0);\n"
                + "        gl_FragColor = vec4(rgb * (0.7 + 0.3 * depth) + light * 0.6, 1.0);\n"
                + "    }\n"));
    }
}
