/*
 * Plays live video from a device through FHSDK and draws it with PlayerManager on a GLSurfaceView,
 * as a base for screens. onCreate builds a black FrameLayout that holds a snapshot overlay, and
 * the overridden setContentView(int) inflates the subclass layout into that same container. A
 * subclass binds its surface, which either picks a renderer by device type or starts polling for
 * the connection and then recreates the activity. It then calls startPlay and stopPlay, whose
 * tasks run in order on one shared background thread. SDK callbacks arrive here and go on to
 * PlayerManager, the H264 decoder or the overridable hooks.
 */
package com.valdelix.baselibrary.base;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnSwitchCameraListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.resolution.MediaController;
import com.valdelix.baselibrary.model.Country;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.photo.PhotoProcessor;
import com.valdelix.baselibrary.render.PlayerManager;
import com.valdelix.baselibrary.play.render.DecodeRenderer;
import com.valdelix.baselibrary.play.render.PassThroughRenderer;
import com.valdelix.baselibrary.utils.CountryLocator;
import com.valdelix.baselibrary.utils.DataUtils;
import com.valdelix.baselibrary.utils.H264Decoder;
import com.valdelix.baselibrary.utils.LocationHelper;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ScreenUtils;
import com.valdelix.baselibrary.widgets.MediaProgressDialog;
import com.valdelix.baselibrary.widgets.MultiTouchGestureDetector;
import com.valdelix.baselibrary.widgets.squareprogressbar.SquareProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity implements the SDK callback interfaces itself, so this instance is what
 * StartPlayTask and switchCamera register with FHSDK.
 */
public class BasePlayActivity extends AppCompatActivity implements Define.CbDataInterface, Define.YUVDataCallBackInterface, Define.StreamDataCallBackInterface {

    /**
     * Created lazily by StartPlayTask, only when decodeType is 4. It hands decoded YUV back to
     * this activity, which is set as its callback.
     */
    protected H264Decoder decodeH264Utils; //解码工具

    protected FrameLayout mLayout;

    protected View contentView;

    /**
     * 快照部分
     */
    protected View snapshotView;
    private SquareProgressBar snapshotProgressBar;
    private AnimatorSet snapshotAnimator;
    /**
     * Read once in onCreate, so a subclass must set it before calling super.onCreate. When it is
     * false, no animator and no PhotoProcessor callback are set up.
     */
    protected boolean animateSnapshot = false; /*显示快照动画, set before onCreate*/
    /**
     * The surface touch listener reads this flag on every event. While it is false, pinch gestures
     * never reach the detector.
     */
    private boolean touchZoomEnabled = false; /*手势缩放*/

    /**
     * 定位权限
     */
    protected String[] permissions = new String[]
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Filled in onCreate with only the location permissions not yet granted, and only these are
     * requested.
     */
    protected List<String> failPermissions = new ArrayList();

    /**
     * 手势
     */
    protected MultiTouchGestureDetector mMultiTouchGestureDetector;
    private float zoomScale = 1f;

    //handler
    private static final int MSG_RECONNECT = 1;
    private static final int MSG_TWO = 2;
    private static final int MSG_SHOW_SNAPSHOT = 3;
    private static final int MSG_HIDE_SNAPSHOT = 4;
    private static final int MSG_SHOW_WAITING = 5;
    private static final int MSG_HIDE_WAITING = 6;


