/*
 * Drives a GLSurfaceView preview from camera frames and records what the GlRenderer draws. Callers
 * push YUV or JPEG frames from their own thread, where each frame is split or decoded. The frame
 * is then handed to the renderer through queueEvent and drawn by requestRender, because init puts
 * the view in render-when-dirty mode. Filter, intensity, VR and snapshot requests travel the same
 * GL-thread queue. Recording runs through RecorderManager: its listener passes the EGL context,
 * sets the recording flag, reports start and stop on the main thread, and on release scans the
 * file and can mix in background music on a worker thread. Most calls return early until init has
 * set the renderer.
 */
package com.valdelix.baselibrary.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.gl.filter.type.SourceType;
import com.valdelix.baselibrary.gl.recorder.Recorder;
import com.valdelix.baselibrary.gl.renderer.GlRenderer;
import com.valdelix.baselibrary.manager.CameraManager;
import com.valdelix.baselibrary.resolution.Resolution;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.macrochip.sdk.FFmpegJni;

import java.io.File;
import java.nio.ByteBuffer;

public class PlayerManager {
    /**
     * Log tag used by the recorder callbacks below.
     */
    String tag="DrawManager";
    /**
     * Created on the first getInstance call; the private constructor prevents a second instance
     * from being made elsewhere.
     */
    private static PlayerManager instance= null;
    GlRenderer renderer;
    GLSurfaceView glSurfaceView;
    private FrameListener frameListener;//帧图像回调
    private SourceType filterType;//滤镜类型
    private float intensity;//滤镜强度
    private int frameCount=0;//第几帧
    private Context context;
    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    private PlayerManager(){

    }
    /***
     * 初始化视频
     * @param glSurfaceView 渲染视频的布局
     */
    public void init(GLSurfaceView glSurfaceView,GlRenderer renderer){
        this.glSurfaceView=glSurfaceView;
        this.renderer=renderer;
        // renderYuv accepts frames only while this array is non-null; release sets it back to
        // null.
        yuvBuffers=new ByteBuffer[3];
        // GLSurfaceView requires the client version to be set before setRenderer, and
        // setRenderMode to come after it. Here a GLES 2.0 context is requested.
        this.glSurfaceView.setEGLContextClientVersion(2);
        this.glSurfaceView.setRenderer(renderer);
        // In WHEN_DIRTY mode a frame is drawn only on requestRender, so every update below queues
        // its change and then calls requestRender.
        this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The view's context is stored both here and in ActivityHolder; getContext returns null
        // until init runs.
        ActivityHolder.context = this.context=this.glSurfaceView.getContext();
    }

    /**
     * Set true only in onPrepared and false in onRelease. Between a startRecording call and
     * onPrepared it is still false, so a second call in that gap resets the recorder again.
     */
    boolean recording=false;
    /**
     * Set by setBgMusicPath and cleared only after a successful mix in onRelease.
     */
    boolean hasBgMusic=false;
    /***
     * 开始录制
     * @param savePath
     * @param hasAudio
     */
    public void startRecording(String savePath,boolean hasAudio,final PlayStateListener listener){
        if (recording)return;
        paused=false;
        stateListener=listener;
        // The manager is reset and configured before initRecorder, which takes recorderCallback;
        // onPrepared then completes the start.
        RecorderManager.getInstance().reset();
        RecorderManager.getInstance().setAudioEnabled(hasAudio);
        RecorderManager.getInstance().setPaused(false);
        RecorderManager.getInstance().setOutputPath(savePath);
        // Resolution.width and height are read at this call, so the recorded size is fixed here.
        RecorderManager.getInstance().initRecorder(Resolution.width,Resolution.height,recorderCallback);
    }

