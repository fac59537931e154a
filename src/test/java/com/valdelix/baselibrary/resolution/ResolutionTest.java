/*
 * Checks how Resolution picks its capture width and height: from a MediaPixel, from PlayInfo's
 * frame size when none is given, and under the sub-camera settings. It also checks which
 * MediaPixel is the default for each device type. Both tests write static fields, so tearDown puts
 * stream mode, device type and sub-camera scaling back.
 */
package com.valdelix.baselibrary.resolution;

import static org.junit.Assert.assertEquals;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;

import org.junit.After;
import org.junit.Test;

public class ResolutionTest {

    @After
    public void tearDown() {
        PlayInfo.streamMode = 0;
        PlayInfo.deviceType = null;
        ConfigureInfo.SUB_CAMERA_SCALE = true;
    }

    @Test
    public void mediaPixelSetsTheCaptureSize() {
        Resolution.setResolution(MediaPixel.P_2K);
        assertEquals(2592, Resolution.width);
        assertEquals(1520, Resolution.height);

        Resolution.setResolution(MediaPixel.setCustom(800, 600));
        assertEquals(800, Resolution.width);
        assertEquals(600, Resolution.height);

        PlayInfo.frameWidth = 640;
        PlayInfo.frameHeight = 480;
        // With no MediaPixel the size comes from PlayInfo's frame, here 640 by 480.
        Resolution.setResolution(null);
        assertEquals(640, Resolution.width);

        // With stream mode 1 and sub-camera scaling off, the requested 4K is not applied and the
        // height stays the frame's 480.
        PlayInfo.streamMode = 1;
        ConfigureInfo.SUB_CAMERA_SCALE = false;
        Resolution.setResolution(MediaPixel.P_4K);
        assertEquals("the sub camera keeps its frame size", 480, Resolution.height);
    }

    @Test
    public void defaultMediaPixelFollowsTheDeviceType() {
        // This holds only while deviceType is null, which tearDown restores for the next test.
        assertEquals(MediaPixel.P_1080, MediaPixel.getDefault());
        PlayInfo.deviceType = PlayInfo.DeviceType.VGA;
        assertEquals(MediaPixel.P_VGA, MediaPixel.getDefault());
        PlayInfo.deviceType = PlayInfo.DeviceType.UDP_1080;
        assertEquals(MediaPixel.P_720, MediaPixel.getDefault());
    }
}
