/*
 * Plays a local video file through MediaPlayer into a SurfaceTexture owned by the VideoSurfaceView
 * renderer, with fading overlay controls. onCreate binds the views and sets up the player, but
 * preparation waits until the renderer reports its SurfaceTexture. Once the player is prepared,
 * playback starts, and a background thread posts a progress tick to the main-thread Handler each
 * second. The same Handler toggles the controls, and scheduleAutoHide and cancelAutoHide manage
 * that pending toggle message. Completion or the back button finishes the activity, and onDestroy
 * stops the thread and releases the player.
 */
package com.valdelix.baselibrary.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.render.ActivityHolder;
import com.valdelix.baselibrary.render.renderer.SurfaceRenderer;
import com.valdelix.baselibrary.egl.view.VideoSurfaceView;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class VideoPlayFilterActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Comes from the VIDEO_URL extra. It serves as the player's data source and as the file path
     * for the title and for sharing.
     */
    private String videoUrl;

    /**
     * Static, so it affects every later instance. It is read only in bindViews and must be set
     * before the activity is created.
     */
    public static boolean showVrButton = true;

    private MediaPlayer mediaPlayer;
    /**
     * Handler message code for a progress tick. It is posted by the progress thread and by the
     * seek buttons.
     */
    private final int progressMessage = 100;

    private ImageButton backButton;
    private TextView titleView;
    private ImageButton vrButton;
    private ImageButton shareButton;
    private ImageButton playButton;
    private  TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    VideoSurfaceView surfaceView;
    private View topLayout;
    private View bottomLayout;
    private ImageButton reverseButton;
    private ImageButton forwardButton;

    /**
     * Handler message code that flips the controls between shown and hidden.
     */
    private final int hideControlsMessage = 101;
    private Thread progressThread;
    /**
     * Written on the main thread in onPrepared and onDestroy, and read by the progress thread as
     * its loop condition. Clearing it ends that thread.
     */
    private volatile boolean playerReady = false;
    /**
     * Gates whether the progress thread posts ticks. It is volatile because the main thread writes
     * it and the progress thread reads it.
     */
    private volatile boolean playing = false;
    private boolean vrMode;

    /**
     * Tracks the toggle state and starts true because the layout shows the controls at first.
     */
    private boolean controlsVisible = true;
    /**
     * Cleared while showControls animates, so progress ticks leave the seek bar alone during the
     * fade-in.
     */
    private boolean seekBarSyncEnabled = true;

    /**
     * One thirtieth of the duration, set in onPrepared. For example, 90000 ms gives 3000 ms per
     * press. It stays 0 until then, so the seek buttons do not move playback.
     */
    private int seekStep = 0;

    /**
     * The extra key here must match the one initPlayer reads.
     */
    public static Intent createIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayFilterActivity.class);
        intent.putExtra("VIDEO_URL", videoUrl);
        return intent;
    }

    private void bindViews() {
        surfaceView = findViewById(R.id.video_surface_view);

        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.tv_name);
        vrButton = findViewById(R.id.btn_vr);
        shareButton = findViewById(R.id.btn_share);
        playButton = findViewById(R.id.btn_play);
        currentTimeView = findViewById(R.id.tv_current_time);
        seekBar = findViewById(R.id.seek_bar);
        totalTimeView = findViewById(R.id.tv_total_time);
        topLayout = findViewById(R.id.layout_top);
        bottomLayout = findViewById(R.id.layout_bottom);
        reverseButton = findViewById(R.id.btn_reverse);
        forwardButton = findViewById(R.id.btn_forward);

        backButton.setOnClickListener(this);
        vrButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        reverseButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        vrButton.setVisibility(showVrButton?View.VISIBLE:View.GONE);
    }

    private void initPlayer() {
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("VIDEO_URL");
        // The extra must be present, because new File throws on a null path. The File is used only
        // for its name here.
        File file = new File(videoUrl);
        titleView.setText(file.getName());
        ActivityHolder.context = this;

        // Preparation is deferred: onSurfaceReady gives the player its output surface and only
        // then calls prepareAsync.
        surfaceView.getSurfaceRenderer().setSurfaceReadyListener(surfaceTextureListener);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(e);
            // A file that cannot be opened cannot be played: the player goes and the screen closes.
            mediaPlayer.release();
            mediaPlayer = null;
            finish();
            return;
        }

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        mediaPlayer.setOnCompletionListener(completionListener);

        // The controls start visible, so this first toggle hides them two seconds after start-up.
        handler.sendEmptyMessageDelayed(hideControlsMessage, 2000);
    }

    /**
     * Looping is off, so reaching the end closes the screen.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            finish();
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and a drag to position 0 does not seek. The seek bar's max is
            // the duration in milliseconds, so progress is a position in milliseconds.
            if(fromUser && progress > 0){
                if(mediaPlayer != null){
                    mediaPlayer.seekTo(progress);
                    if(mediaPlayer.isPlaying()){
                        scheduleAutoHide();
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Starting a drag pauses playback, which also cancels the auto-hide and keeps the
            // controls shown.
            pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the drag always calls play, whatever the state was before the drag.
            play();
        }
    };

    /**
     * Loops while playerReady is set and posts a progress message each second while playing, so
     * the UI update itself runs on the main thread. onDestroy clears the flag and interrupts the
     * thread; the interrupt cuts the sleep short, the exception is caught, and the loop then
     * re-checks the flag and exits.
     */
    private void startProgressThread() {
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (playerReady) {
                    if (playing) {
                        handler.sendEmptyMessage(progressMessage);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * Assumes the player exists. play arms the auto-hide, while pause cancels it so the controls
     * stay visible while paused.
     */
    private void play() {
        mediaPlayer.start();
        playing = true;
       playButton.setImageResource(R.drawable.ic_media_pause);

        scheduleAutoHide();
    }

    private void pause() {
        mediaPlayer.pause();
        playing = false;
        playButton.setImageResource(R.drawable.ic_media_play);

        cancelAutoHide();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_video_play_filter);

        bindViews();
        initPlayer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A tap drops any pending toggle and toggles at once, either hiding the controls or
        // showing them with a fresh auto-hide.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            handler.removeMessages(hideControlsMessage);
            handler.sendEmptyMessage(hideControlsMessage);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Running count of decoded frames, passed to the renderer with every render request.
     */
    private int frameCount;
    SurfaceRenderer.SurfaceReadyListener surfaceTextureListener = new SurfaceRenderer.SurfaceReadyListener() {
        @Override
        public void onSurfaceReady(SurfaceTexture surface) {
            // The frame listener is attached before the player gets the surface, so the first
            // decoded frame already triggers a render.
            surface.setOnFrameAvailableListener(frameListener);
            Surface playerSurface = new Surface(surface);
            mediaPlayer.setSurface(playerSurface);
            playerSurface.release();

            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(preparedListener);
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation finishes. The seek bar max is set in the same
            // milliseconds that getCurrentPosition returns, so ticks map directly onto it.
            mediaPlayer.start();
            seekBar.setProgress(0);
            seekBar.setMax(mediaPlayer.getDuration());
            seekStep = mediaPlayer.getDuration()/30;
            // Set before the thread starts so that its loop condition is already true.
            playerReady = true;
            playing = true;

            totalTimeView.setText(formatTime(mediaPlayer.getDuration()));

            startProgressThread();
        }
    };

    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(this);

    SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surface) {
            // Counts one per frame the SurfaceTexture reports, then asks the view to draw it.
            frameCount ++;
            surfaceView.getSurfaceRenderer().setFrameCount(frameCount);
            surfaceView.requestRender();
        }
    };

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case progressMessage:
                    // A tick posted just before onDestroy finds the player released.
                    if (mediaPlayer == null) {
                        break;
                    }
                    if(seekBarSyncEnabled){
                        // Skipped while the show animation runs, but the time label below still
                        // updates.
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                    currentTimeView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                    break;
                case hideControlsMessage:
                    // toggles the controls; when shown again they hide after a delay
                    controlsVisible = !controlsVisible;
                    if(controlsVisible){
                        showControls();
                        scheduleAutoHide();
                    }else {
                       hideControls();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run too.
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressThread != null) {
            // The flag is cleared before the interrupt, so the woken thread sees it and leaves its
            // loop.
            playerReady = false;
            progressThread.interrupt();
        }

        // Null when initPlayer already released the player after a failed setDataSource.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shares the file as a file-scheme URI through the system chooser, with a generic video MIME
     * type.
     */
    public static void shareVideo(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("video/*");
        context.startActivity(Intent.createChooser(shareIntent, "share"));
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while the player is playing, so an already-paused player is left untouched.
        // pause also restores the controls.
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            pause();
        }
    }

    /**
     * Formats milliseconds as minutes and seconds. For example, 125000 gives "02:05".
     */
    public static String formatTime(long time){
        SimpleDateFormat sdf= new SimpleDateFormat("mm:ss");
        // the value is a duration, not a point in local time
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_back){
            finish();
        }else if(id == R.id.btn_vr){
            // Flips the renderer between normal and VR drawing and restarts the hide timer.
            vrMode = !vrMode;
            surfaceView.getSurfaceRenderer().setVrMode(vrMode);
            scheduleAutoHide();
        }else if(id == R.id.btn_share){
            // Sharing leaves the screen, so the controls are pinned visible instead of left on a
            // timer.
            shareVideo(this,new File(videoUrl));
            cancelAutoHide();
        }else if(id == R.id.btn_play){
            // Dereferences the player without a null check, unlike the seek buttons.
            if(mediaPlayer.isPlaying()){
                pause();
            }else {
                play();
            }
        }else if(id == R.id.btn_reverse){
            if(mediaPlayer != null){
                // Steps back by seekStep. For example, at 10000 ms with a step of 3000 ms it seeks
                // to 7000 ms. The immediate progress message refreshes the seek bar and label
                // without waiting for the next tick.
                int progress = mediaPlayer.getCurrentPosition()- seekStep;
                mediaPlayer.seekTo(progress);
                handler.sendEmptyMessage(progressMessage);
                scheduleAutoHide();
            }

        }else if(id == R.id.btn_forward){
            if(mediaPlayer != null){
                // Steps forward by seekStep, refreshing the UI at once the same way as reverse.
                int progress = mediaPlayer.getCurrentPosition()+ seekStep;
                mediaPlayer.seekTo(progress);
                handler.sendEmptyMessage(progressMessage);
                scheduleAutoHide();
            }
        }
    }

    private void hideControls() {
        // Fades both bars out over 500 ms and slides the top bar up by its own height.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(topLayout,"alpha",1,0);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(bottomLayout,"alpha",1,0);

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(topLayout,"translationY",0,-topLayout.getHeight());
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(bottomLayout,"translationY",topLayout.getTop(),topLayout.getHeight());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1,animator2, animator3,animator4);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    private void showControls() {
        // Reverses hideControls. The listener below turns seek-bar syncing off for the length of
        // the animation.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(topLayout,"alpha",0,1);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(bottomLayout,"alpha",0,1);

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(topLayout,"translationY",-topLayout.getHeight(),0);
        ObjectAnimator animator4 = ObjectAnimator.ofFloat(bottomLayout,"translationY",topLayout.getTop()+topLayout.getHeight(),topLayout.getTop());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator1,animator2, animator3,animator4);
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                seekBarSyncEnabled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                seekBarSyncEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                seekBarSyncEnabled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Started after the listener is added, so it hears the start.
        animatorSet.start();
    }

    /**
     * Drops any pending toggle and shows the controls if they were hidden. They stay until the next
     * tap or scheduleAutoHide.
     */
    private void cancelAutoHide() {
        handler.removeMessages(hideControlsMessage);
        if (!controlsVisible) {
            showControls();
        }
        controlsVisible = true;
    }

    private void scheduleAutoHide() {
        // Replaces any pending toggle with one 3 s later. Because the message toggles, controls
        // that are hidden when it fires reappear and are scheduled to hide again after another 3
        // s.
        handler.removeMessages(hideControlsMessage);
        handler.sendEmptyMessageDelayed(hideControlsMessage,3000);
    }
}
