/*
 * Shows a trim control: a ball on a background bar that two buttons step left and right through
 * integer positions 0 to max, one step per tap and one every 200 ms while a button is held.
 * Positions map to pixels through stepWidth, the bar width divided by max. onLayout recomputes it
 * before placing the ball so that its centre sits at position * stepWidth, and taps then move the
 * ball by stepWidth from its current x. Each step plays a click sound, or a separate sound on
 * reaching the centre position max / 2. Images, sizes, margins and max come from the TrimView
 * styled attributes read in the constructor.
 */
package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.SoundPlayer;

public class TrimView extends LinearLayout {
    /**
     * Highest position, read from the max attribute with a default of 32; it is also the divisor
     * for stepWidth.
     */
    private int max;
    private ImageView ballView;
    /**
     * Pixels per position, the background width divided by max; 0 until the first layout.
     */
    private float stepWidth = 0f;
    /**
     * Current step, kept within 0..max by the buttons but not by setPosition.
     */
    private int position;
    /**
     * Position that plays the centre sound, max / 2, set in onLayout, so it is 0 before the first
     * layout.
     */
    private int centerPosition = 0;
    private ImageView backgroundView;
    private CustomButton leftButton;
    private CustomButton rightButton;
    private int clickSoundRes;
    private int centreSoundRes;

    // 长按相关变量
    private Handler handler = new Handler();
    /**
     * Which button is in a long press; repeatRunnable reads these flags to choose its direction.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;

    public TrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_auto_trim, this);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TrimView);

        max = typedArray.getInt(R.styleable.TrimView_max, 0x20);
        Drawable ball = typedArray.getDrawable(R.styleable.TrimView_ball);
        Drawable leftBg = typedArray.getDrawable(R.styleable.TrimView_left_bg);
        Drawable rightBg = typedArray.getDrawable(R.styleable.TrimView_right_bg);
        Drawable background = typedArray.getDrawable(R.styleable.TrimView_background);
        // These dimensions default to 0, which means keep the inflated layout's own values.
        int buttonMargin = (int) typedArray.getDimension(R.styleable.TrimView_button_margin, 0);
        int buttonSize = (int) typedArray.getDimension(R.styleable.TrimView_button_size, 0);
        int bgWidth = (int) typedArray.getDimension(R.styleable.TrimView_bg_width, 0);
        typedArray.recycle();

        // 初始化视图组件
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        backgroundView = findViewById(R.id.background_iv);
        ballView = findViewById(R.id.ball_iv);

        // 设置样式
        ballView.setImageDrawable(ball);
        leftButton.setImageDrawable(leftBg);
        rightButton.setImageDrawable(rightBg);

        // Without bg_width the drawable is the image content; with it, the drawable becomes the
        // background at that fixed width, and the cast requires the view's parent to be a
        // RelativeLayout.
        if (bgWidth == 0) {
            backgroundView.setImageDrawable(background);
        } else {
            backgroundView.setBackground(background);
            RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) backgroundView.getLayoutParams();
            backgroundParams.width = bgWidth;
        }

        // LayoutParams here is LinearLayout's, so the cast requires the buttons' parent to supply
        // LinearLayout params.
        LayoutParams leftParams = (LayoutParams) leftButton.getLayoutParams();
        LayoutParams rightParams = (LayoutParams) rightButton.getLayoutParams();

        // 设置按钮间距和尺寸
        if (buttonMargin != 0) {
            leftParams.rightMargin = buttonMargin;
            rightParams.leftMargin = buttonMargin;
        }

        if (buttonSize != 0) {
            leftParams.width = buttonSize;
            leftParams.height = buttonSize;
            rightParams.width = buttonSize;
            rightParams.height = buttonSize;
        }

        // 设置初始位置
        position = max / 2;

        bindListeners();
        setSoundResources(R.raw.btn_trim_click, R.raw.btn_trim_centre);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // 左按钮点击事件
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves relative to the ball's current x, which equals position * stepWidth minus
                // half the ball's width once onLayout has placed it.
                if (position > 0) {
                    position--;
                    ballView.setX(ballView.getX() - stepWidth);
                    playTrimSound();
                }
            }
        });

        // Returning true consumes the long press, so no click fires on release; the first repeat
        // step runs at once.
        leftButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                leftHeld = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        // Returning false leaves the event to click and long-click handling; this listener only
        // stops the repeat on release or cancel.
        leftButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    leftHeld = false;
                    handler.removeCallbacks(repeatRunnable);
                }
                return false;
            }
        });

        // 右按钮点击事件
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < max) {
                    position++;
                    ballView.setX(ballView.getX() + stepWidth);
                    playTrimSound();
                }
            }
        });

        rightButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rightHeld = true;
                handler.post(repeatRunnable);
                return true;
            }
        });

        rightButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rightHeld = false;
                    handler.removeCallbacks(repeatRunnable);
                }
                return false;
            }
        });
    }

    /**
     * Plays nothing while clickSoundRes is 0; a set centre sound replaces the click at
     * centerPosition, e.g. at 16 with max 32.
     */
    private void playTrimSound() {
        if (clickSoundRes != 0) {
            if (centreSoundRes != 0 && position == centerPosition) {
                SoundPlayer.playSound(getContext(), centreSoundRes);
            } else {
                SoundPlayer.playSound(getContext(), clickSoundRes);
            }
        }
    }

    // 运行中不断更新位置
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Left takes precedence. At either end the step is skipped, but the runnable keeps
            // rescheduling itself until a touch listener removes it.
            if (leftHeld) {
                if (position > 0) {
                    // 向左移动
                    position--;
                    ballView.setX(ballView.getX() - stepWidth);
                    playTrimSound();
                }
            } else if (rightHeld && position < max) {
                // 向右移动
                position++;
                ballView.setX(ballView.getX() + stepWidth);
                playTrimSound();
            }

            // 每 200ms 执行一次
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LogUtils.print(getClass().getName(), "--onLayout--");

        // Recomputed on each layout so the scale follows the background's width; e.g. width 320
        // and max 32 give 10 px per step, and position 16 with a 20 px ball puts its left edge at
        // 150 and its centre at 160.
        stepWidth = (float) (backgroundView.getWidth()) / max;
        centerPosition = max / 2;
        ballView.setX(position * stepWidth - ballView.getWidth() / 2);
    }

    /**
     * Neither clamped to 0..max nor sounded; before the first layout stepWidth is 0, and onLayout
     * places the ball again later.
     */
    public void setPosition(int position) {
        this.position = position;
        ballView.setX(position * stepWidth - ballView.getWidth() / 2);
    }

    public int getPosition() {
        return position;
    }
    public int getMax() {return max;}

    /**
     * Passing 0 for clickSoundRes silences both sounds, and 0 for centreSoundRes plays the click
     * at centre too.
     */
    public void setSoundResources(int clickSoundRes, int centreSoundRes) {
        this.clickSoundRes = clickSoundRes;
        this.centreSoundRes = centreSoundRes;
    }
}