    /**
     * Built without a Looper argument, so messages are handled on the thread that creates the
     * activity. That lets the cases below touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Polls once a second until BaseApplication reports the device connected, then
                // recreates the activity so that the subclass binds its surface again. Queued
                // copies of this message are removed before the recreate.
                case MSG_RECONNECT:
                    if (BaseApplication.isDeviceConnected()) {
                        handler.removeMessages(MSG_RECONNECT);
                        BasePlayActivity.this.recreate();
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
                    }
                    break;
                // msg.obj is the Bitmap from PhotoProcessor.onStartAnim. snapshotAnimator exists
                // here because only the callback installed by prepareSnapshotAnimation sends this
                // message.
                case MSG_SHOW_SNAPSHOT:
                    snapshotView.setVisibility(View.VISIBLE);
                    snapshotProgressBar.setImageBitmap((Bitmap) msg.obj);
                    snapshotAnimator.start();
                    break;
                case MSG_HIDE_SNAPSHOT:
                    snapshotView.setVisibility(View.INVISIBLE);
                    snapshotProgressBar.setImageBitmap(null);
                    break;
                // The dialog is created only if none is up, so repeated stop reports share one
                // dialog. Each report still queues a hide one second later, so the dialog closes
                // at the first hide after it appears.
                case MSG_SHOW_WAITING:
                    if (waitingDialog == null) {
                        waitingDialog = new MediaProgressDialog(BasePlayActivity.this);
                        waitingDialog.show();
                    }
                    handler.sendEmptyMessageDelayed(MSG_HIDE_WAITING, 1000);
                    break;
                case MSG_HIDE_WAITING:
                    if (waitingDialog != null && waitingDialog.isShowing()) {
                        waitingDialog.dismiss();
                        waitingDialog = null;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 准备播放布局容器
     *
     * @param layoutId
     */
    @Override
    public void setContentView(int layoutId) {
        // Must run after super.onCreate, which creates mLayout. With no parent at inflation, the
        // layout gets FrameLayout's default match-parent params. Because it is added after the
        // snapshot overlay, it draws above it.
        contentView = LayoutInflater.from(this).inflate(layoutId, null);
        mLayout.addView(contentView);
    }

