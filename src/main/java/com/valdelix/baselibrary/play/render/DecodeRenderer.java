/*
 * Uploads each decoded I420 frame's three planes into luminance textures and draws them through a
 * program whose fragment shader converts them to RGB. updateYuv creates the textures on the first
 * call and shares the same array with the inner program. That program binds U and V to units 1 and
 * 2 before each draw, while Y is the texture passed to drawFrame. hasFrame is false until a frame
 * has been uploaded. release deletes the textures and clears the array, so the next frame
 * recreates them.
 */
package com.valdelix.baselibrary.play.render;

import android.opengl.GLES20;

import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.renderer.GlRenderer;

import java.nio.ByteBuffer;

/**
 * Draws decoded I420 frames: the Y, U and V planes go to three textures and a shader turns them
 * into RGB (BT.601).
 */
public class DecodeRenderer extends GlRenderer {

    /**
     * planes is set by the outer renderer on the first updateYuv, so onDrawArraysPre depends on
     * drawing happening only after hasFrame is true.
     */
    private static class YuvProgram extends FilterProgram {
        private int[] planes;

        YuvProgram() {
            // Y comes from inputImageTexture, the texture given to drawFrame, while U and V are
            // shifted by 0.5 to centre on zero; for example, y=0.5 with u=v=0.5 in the texture
            // gives grey (0.5, 0.5, 0.5).
            super(fragmentShader("uniform sampler2D uTexture;\nuniform sampler2D vTexture;\n",
                    "    float y = texture2D(inputImageTexture, textureCoordinate).r;\n"
                            + "    float u = texture2D(uTexture, textureCoordinate).r - 0.5;\n"
                            + "    float v = texture2D(vTexture, textureCoordinate).r - 0.5;\n"
                            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"));
        }

        @Override
        public String getVertexShader() {
            return SOURCE_VERTEX_SHADER;
        }

        @Override
        protected void onDrawArraysPre() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[1]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[2]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vTexture"), 2);
            // Makes unit 0 active again, so a later bind cannot replace the U or V texture on
            // units 1 and 2.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    private final YuvProgram program = new YuvProgram();
    private int[] planes;

    @Override
    public void updateYuv(ByteBuffer[] yuv, int width, int height) {
        // Created once on the GL thread and reused for every later frame; each frame re-specifies
        // the storage with glTexImage2D, so a change in frame size needs no new textures.
        if (planes == null) {
            planes = new int[]{FilterProgram.createTexture(), FilterProgram.createTexture(), FilterProgram.createTexture()};
            program.planes = planes;
        }
        // Plane rows are tightly packed bytes, while GL's default unpack alignment is 4; a
        // 1278-wide frame has 639-byte chroma rows, which would be read with the wrong stride
        // under the default.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half size each way, rounding down, so a 641x361 frame gives
            // 320x180 U and V planes.
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planes[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidth, planeHeight, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv[i]);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    protected boolean hasFrame() {
        return planes != null;
    }

    @Override
    protected void drawSource() {
        // Input and display size are both the frame's size, so the program draws at the frame's
        // own dimensions.
        program.onInputSizeChanged(frameWidth, frameHeight);
        program.onDisplaySizeChanged(frameWidth, frameHeight);
        program.drawFrame(planes[0]);
    }

    @Override
    public void release() {
        program.release();
        if (planes != null) {
            GLES20.glDeleteTextures(3, planes, 0);
            // Clearing the array makes hasFrame false until the next updateYuv creates fresh
            // textures and hands them to the program.
            planes = null;
        }
        super.release();
    }
}
