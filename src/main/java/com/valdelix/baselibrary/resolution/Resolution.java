/*
 * Maps a MediaPixel preset to the static width and height, using the current PlayInfo frame size
 * for null, unlisted presets, or when stream mode 1 has sub-camera scaling turned off.
 */
package com.valdelix.baselibrary.resolution;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;

public class Resolution {
    /**
     * 1280x720 until setResolution runs.
     */
    public static int width = 1280;
    public static int height = 720;

    public static void setResolution(MediaPixel p) {

        // Clearing p sends it to the final branch, so the preset is ignored and the stream's own
        // frame size is used.
        if (PlayInfo.streamMode == 1 && !ConfigureInfo.SUB_CAMERA_SCALE){
            p = null;
        }

        if(MediaPixel.P_VGA == p) {
            width = 640;
            height = 360;
        }  else if(MediaPixel.P_480 == p) {
            width = 640;
            height = 480;
        }  else if(MediaPixel.P_720 == p) {
            width = 1280;
            height = 720;
        }  else if(MediaPixel.P_1080 == p) {
            width = 1920;
            height = 1080;
        }  else if(MediaPixel.P_2K_2048 == p) {
            width = 2048;
            height = 1152;
        } else if(MediaPixel.P_2K == p) {
            width = 2592;
            height = 1520;
        } else if(MediaPixel.P_27K == p) {
            width = 2720;
            height = 1530;
        } else if(MediaPixel.P_4K == p) {
            width = 3840;
            height = 2160;
        } else if(MediaPixel.P_4K_4096 == p) {
            width = 4096;
            height = 3072;
        } else if(MediaPixel.P_4K_4096_2160 == p) {
            width = 4096;
            height = 2160;
        } else if(MediaPixel.P_4K_4800_2700 == p) {
            width = 4800;
            height = 2700;
        } else if(MediaPixel.P_4K_5184_3040 == p) {
            width = 5184;
            height = 3040;
        } else if(MediaPixel.P_6K_6144_3456 == p) {
            width = 6144;
            height = 3456;
        } else if(MediaPixel.CUSTOM == p) {
            // CUSTOM takes its size from the values stored on the constant itself.
            width = p.customWidth;
            height = p.customHeight;
        } else {
            // Reached for null and for any preset without a branch above.
            width = PlayInfo.frameWidth;
            height = PlayInfo.frameHeight;
        }

    }
}
