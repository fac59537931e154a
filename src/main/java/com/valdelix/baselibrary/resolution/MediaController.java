/*
 * Static entry points that a playback screen uses to take photos, record video, mirror the image,
 * switch VR mode and change zoom or filter. Photos go either straight to an ImageFetchThread or
 * through PhotoProcessor, which is configured first and then triggered by
 * PlayerManager.takePicture. Recording is driven through PlayerManager, through device record
 * commands sent by BaseApplication, or through the FHSDK MP4 recorder with an optional
 * LocalRecorder for sound. recordListener holds the latest recording listener so that reportError
 * can stop recording and report to it. switching and vrModeEnabled persist between calls and
 * govern the mirror and VR toggles.
 */
package com.valdelix.baselibrary.resolution;

import android.os.Handler;
import android.os.Looper;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.base.BasePlayActivity;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.photo.PhotoProcessor;
import com.valdelix.baselibrary.render.PlayerManager;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.network.ImageFetchThread;
import com.valdelix.baselibrary.utils.LocalRecorder;
import com.valdelix.baselibrary.utils.MediaFileUtils;

import java.io.File;

public class MediaController {

    /**
     * Set only by the setRecording overloads that get past their early returns. reportError reads
     * it.
     */
    private static OnRecordListener recordListener;
    private static boolean vrModeEnabled = false;
    /**
     * True while a mirror toggle is in progress, so repeated taps do nothing until the delayed
     * reset runs.
     */
    private static boolean switching = false;

    /**
     * Created the first time a sound recording starts, then reused for later recordings.
     */
    private static LocalRecorder recorder;
    private static String recordPath;

    /**
     * 拍照
     *
     * @param pixel    相片清晰度
     * @param type     拍照保存选项
     * @param fullPath 路径
     */
    public static void takePhoto(BasePlayActivity activity, MediaPixel pixel,
                                 MediaSave type, String fullPath, OnPhotographListener onPhotographListener) {
        // Passes no watermark, so the photo is saved without one.
        takePhoto(activity, pixel, type, null, fullPath, onPhotographListener);
    }

    public static void takePhoto(final BasePlayActivity activity, MediaPixel pixel,
                                 MediaSave type, Watermark watermark, String fullPath, OnPhotographListener onPhotographListener) {
        if (type == null)
            type = MediaSave.LOCAL_REMOTE;

        // In REMOTE mode no local frame is captured. The thread is started with no file name and
        // reading off, and the listener succeeds at once on the calling thread without waiting for
        // the thread.
        if (type == MediaSave.REMOTE) {
            ImageFetchThread thread = new ImageFetchThread();
            thread.setFileName(null);
            thread.setReading(false);
            thread.start();
            if (onPhotographListener != null) {
                onPhotographListener.onSuccess();
            }
        } else {
            // A null pixel turns scaling off, but Resolution.setResolution still receives the
            // null.
            PhotoProcessor.setScaleEnabled(true);
            if (pixel == null)
                PhotoProcessor.setScaleEnabled(false);

            Resolution.setResolution(pixel);//设置相片分辨率级别

            // PhotoProcessor is configured before takePicture because its capture reads this
            // static state when the frame arrives.
            PhotoProcessor.setSaveMode(type);
            PhotoProcessor.setWatermark(watermark);

            PhotoProcessor.setPhotographListener(onPhotographListener);

            PlayerManager.getInstance().takePicture(new File(fullPath));

        }
    }


    public static void setRecording(BasePlayActivity activity, boolean on, boolean useSound, String fullPath, OnRecordListener listener) {
        setRecording(activity, on, useSound, null, null, fullPath, listener);
    }

    /**
     * 视频录制
     *
     * @param on        是否录制
     * @param useSound  是否录制声音
     * @param fullPath  保存路径
     * @param listener
     */
    public static void setRecording(BasePlayActivity activity, boolean on, boolean useSound, MediaPixel pixel, MediaSave type, String fullPath, OnRecordListener listener) {
        // A null type is treated as LOCAL_REMOTE. When udpDevType is 0 the method returns before
        // storing the listener, and no callback fires. In the local modes onStart and onStop come
        // from PlayerManager through internalListener. In REMOTE mode nothing reports back, so the
        // listener is called directly.
        if (type == null)
            type = MediaSave.LOCAL_REMOTE;

        PlayerManager.PlayStateListener internalListener = new PlayerManager.PlayStateListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onStop() {
                if (listener != null) {
                    listener.onStop();
                }
            }
        };

