/*
 * Draws one input texture over the whole viewport through a fragment shader, building the GL
 * program lazily in drawFrame on the first draw, so construction needs no GL context. Subclasses
 * pass fragment source made by fragmentShader or colorShader, and may hook onInit and
 * onDrawArraysPre for extra uniforms. The owner keeps the input size (for texelSize) and the
 * display size (for the viewport) current through the two size callbacks. release deletes the
 * program, and a later draw builds it again. The static helpers also make textures, framebuffers,
 * programs and vertex buffers for FilterChain and GlRenderHelper.
 */
package com.valdelix.baselibrary.gl.filter.base;

import android.opengl.GLES20;

import com.valdelix.baselibrary.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GLES 2 program that draws an input texture over the whole viewport through its fragment
 * shader. The program is built on the first draw, on the GL thread, never in the constructor.
 * Shaders see textureCoordinate, inputImageTexture and texelSize (one input pixel).
 */
public class FilterProgram {

    public static final String VERTEX_SHADER = "#version 100\n"
            + "attribute vec4 position;\n"
            + "attribute vec2 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate;\n"
            + "}\n";

    /**
     * Prepended to every fragment shader; the precision line is required, as GLES 2 fragment
     * shaders have no default float precision.
     */
    private static final String FRAGMENT_HEAD = "#version 100\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 texelSize;\n";

    /**
     * Also the default for FilterProgram() and PassThroughFilter: samples the input at the same
     * coordinate.
     */
    public static final String PASS_THROUGH_SHADER = fragmentShader(
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n");

    /** Shader functions: lum(offset), the luminance offset texels away, and sobel(), the edge strength. */
    protected static final String SOBEL_FUNCTIONS = "float lum(vec2 offset) {\n"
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
            + "}\n";

    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right) cover the viewport with two triangles.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Matches POSITIONS corner for corner, so texture origin (0, 0) lands at the viewport's
     * bottom-left.
     */
    private static final float[] TEXTURE_COORDINATES = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String fragmentShader;
    private final FloatBuffer positions = floats(POSITIONS);
    private final FloatBuffer textureCoordinates = floats(TEXTURE_COORDINATES);
    /**
     * 0 means not built yet; drawFrame builds it on demand and release sets it back to 0.
     */
    protected int program;
    private int positionHandle;
    private int coordinateHandle;
    private int textureHandle;
    private int texelSizeHandle;
    protected int inputWidth;
    protected int inputHeight;
    protected int displayWidth;
    protected int displayHeight;
    private int displayX;
    private int displayY;

    /**
     * Without a shader, draws the input unchanged; FilterChain relies on this when it has no
     * filters.
     */
    public FilterProgram() {
        this(PASS_THROUGH_SHADER);
    }

    public FilterProgram(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /** A fragment shader of the common head and a main() with the given body. */
    protected static String fragmentShader(String main) {
        return fragmentShader("", main);
    }

    protected static String fragmentShader(String declarations, String main) {
        // Declarations go between the head and main, so helpers such as SOBEL_FUNCTIONS can use
        // inputImageTexture and texelSize.
        return FRAGMENT_HEAD + declarations + "void main() {\n" + main + "}\n";
    }

    /**
     * A colour grade: the body changes vec3 rgb, read from the input pixel, whose alpha is kept.
     */
    protected static String colorShader(String body) {
        // Output alpha is the input's and rgb is clamped to 0–1, so a body may push values out of
        // range; a red of 1.2 is written as 1.0.
        return fragmentShader("    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    vec3 rgb = color.rgb;\n"
                + body
                + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n");
    }

    public String getVertexShader() {
        return VERTEX_SHADER;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public void onInputSizeChanged(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /** Where in the bound framebuffer the viewport starts (0, 0 unless set). */
    public void setDisplayOrigin(int x, int y) {
        displayX = x;
        displayY = y;
    }

    /** Draws the texture into the bound framebuffer. */
    public void drawFrame(int textureId) {
        // Deferred to the first draw because GL calls need a current context, which only the GL
        // thread has.
        if (program == 0) {
            program = buildProgram(getVertexShader(), fragmentShader);
            positionHandle = GLES20.glGetAttribLocation(program, "position");
            coordinateHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            textureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
            texelSizeHandle = GLES20.glGetUniformLocation(program, "texelSize");
            onInit();
        }
        GLES20.glUseProgram(program);
        // The viewport follows display size and origin; FilterChain changes the display size
        // around inner draws.
        GLES20.glViewport(displayX, displayY, displayWidth, displayHeight);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glEnableVertexAttribArray(coordinateHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        // One texel in texture coordinates: a 1280×720 input gives (1/1280, 1/720); Math.max keeps
        // an unset size of 0 from dividing by zero, giving (1, 1).
        GLES20.glUniform2f(texelSizeHandle, 1f / Math.max(inputWidth, 1), 1f / Math.max(inputHeight, 1));
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordinateHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Called once the program is linked, to look up the filter's own uniforms. */
    protected void onInit() {
    }

    /** Called before each draw, to set the filter's own uniforms. */
    protected void onDrawArraysPre() {
    }

    public void release() {
        // Only deletes a built program; the vertex buffers are Java memory and need no GL release.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** A new 2D texture, linear and clamped to its edges, left bound. */
    public static int createTexture() {
        // Generated and bound in one step; createFrameBuffer relies on it still being bound.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Linear filtering and edge clamping; clamping maps lookups outside 0–1, as sobel makes at
        // the border, to the edge pixel.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    /**
     * Makes framebuffers[index] with an RGBA texture of width x height as its colour target and
     * leaves it bound.
     */
    public static void createFrameBuffer(int[] framebuffers, int[] textures, int index, int width, int height) {
        GLES20.glGenFramebuffers(1, framebuffers, index);
        textures[index] = createTexture();
        // Allocates storage of the given size with no data (null pixels) on the texture
        // createTexture left bound.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[index]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textures[index], 0);
        // The texture is unbound and the framebuffer left bound; callers draw into it or bind
        // another.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Compiles and links a program; failures are logged. */
    public static int buildProgram(String vertexSource, String fragmentSource) {
        // Returns the program id even when compiling or linking failed; errors appear only in the
        // log.
        int program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtils.e("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Shaders are only marked for deletion while attached; GL frees them with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            LogUtils.e("compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        // Returned even if compiling failed, so buildProgram still attaches it and the link then
        // fails too.
        return shader;
    }

    public static FloatBuffer floats(float... values) {
        // Four bytes per float in native order, direct as GL needs; position(0) so reads start at
        // the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