    /***
     * 停止录制
     */
    public void stopRecording(){
        if (renderer==null)return;
        // The renderer's recording flag is cleared before the recorder is told to stop; onStop and
        // onRelease then arrive on recorderCallback.
        renderer.setRecording(false);
        RecorderManager.getInstance().stopRecording();
    }
    String bgMusicPath;
    /**
     * Turns mixing on for every following recording until a mix succeeds and clears it.
     */
    public void setBgMusicPath(String bgMusicPath) {
        hasBgMusic=true;
        this.bgMusicPath = bgMusicPath;
    }

    String outputPath;
    /***
     * 设置录像的输出文件
     * @param outFile
     */
    public void setOutputFile(File outFile){
        // Both this setting and the audio setting below go to the renderer, not to
        // RecorderManager, which startRecording configures on its own.
        if (renderer==null)return;
        renderer.setOutputFile(outFile);
    }



    /***
     * 设置是否录制声音
     * @param hasAudio
     */
    public void setAudioEnabled(boolean hasAudio){
        if (renderer==null)return;
        renderer.setAudioEnabled(hasAudio);
    }

    private boolean frameEnabled=true;
    /***
     * 设置是否开启视频渲染
     * @param enable
     */
    public void setFrameEnabled(boolean enable){
        // renderYuv and renderJpeg check this flag. While it is false, incoming frames are dropped
        // without queuing anything, but filter, VR and snapshot calls still work.
        frameEnabled=enable;
    }
    /***
     * 设置渲染滤镜
     * @param filterType
     */
    public void setFilterType(SourceType filterType) {
        if (renderer==null)return;
        // The runnable reads the field only when it runs on the GL thread. If two calls queue
        // before either runs, both runnables apply the later type.
        this.filterType = filterType;
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilterType(PlayerManager.this.filterType);
                glSurfaceView.requestRender();
            }
        });
    }
    /***
     * 设置滤镜强度
     * @param intensity
     */
    public void setIntensity(float intensity) {
        if (renderer==null)return;
        // Read when the queued runnable runs, as with the filter type above.
        this.intensity = intensity;
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setIntensity(PlayerManager.this.intensity);
                glSurfaceView.requestRender();
            }
        });
    }

    /**
     * Set by setFrameSize, and renderYuv takes these as the frame size, so a YUV source must call
     * setFrameSize first. While they are 0, every plane is empty.
     */
    private int frameWidth;
    private int frameHeight;
    private ByteBuffer[] yuvBuffers;
    /***
     * 渲染YUV数据
     * @param frameData
     */
    public void renderYuv(byte[] frameData){
        // Frames are dropped before init, after release, or while frame rendering is off; null or
        // empty data is also ignored.
        if (renderer==null||!frameEnabled||yuvBuffers==null)return;
        if (frameData!=null&&frameData.length>0) {
            // Each frame keeps its own planes and size, so neither the next frame nor release()
            // changes what its queued upload reads.
            final int width = frameWidth;
            final int height = frameHeight;
            final ByteBuffer[] planes = new ByteBuffer[3];
            // The data is read as planar YUV 4:2:0: a full-size Y plane, then U and V planes of a
            // quarter each. For 640x480 that is 307200, 76800 and 76800 bytes, 460800 in all. Data
            // shorter than width*height*3/2 makes arraycopy throw IndexOutOfBoundsException, and
            // extra bytes are ignored.
            byte[] y = new byte[width * height];//长度是图片的面积
            byte[] u = new byte[width * height / 4];//长度是图片面积的四分之一
            byte[] v = new byte[width * height / 4];//长度是图片面积的四分之一

            //进行yuv 解析
            System.arraycopy(frameData, 0, y, 0, y.length);
            System.arraycopy(frameData, y.length, u, 0, u.length);
            System.arraycopy(frameData, y.length + u.length, v, 0, v.length);

            planes[0] = ByteBuffer.wrap(y);
            planes[1] = ByteBuffer.wrap(u);
            planes[2] = ByteBuffer.wrap(v);
            // The listener gets the whole packed frame on the caller's thread, before the upload
            // is queued.
            if (frameListener!=null){
                frameListener.onFrame(frameData,width,height);
            }
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.updateYuv(planes,width,height);
                    glSurfaceView.requestRender();
                    // clear() only resets each buffer's position and limit after the upload; the
                    // bytes stay in the arrays.
                    planes[0].clear();
                    planes[1].clear();
                    planes[2].clear();
                }
            });
        }
    }


    private Bitmap frameBitmap;

    /***
     * 渲染JPEG图像
     * @param frameData
     */
    public void renderJpeg(byte[] frameData){
        if (renderer==null||!frameEnabled)return;
        if (frameData!=null) {
            // Decoding runs on the caller's thread; data that does not decode is logged and the
            // frame is dropped.
            frameBitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
            if (frameBitmap == null) {
                LogUtils.print("mBitmap == null");
                return;
            } else {
                // The decoded size becomes the frame size, so renderYuv also uses it from then on.
                PlayerManager.getInstance().setFrameSize(frameBitmap.getWidth(), frameBitmap.getHeight());
            }
            // The queued upload keeps its own frame, whatever arrives before it runs.
            final Bitmap bitmap = frameBitmap;
            // Read after setFrameSize, so the size matches this bitmap.
            final int width = frameWidth;
            final int height = frameHeight;
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.updateBitmap(bitmap,width,height);
                    glSurfaceView.requestRender();
                }
            });
        }

    }

    /***
     * 图像帧大小发生变化
     * @param width
     * @param height
     */
    public void setFrameSize(int width,int height){
        // PlayInfo's static frame size is written on every call; the fields below are what
        // renderYuv and renderJpeg read.
        PlayInfo.frameWidth = width;
        PlayInfo.frameHeight = height;
        if (frameWidth!=width||frameHeight!=height) {
            frameWidth = width;
            frameHeight = height;
        }
    }

    /***
     * 释放
     */
    public void release(){
        if (renderer==null)return;
        // renderer.release runs on the calling thread, and the renderer reference stays set
        // afterwards.
        renderer.release();
        if (yuvBuffers!=null){
            // With this null, renderYuv drops frames until init runs again.
            yuvBuffers=null;
        }
        if (frameBitmap!=null){
            // Recycled on the GL thread, after any upload still queued there.
            final Bitmap bitmap = frameBitmap;
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    bitmap.recycle();
                }
            });
            // Cleared so that a second release does not queue another recycle of the same bitmap.
            frameBitmap=null;
        }
    }

    /***
     * 拍照: the next rendered frame is saved there
     * @param file
     */
    public void takePicture(final File file){
        if (renderer==null)return;
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.takePicture(file);
                // Requesting a render right after handing over the file makes the renderer draw a
                // frame even if no new camera frame arrives.
                glSurfaceView.requestRender();
            }
        });
    }

    /***
     * 设置录像路径
     * @param recordPath
     */
    public void setRecordPath(String recordPath){
        setOutputFile(new File(recordPath));
    }

    /***
     * VR模式: two eyes in the preview, and the display mode the other views follow
     * @param vrMode
     */
    public void setVRMode(final boolean vrMode){
        // The display mode is set even before init; only the renderer update needs a renderer.
        CameraManager.getInstance().setDisplayMode(vrMode ? CameraManager.MODE_VR : CameraManager.MODE_DEFAULT);
        if (renderer==null)return;
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setVRMode(vrMode);
                glSurfaceView.requestRender();
            }
        });
    }

    /**
     * pause only sets this flag. When the recorder is next released, onRelease deletes its output
     * file and skips scanning and music mixing.
     */
    boolean paused=false;
    public void pause(){
        paused=true;
    }


    /**
     * Only renderYuv calls this listener; JPEG frames do not reach it.
     */
    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public interface FrameListener{
        void onFrame(byte[] bytes,int width,int height);
    }


    /**
     * Passed to initRecorder by startRecording. Its callbacks reach the GL thread through
     * queueEvent and the main thread through Handlers.
     */
    private Recorder.RecorderListener recorderCallback=new Recorder.RecorderListener() {
        @Override
        public void onPrepared(Recorder recorder) {
            Log.d(tag,"录制器准备完成");
            // The context is sent only when no recording is flagged yet.
            if (!recording){
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // eglGetCurrentContext returns the context current on the calling thread,
                        // so it runs on the GL thread to give the recorder the renderer's EGL
                        // context.
                        Log.d(tag,"启动录制，发送EGL上下文");
                        RecorderManager.getInstance().startRecording(EGL14.eglGetCurrentContext());
                    }
                });
            }
            // Both the renderer and this class are marked as recording here, not in
            // startRecording.
            renderer.setRecording(true);
            recording=true;
            if (hasBgMusic){
                // new Handler() binds to the looper of the thread running onPrepared, which must
                // have one. After one second the mixed-output path is created.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlayerManager.this.outputPath = MediaFileUtils.createGlMp4File(BaseApplication.SAVE_PATH);
                    }
                },1000);
            }
        }

        @Override
        public void onStart(Recorder recorder) {
            Log.d(tag,"录制器开始录制");
            // Listener calls are posted to the main looper, so onStart and onStop run on the UI
            // thread.
            Handler handler=new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                public void run(){
                    if (stateListener!=null)stateListener.onStart();
                }
            });
        }

        @Override
        public void onStop(Recorder recorder) {
            Log.d(tag,"录制器停止录制");
            Handler handler=new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                public void run(){
                    if (stateListener!=null)stateListener.onStop();
                }
            });
        }

        @Override
        public void onRelease(Recorder recorder) {
            Log.d(tag,"录制器释放");
            // A paused recording leaves no file: the output is deleted and both flags are reset
            // before returning.
            if (paused){
                MediaFileUtils.deleteFile(RecorderManager.getInstance().getOutputPath());
                paused=false;
                recording=false;
                return;
            }

            // The unmixed file is scanned even when mixing follows; a successful mix later deletes
            // it.
            if (!TextUtils.isEmpty(RecorderManager.getInstance().getOutputPath())){
                MediaFileUtils.scanMediaFile(RecorderManager.getInstance().getOutputPath());
            }

            if (hasBgMusic){
                // Mixing runs off the callback thread. A result of 0 is treated as success: the
                // unmixed file is deleted and the music state is cleared. Otherwise both files
                // remain and mixing stays enabled. A recording stopped before its mixed-output
                // path was made gets one now.
                if (TextUtils.isEmpty(outputPath)){
                    outputPath = MediaFileUtils.createGlMp4File(BaseApplication.SAVE_PATH);
                }
                // The paths are taken now, so a recording started while this one mixes keeps its own.
                final String recordedPath = RecorderManager.getInstance().getOutputPath();
                final String musicPath = bgMusicPath;
                final String mixedPath = outputPath;
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        LogUtils.d("开始添加音乐");
                        //添加背景音乐
                        int res= FFmpegJni.addBgMusic(recordedPath,musicPath,mixedPath);
                        LogUtils.d("添加音乐完毕",res);
                        if (res==0){
                            if (!TextUtils.isEmpty(mixedPath)){
                                MediaFileUtils.scanMediaFile(mixedPath);
                            }
                            MediaFileUtils.deleteFile(recordedPath);
                            hasBgMusic=false;
                            bgMusicPath=null;
                            outputPath=null;
                        }
                    }
                }.start();
            }
            // Cleared without waiting for the mixing thread, so a new startRecording is accepted
            // while a mix is still running.
            recording=false;
        }
    };

    /**
     * Receives recorder start and stop on the main thread, through recorderCallback.
     */
    public interface PlayStateListener{
        void onStart();
        void onStop();
    }

    /**
     * Set by startRecording and kept after the recording ends.
     */
    PlayStateListener stateListener;

    /**
     * Null until init has run.
     */
    public GLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    public Context getContext() {
        return context;
    }
}