    private MediaProgressDialog waitingDialog;
    PlayerManager.PlayStateListener playStateListener = new PlayerManager.PlayStateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
            // Routed through the handler so the dialog is created and shown on the handler's
            // thread.
            handler.sendEmptyMessage(MSG_SHOW_WAITING);
        }
    };

    /**
     * Installed on PlayerManager only while setOutputFrame(true) is in effect. It forwards each
     * frame to the onUpdateFrame hook.
     */
    private PlayerManager.FrameListener frameListener = new PlayerManager.FrameListener() {
        @Override
        public void onFrame(byte[] data, int width, int height) {
            BasePlayActivity.this.onUpdateFrame(data, width, height);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = new FrameLayout(this);
        mLayout.setBackgroundColor(Color.BLACK);

        snapshotView = LayoutInflater.from(this).inflate(R.layout.layout_screenshots, null);

        snapshotProgressBar = snapshotView.findViewById(R.id.squareprogressbar);
        snapshotProgressBar.setWidth(10);
        snapshotProgressBar.setColor("#FFFFFF");
        snapshotProgressBar.setAppearance(true, 40);
        // Starts full. PhotoProcessor's onProgress later sets the current value.
        snapshotProgressBar.setProgress(100);
        // Stays hidden until MSG_SHOW_SNAPSHOT makes it visible.
        snapshotView.setVisibility(View.INVISIBLE);

        // This is the View overload, not the int override above, so mLayout itself becomes the
        // window content.
        this.setContentView(mLayout);
        mLayout.addView(snapshotView);

        if (animateSnapshot)
            prepareSnapshotAnimation();

        // two fingers apart zoom in, together zoom out, down to the whole frame
        mMultiTouchGestureDetector = new MultiTouchGestureDetector(this, new MultiTouchGestureDetector.SimpleMultiTouchGestureListener() {
            @Override
            public void onScale(MultiTouchGestureDetector detector) {
                // Scale factors multiply, so a 1.5 scale and a 1.2 pinch give 1.8. A 1.0 scale and
                // a 0.8 pinch give 0.8, which is clamped back to 1.
                zoomScale = Math.max(1f, zoomScale * detector.getScaleFactor());
                setZoomScale(zoomScale);
            }
        });

        requestLocationPermissions();
    }


    /**
     * Registers a PhotoProcessor callback that shows the shot, drives the progress border, and
     * hides the overlay 400 ms after completion. It then builds the 300 ms fly-out animation that
     * the show message starts.
     */
    private void prepareSnapshotAnimation() {
        PhotoProcessor.setCallback(new PhotoProcessor.PhotoCallback() {
            @Override
            public void onStartAnim(Bitmap bitmap) {
                Message msg = new Message();
                msg.what = MSG_SHOW_SNAPSHOT;
                msg.obj = bitmap;
                handler.sendMessage(msg);
            }

            @Override
            public void onProgress(int current) {
                snapshotProgressBar.setProgress(current);
            }

            @Override
            public void onComplete() {
                handler.sendEmptyMessageDelayed(MSG_HIDE_SNAPSHOT, 400);
            }
        });

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(snapshotView, "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(snapshotView, "scaleY", 1.0f, 0.2f);
        // Integer arithmetic: on a 1080 by 1920 screen the view moves -1920/2+300 = -660 px
        // vertically and 1080/2-400 = 140 px horizontally while shrinking to 20%. It ends up above
        // and right of centre.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(snapshotView, "translationY", 0, -ScreenUtils.getScreenHeight(this) / 2 + 300);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(snapshotView, "translationX", 0, ScreenUtils.getScreenWidth(this) / 2 - 400);

        snapshotAnimator = new AnimatorSet();
        snapshotAnimator.playTogether(scaleX, scaleY, translationY, translationX);
        snapshotAnimator.setDuration(300);
    }

    private void requestLocationPermissions() {
        // Runs only when PlayInfo.is5G() is true. If every permission is already granted, the
        // country is checked at once. Otherwise the missing permissions are requested with code
        // 2019, and onRequestPermissionsResult continues from there.
        if (PlayInfo.is5G()) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    failPermissions.add(permission);
                }
            }
            if (DataUtils.isEmpty(failPermissions)) {
                checkCountryFromLocation();
            } else {
                ActivityCompat.requestPermissions(this, failPermissions.toArray(new String[failPermissions.size()]), 2019);
            }
        }
    }

    private void checkCountryFromLocation() {
        // Uses the last known location. A null location, or a country CountryLocator cannot find,
        // leaves the country code as it is.
        Location location = new LocationHelper(this).getLastLocation();
        if (location != null) {
            Country country = CountryLocator.getCountryByLocation(this, location);
            if (null != country) {
                final String countryId = country.getId().toLowerCase();
                // Acts only when the lowercased country id differs from
                // BaseApplication.countryCode.
                if (!countryId.equals(BaseApplication.countryCode)) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // The check runs before the decrement, so retry values 3, 2, 1 and 0
                            // pass. setCountryCode is therefore called four times, one second
                            // apart, before -1 ends the loop.
                            int retry = 3;
                            while (true) {
                                if (retry-- < 0) {
                                    break;
                                } else {
                                    BaseApplication.getInstance().setCountryCode(countryId);
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * 开始视频播放的任务
     */
    private class StartPlayTask implements Runnable {
        @Override
        public void run() {
            // Each start creates a new play handle and stores it in the static FHSDK.handle, which
            // StopPlayTask and switchCamera use later.
            FHSDK.handle = FHSDK.createPlayHandle();

            // Device types 10 and 11 get only the stream callback, whose data StreamDataCallBack
            // renders as JPEG. Other types get the update callback, plus the stream callback and
            // an H264Decoder when decodeType is 4.
            switch (PlayInfo.udpDevType) {
                case 10:
                case 11:
                    FHSDK.registerStreamDataCallBack(FHSDK.handle, BasePlayActivity.this);
                    break;
                default:
                    if (PlayInfo.decodeType == 4) { //H264解码
                        if (decodeH264Utils == null) {
                            decodeH264Utils = new H264Decoder();
                            decodeH264Utils.setYuvCallback(BasePlayActivity.this);
                            decodeH264Utils.setActivity(BasePlayActivity.this);
                        }
                        FHSDK.registerStreamDataCallBack(FHSDK.handle, BasePlayActivity.this);
                    }
                    FHSDK.registerUpdateCallBack(FHSDK.handle, BasePlayActivity.this);
                    break;
            }

            // Video data is requested here only for transMode 0. StopPlayTask stops it whatever
            // the mode.
            if (PlayInfo.transMode == 0) {
                BaseApplication.getInstance().requestVideoData(true);
            }
            PlayInfo play = new PlayInfo();
            FHSDK.setPlayInfo(FHSDK.handle, play);
            FHSDK.registerNotifyCallBack(FHSDK.handle, BasePlayActivity.this);
            FHSDK.startPlay(FHSDK.handle);
        }
    }

    /**
     * 停止视频播放的任务
     */
    private class StopPlayTask implements Runnable {
        @Override
        public void run() {
            // The reverse of StartPlayTask: playback stops before the callbacks are removed, and
            // the handle is cleaned last.
            FHSDK.stopPlay(FHSDK.handle);
            FHSDK.unRegisterNotifyCallBack(FHSDK.handle);
            FHSDK.unRegisterUpdateCallBack(FHSDK.handle);
            FHSDK.unRegisterStreamDataCallBack(FHSDK.handle);
            FHSDK.cleanPlayHandle(FHSDK.handle);
            //停止视频数据
            BaseApplication.getInstance().requestVideoData(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*销毁渲染画面*/
        PlayerManager.getInstance().release();
        // Dropping every pending message stops a reconnect poll from recreating this destroyed
        // activity, and stops a delayed snapshot or dialog message from running after it.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // The hide message is gone with the others, so a waiting dialog still showing goes here.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }


    @Override
    public void cb_data(int type, byte[] bytes, int length) {
        // SDK notifications go through onCbData so subclasses can override it. StreamDataCallBack
        // also calls it directly.
        onCbData(type, bytes, length);
    }

    public void onCbData(int type, byte[] bytes, int length) {
        switch (type) {
            case 0:
                // Type 0 carries the path of a saved file as bytes, decoded with the platform
                // default charset. A non-empty path is handed to the media scanner.
                String path = new String(bytes, 0, bytes.length);
                if (!DataUtils.isEmpty(path)) {
                    //update the album
                    File file = new File(path);
                    MediaFileUtils.notifyMediaScanner(BasePlayActivity.this, file);
                }
                break;
            // Type 4 calls requestIFrame on the application. Other types, including 5 with null
            // bytes from StreamDataCallBack, are ignored here, so an override must allow for null
            // bytes.
            case 4:
                BaseApplication.getInstance().requestIFrame();
                break;
        }
    }

    /*帧数据输出接收*/
    public void onUpdateFrame(byte[] data, int width, int height) {
    }

    /**
     * 是否处理输出帧
     */
    public void setOutputFrame(boolean enabled) {
        // Passing null removes the listener, so onUpdateFrame stops being called.
        if (enabled) {
            PlayerManager.getInstance().setFrameListener(frameListener);
        } else {
            PlayerManager.getInstance().setFrameListener(null);
        }
    }

    /*手势触碰处理*/
    protected void onSurfaceTouch(MotionEvent event) {
    }

    /**
     * 是否启用手指缩放功能
     */
    protected void setTouchZoomScale(boolean enabled) {
        // Only flips the flag. The listener set in bindSurfaceView reads it on every touch.
        touchZoomEnabled = enabled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2019 is the code used by requestLocationPermissions. The country check runs whether or
        // not the user granted anything, and the location helper then decides what it can get.
        if (2019 == requestCode)
            checkCountryFromLocation();
    }

    /**
     * Set only by a bindSurfaceView call made while connected. startPlay refuses to run without
     * it.
     */
    private GLSurfaceView surfaceView;
    /**
     * Once true, a later bind made while disconnected no longer schedules reconnect polls.
     */
    private boolean surfaceBound = false; /*是否已经绑定*/

    @Override
    public void update(byte[] data) {
        // Frame bytes passed to this callback are drawn by PlayerManager as YUV.
        PlayerManager.getInstance().renderYuv(data);
    }

    @Override
    public void update(int width, int height) {
        // Passes the reported frame size on to PlayerManager for YUV rendering.
        PlayerManager.getInstance().setFrameSize(width, height);
    }

    @Override
    public void StreamDataCallBack(int frametype, int proctype, Define.FrameHead frameHead, byte[] data, int datalen) {
        // Types 10 and 11 raise cb type 5 for every frame and then render the data as JPEG. Other
        // types feed the H264 decoder. That decoder is created in StartPlayTask for decodeType 4,
        // the only case where this callback is registered for those types.
        switch (PlayInfo.udpDevType) {
            case 10:
            case 11:
                onCbData(5, null, 0);
                PlayerManager.getInstance().renderJpeg(data);
                break;
            default:
                decodeH264Utils.decode(data);
                break;
        }
    }


    /**
     * 快速切换VR模式
     */
    protected void switchVRMode(OnSwitchVRModeListener onSwitchVRModeListener) {
        MediaController.switchVRMode(this, onSwitchVRModeListener);
    }

    /**
     * 拍照
     */
    protected void takePicture(MediaPixel pixel, MediaSave save, String path, OnPhotographListener mOnPhotographListener) {
        MediaController.takePhoto(this, pixel, save, path, mOnPhotographListener);
    }

    /**
     * 录制视频
     *
     * @param pixel
     * @param save
     * @param start
     * @param saveAlbum
     * @param path
     * @param mOnRecordListener
     */
    protected void recordVideo(MediaPixel pixel, MediaSave save, boolean start, boolean saveAlbum, String path, OnRecordListener mOnRecordListener) {
        // start chooses between beginning and ending a recording through the same MediaController
        // call. saveAlbum and path are passed along unchanged.
        MediaController.setRecording(this, start, saveAlbum, pixel, save, path, mOnRecordListener);
    }

    /**
     * 画面左右翻转功能
     */
    protected void switchRev() {
        MediaController.toggleMirror(null);
    }

    /**
     * 切换前后视镜头
     *
     * @param listener
     */
    public void switchCamera(OnSwitchCameraListener listener, final int longTime) {
        // Frames stay disabled until the delayed task below turns them back on.
        PlayerManager.getInstance().setFrameEnabled(false);

        if (null != listener) {
            listener.onStart();
        }
        // doubleCameraType 1 keeps the handle and sends the command bytes {11, 1} when streamMode
        // is 0, or {11, 0} otherwise. Any other type rebuilds the play handle with streamMode
        // toggled.
        if (PlayInfo.doubleCameraType == 1) {
            byte cmd[] = new byte[2];
            cmd[0] = 11;
            if (PlayInfo.streamMode == 0) {
                cmd[1] = 1;
            } else {
                cmd[1] = 0;
            }
            BaseApplication.getInstance().sendData(true, cmd);
        } else {
            // Runs on the calling thread rather than on playExecutor.
            FHSDK.stopPlay(FHSDK.handle);
            FHSDK.unRegisterUpdateCallBack(FHSDK.handle);
            FHSDK.unRegisterNotifyCallBack(FHSDK.handle);
            FHSDK.cleanPlayHandle(FHSDK.handle);

            // streamMode flips 0 to 1 or 1 to 0, and frameCacheNum follows it: 0 for mode 0, 1 for
            // mode 1.
            PlayInfo.streamMode = (PlayInfo.streamMode == 0 ? 1 : 0);
            if (PlayInfo.streamMode == 0) {
                PlayInfo.frameCacheNum = 0;
            } else {
                PlayInfo.frameCacheNum = 1;
            }
            FHSDK.handle = FHSDK.createPlayHandle();
            PlayInfo play = new PlayInfo();
            FHSDK.setPlayInfo(FHSDK.handle, play);

            FHSDK.registerNotifyCallBack(FHSDK.handle, this);
            FHSDK.registerUpdateCallBack(FHSDK.handle, this);
            // The raw stream goes to pass-through types and H264 decoding, as in StartPlayTask.
            if (PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11 || PlayInfo.decodeType == 4) {
                FHSDK.registerStreamDataCallBack(FHSDK.handle, this);
            }
            FHSDK.startPlay(FHSDK.handle);
        }
        // new Handler() binds to the calling thread's Looper, so switchCamera must be called from
        // a thread that has one, normally the main thread. After longTime ms, frames come back and
        // onEnd runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayerManager.getInstance().setFrameEnabled(true);
                if (null != listener) {
                    listener.onEnd();
                }
            }
        }, longTime);
    }

    public void switchCamera() {
        // With a delay of 0, frames are re-enabled on the next pass of the message loop, and no
        // listener is told.
        switchCamera(null, 0);
    }

    /**
     * 开始播放画面
     */
    protected void startPlay() {
        // Throws unless a bindSurfaceView call succeeded. playing turns true at once, before the
        // queued task has run.
        if (surfaceView != null) {
            playing = true;
            playExecutor.execute(new BasePlayActivity.StartPlayTask());
        } else {
            throw new RuntimeException("Error no bind surfaceView");
        }
    }

    private boolean playing = false; //是否调用了播放

    /**
     * Runs the start and stop tasks one at a time, in the order asked: they share FHSDK.handle, so a
     * stop must not run after the start that follows it.
     */
    private static final ExecutorService playExecutor = Executors.newSingleThreadExecutor();

    /**
     * 暂停播放画面
     */
    protected void stopPlay() {
        // playing is cleared before the stop is queued, so isStartPlayed reads false at once, even
        // while the stop waits behind a start.
        playing = false;
        playExecutor.execute(new BasePlayActivity.StopPlayTask());
    }

    /**
     * 绑定视窗
     *
     * @param glSurfaceView
     */
    protected boolean bindSurfaceView(GLSurfaceView glSurfaceView) {
        if (BaseApplication.isDeviceConnected()) {
            switch (PlayInfo.udpDevType) {
                case 10:
                case 11:
                    // Types 10 and 11 use PassThroughRenderer, matching the JPEG data they
                    // deliver. All other types use DecodeRenderer.
                    PlayerManager.getInstance().init(glSurfaceView, new PassThroughRenderer());
                    break;
                default:
                    PlayerManager.getInstance().init(glSurfaceView, new DecodeRenderer());
                    break;
            }
            surfaceView = glSurfaceView;
            surfaceBound = true;
            // The listener returns true, so it consumes every touch on the surface. The gesture
            // detector sees events only while zoom is enabled, but onSurfaceTouch always does.
            glSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (touchZoomEnabled)
                        mMultiTouchGestureDetector.onTouchEvent(event);
                    onSurfaceTouch(event);
                    return true;
                }
            });
        } else if (!surfaceBound) {
            // not connected yet: poll until the device is there, then rebuild the screen
            handler.removeMessages(MSG_RECONNECT);
            handler.sendEmptyMessageDelayed(MSG_RECONNECT, 1000);
        }
        // False means not connected and nothing bound yet. A reconnect poll is then running and
        // will recreate the activity once the device appears.
        return surfaceBound;
    }

    /**
     * 设置视图缩放强度
     *
     * @param value
     */
    protected void setZoomScale(float value) {
        // The pinch handler in onCreate also calls this, always with a value of at least 1.
        PlayerManager.getInstance().setIntensity(value);
    }

    public boolean isBindSurfaceViewed() {
        return surfaceBound;
    }

    public boolean isStartPlayed() {
        return playing;
    }
}