        if (PlayInfo.udpDevType == 0) {
            return;
        }

        recordListener = listener;

        if (on) {
            // The resolution level is set only when recording starts. Stopping leaves it as it is.
            Resolution.setResolution(pixel);//设置录像分辨率级别
            if (type == MediaSave.LOCAL_REMOTE) {
                //本地
                PlayerManager.getInstance().startRecording(fullPath, useSound, internalListener);
                //远程
                if (PlayInfo.deviceType != PlayInfo.DeviceType.VGA2 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640 &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId() &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()) {
                    // The record command goes only to devices outside the excluded types and ids
                    // in this condition. Each remote branch repeats the same list.
                    BaseApplication.getInstance().wifiStartRecord();
                }
            } else if (type == MediaSave.LOCAL) {
                //本地
                PlayerManager.getInstance().startRecording(fullPath, useSound, internalListener);
            } else if (type == MediaSave.REMOTE) {
                //远程
                if (PlayInfo.deviceType != PlayInfo.DeviceType.VGA2 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640 &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId() &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()) {
                    BaseApplication.getInstance().wifiStartRecord();
                }

                if (listener != null) {
                    listener.onStart();
                }
            }

        } else {
            if (type == MediaSave.LOCAL_REMOTE) {
                //本地
                PlayerManager.getInstance().stopRecording();
                //远程
                if (PlayInfo.deviceType != PlayInfo.DeviceType.VGA2 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640 &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId() &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()) {
                    BaseApplication.getInstance().wifiStopRecord();
                }

            } else if (type == MediaSave.LOCAL) {
                //本地
                PlayerManager.getInstance().stopRecording();
            } else if (type == MediaSave.REMOTE) {
                //远程
                if (PlayInfo.deviceType != PlayInfo.DeviceType.VGA2 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872ET_320_320 &&
                        PlayInfo.deviceType != PlayInfo.DeviceType.VGA2_872AT_640_640 &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_720.getId() &&
                        PlayInfo.deviceId != PlayInfo.DeviceId._872_DOUBLE_CAMERA.getId()) {
                    BaseApplication.getInstance().wifiStopRecord();
                }

                if (listener != null) {
                    listener.onStop();
                }
            }

        }
    }

    public static void setRecording(boolean on, String fullPath, OnRecordListener listener) {
        setRecording(on, fullPath, null, listener);
    }

    /**
     * A null fullPath does nothing. The path is stored through setRecordPath, but startRecording
     * writes to a new MP4 file made in SAVE_PATH. Recording starts or stops only when udpDevType
     * is neither 0 nor 7 and a device is connected. Otherwise just the path and listener are
     * stored.
     */
    public static void setRecording(boolean on, String fullPath, MediaPixel pixel, OnRecordListener listener) {
        if (fullPath == null) return;

        PlayerManager.PlayStateListener internalListener = new PlayerManager.PlayStateListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onStop() {
                if (listener != null) {
                    listener.onStop();
                }
            }
        };

        recordListener = listener;
        // 设置录制路径
        PlayerManager.getInstance().setRecordPath(fullPath);

        // 录制WIFI设备视频
        if (PlayInfo.udpDevType != 0 && BaseApplication.isDeviceConnected() && 7 != PlayInfo.udpDevType) {
            if (on) {
                Resolution.setResolution(pixel);//设置录像分辨率级别
                String path = MediaFileUtils.createMp4File(BaseApplication.SAVE_PATH);
                PlayerManager.getInstance().startRecording(path, false, internalListener);
                BaseApplication.getInstance().wifiStartRecord();
            } else {
                PlayerManager.getInstance().stopRecording();
                BaseApplication.getInstance().wifiStopRecord();
            }
        }
    }

    /**
     * Records the stream to MP4 through FHSDK with a size and frame rate picked by device.
     * udpDevType 1 gives 720 by 576 at 25 fps. RTSP_1080 and HZ_5G_1080_2 give 1920 by 1080 at 20.
     * UDP_2K_30 and UDP_4K give 1280 by 720 at 30. Everything else keeps 1280 by 720 at 25.
     * recordListener is not set here.
     */
    public static void setLocalRecording(BasePlayActivity activity, boolean on, boolean useSound, OnRecordListener listener) {
        //本地录制WIFI设备视频
        if (PlayInfo.udpDevType == 0) {
            return;
        }
        if (on) {
            recordPath = MediaFileUtils.createMp4File(BaseApplication.SAVE_PATH);
            int resWidth = 1280;
            int resHeight = 720;
            int fps = 25;
            if (PlayInfo.udpDevType == 1) {
                resWidth = 720;
                resHeight = 576;
                fps = 25;
            } else {
                if (PlayInfo.deviceType == PlayInfo.DeviceType.RTSP_1080 || PlayInfo.deviceType == PlayInfo.DeviceType.HZ_5G_1080_2) {
                    resWidth = 1920;
                    resHeight = 1080;
                    fps = 20;
                } else if (PlayInfo.DeviceType.UDP_2K_30 == PlayInfo.deviceType
                        || PlayInfo.DeviceType.UDP_4K == PlayInfo.deviceType
                        ) {
                    resWidth = 1280;
                    resHeight = 720;
                    fps = 30;
                }
            }
            // When FHSDK fails to start, no sound recording, device command or onStart follows.
            if (FHSDK.startLocalRecordMP4Ex(FHSDK.handle, resWidth, resHeight, fps, recordPath)) {
                if (useSound) {
                    if (recorder == null) {
                        recorder = new LocalRecorder();
                    }
                    recorder.start();
                }

                BaseApplication.getInstance().wifiStartRecord();

                if (listener != null) {
                    listener.onStart();
                }

            }
        } else {
            // Stopping sends the stop commands without checking that a recording is running. It
            // stops any recorder created earlier, whatever useSound is now.
            BaseApplication.getInstance().wifiStopRecord();
            FHSDK.stopLocalRecordMP4Ex(FHSDK.handle);
            if (recorder != null) {
                recorder.stop();
            }

            if (listener != null) {
                listener.onStop();
            }

        }

    }

    /**
     * 镜像设置
     */
    public static void toggleMirror(final OnRevListener listener) {
        // Uses a 1500 ms lock-out.
        toggleMirror(listener, 1500);
    }

    public static void toggleMirror(final OnRevListener listener, int delay) {
        if (switching)
            return;
        if (listener != null) {
            listener.onStart();
        }
        // Frames stay disabled and further toggles are ignored until the delay passes, so that
        // frames sent while the device switches mirroring are not drawn.
        PlayerManager.getInstance().setFrameEnabled(false);
        switching = true;
        sendMirrorCommand();
        // The no-argument Handler is bound to the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switching = false;
                PlayerManager.getInstance().setFrameEnabled(true);
                if (listener != null) {
                    listener.onEnd();
                }
            }
        }, delay);
    }

    private static void sendMirrorCommand() {
        // The command byte is chosen from the opposite of the stored state. The stored flag is
        // flipped only after sending, so the next call sends the other byte.
        boolean target = !PlayInfo.mirror;

        if (target)
            BaseApplication.getInstance().sendData(true, new byte[]{0x02});//镜像
        else
            BaseApplication.getInstance().sendData(true, new byte[]{0x01});

        PlayInfo.mirror = target;
    }

    /**
     * mode切换
     */
    public static void switchVRMode(BasePlayActivity activity, OnSwitchVRModeListener listener) {
        // Both overloads flip the same static flag, so calls to either alternate on and off.
        vrModeEnabled = !vrModeEnabled;
        PlayerManager.getInstance().setVRMode(vrModeEnabled);
        if (vrModeEnabled) {
            //开
            if (listener != null)
                listener.onOpen();
        } else {
            //关
            if (listener != null)
                listener.onClose();
        }

    }

    public static void switchVRMode(OnSwitchVRModeListener listener) {
        vrModeEnabled = !vrModeEnabled;
        PlayerManager.getInstance().setVRMode(vrModeEnabled);
        if (vrModeEnabled) {
            //开
            if (listener != null)
                listener.onOpen();
        } else {
            //关
            if (listener != null)
                listener.onClose();
        }

    }


    public static void setZoomLevel(float zoomLevel) {
        // The zoom value is passed on as the renderer's intensity.
        PlayerManager.getInstance().setIntensity(zoomLevel);
    }

    public static void setSourceType(SourceType sourceType) {
        // Changes only the live renderer's filter. PhotoProcessor keeps its own type, which has
        // its own setter.
        PlayerManager.getInstance().setFilterType(sourceType);
    }

    /**
     * Does nothing when no recording listener is stored. Otherwise, on the main thread, it pauses
     * playback and stops local recording before handing the error to the listener.
     */
    public static void reportError(final Throwable throwable) {
        if (null != recordListener) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PlayerManager.getInstance().pause();
                    PlayerManager.getInstance().stopRecording();
                    recordListener.onError(throwable);
                }
            });
        }
    }
}
