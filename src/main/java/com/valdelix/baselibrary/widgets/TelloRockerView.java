/*
 * A floating joystick. At rest the pad sits at a home spot near the bottom, set by gravity and the
 * margins, and a press moves the pad under the finger. Drags then move the ball within radius of
 * that centre, and a release sends pad and ball home. onDraw paints the background, the optional
 * angle image and the ball around centre and ballPos. getXV and getYV turn the ball's offset from
 * centre into readings in 0..maxValue, and setXV and setYV place the ball from such readings.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapScaler;
import com.valdelix.baselibrary.utils.ViewHelper;

public class TelloRockerView extends View {
    private Bitmap bgBitmap;
    private Paint paint;
    /**
     * Only LEFT and RIGHT are handled when placing the home centre; other values leave centre
     * where it was.
     */
    private int gravity = Gravity.LEFT;
    private int rockerSize;
    //默认区域位置，默认是左下角
    private int bottomMargin;
    private int leftMargin;
    private int rightMargin;
    private int[] centre = new int[2];
    /**
     * Ball centre in absolute view pixels, not an offset from centre.
     */
    private int[] ballPos = new int[2];
    private Bitmap ballBitmap;
    private int ballSize;
    private Bitmap angleBitmap;
    private int angleSize;
    private int radius;
    private int offsetX;
    private int offsetY;
    private int maxValue = 255;
    private boolean manual = true;

    public TelloRockerView(Context context) {
        this(context, null);
    }

    public TelloRockerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TelloRockerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TelloRockerView);
            rockerSize = (int) typedArray.getDimension(R.styleable.TelloRockerView_rocker_size, ViewHelper.dpToPx(context, 120f));
            ballBitmap = BitmapScaler.drawableToBitmap(typedArray.getDrawable(R.styleable.TelloRockerView_ball));
            ballSize = (int) typedArray.getDimension(R.styleable.TelloRockerView_ball_size, ViewHelper.dpToPx(context, 40f));
            bgBitmap = BitmapScaler.drawableToBitmap(typedArray.getDrawable(R.styleable.TelloRockerView_bg_image));
            angleBitmap = BitmapScaler.drawableToBitmap(typedArray.getDrawable(R.styleable.TelloRockerView_angle_image));
            // The angle ring defaults to 40dp wider than the pad, so it surrounds it.
            angleSize = (int) typedArray.getDimension(R.styleable.TelloRockerView_angle_image_size, rockerSize + ViewHelper.dpToPx(context, 40f));
            gravity = typedArray.getInt(R.styleable.TelloRockerView_default_gravity, Gravity.LEFT);
            bottomMargin = (int) typedArray.getDimension(R.styleable.TelloRockerView_default_bottom_margin, 0);
            leftMargin = (int) typedArray.getDimension(R.styleable.TelloRockerView_default_left_margin, 0);
            rightMargin = (int) typedArray.getDimension(R.styleable.TelloRockerView_default_right_margin, 0);
            typedArray.recycle();
        } else {
            //默认的摇杆大小
            rockerSize = ViewHelper.dpToPx(context, 120f);
        }

        // Every size is known from the attributes here, so the bitmaps are scaled once rather than
        // on each layout.
        bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, rockerSize, rockerSize);
        ballBitmap = BitmapScaler.scaleBitmap(ballBitmap, ballSize, ballSize);
        if (angleBitmap != null) {
            angleBitmap = BitmapScaler.transformBitmap(angleBitmap, 10);
            angleBitmap = BitmapScaler.scaleBitmap(angleBitmap, angleSize, angleSize);
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Travel limit that keeps the ball on the pad: with a 360-pixel pad and a 120-pixel ball,
        // radius = 180 - 60 = 120.
        radius = rockerSize / 2 - ballSize / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //背景居中
        canvas.drawBitmap(bgBitmap, centre[0] - rockerSize / 2, centre[1] - rockerSize / 2, null);
        //绘制角度界面
        if (angleBitmap != null) {
            // Drawn after the background and centred on the same point, so a ring larger than the
            // pad frames it.
            canvas.drawBitmap(angleBitmap, centre[0] - angleSize / 2, centre[1] - angleSize / 2, null);
        }
        //画摇杆球
        canvas.drawBitmap(ballBitmap, ballPos[0] - ballSize / 2, ballPos[1] - ballSize / 2, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //默认在x左侧
        switch (gravity) {
            case Gravity.LEFT:
                // The home centre sits half a pad in from the left margin and half a pad up from
                // the bottom margin. For example, height 800, bottomMargin 40 and pad 360 give y =
                // 800 - 40 - 180 = 580.
                centre[0] = leftMargin + rockerSize / 2;
                centre[1] = h - bottomMargin - rockerSize / 2;
                break;
            case Gravity.RIGHT:
                centre[0] = w - rightMargin - rockerSize / 2;
                centre[1] = h - bottomMargin - rockerSize / 2;
                break;
        }
        ballPos[0] = centre[0];
        ballPos[1] = centre[1];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            //按下: 计算中心位置，球位置
            case MotionEvent.ACTION_DOWN:
                manual = false;
                // The pad jumps to the press point, so a press anywhere in the view starts a drag;
                // only x is then kept inside the view.
                centre[0] = (int) event.getX();
                centre[1] = (int) event.getY();
                ballPos[0] = (int) event.getX();
                ballPos[1] = (int) event.getY();

                switch (gravity) {
                    // With LEFT gravity only the right edge is checked. With width 1000 and pad
                    // 360, a press at x 900 gives 900 + 180 > 1000, so centre x becomes 820.
                    case Gravity.LEFT:
                        //默认如果超越边界则这是中心点为父容器的边界
                        if (event.getX() + rockerSize / 2 > getWidth()) {
                            centre[0] = getWidth() - rockerSize / 2;
                            ballPos[0] = centre[0];
                        }
                        break;
                    // Any other gravity checks only the left edge, which keeps centre x at least
                    // rockerSize / 2.
                    default:
                        //默认如果超越边界则这是中心点为父容器的边界
                        if (event.getX() - rockerSize / 2 < 0) {
                            centre[0] = rockerSize / 2;
                            ballPos[0] = centre[0];
                        }
                        break;
                }


                break;
            //抬起
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release or cancel puts pad and ball back at the same home spot onSizeChanged
                // uses, computed from the current view size.
                switch (gravity) {
                    case Gravity.LEFT:
                        centre[0] = leftMargin + rockerSize / 2;
                        centre[1] = getHeight() - bottomMargin - rockerSize / 2;
                        break;
                    case Gravity.RIGHT:
                        centre[0] = getWidth() - rightMargin - rockerSize / 2;
                        centre[1] = getHeight() - bottomMargin - rockerSize / 2;
                        break;
                }
                ballPos[0] = centre[0];
                ballPos[1] = centre[1];
                break;
            //移动：计算球位置
            case MotionEvent.ACTION_MOVE:
                offsetX = (int) event.getX();
                offsetY = (int) event.getY();
                // Offsets are measured from the centre set on press, with y growing downward.
                offsetX = offsetX - centre[0];
                offsetY = offsetY - centre[1];

                if (Math.pow(offsetX, 2) + Math.pow(offsetY, 2) > Math.pow(radius, 2)) {
                    //设置球偏移
                    float dis = (float) Math.sqrt(Math.pow(offsetX, 2) + Math.pow(offsetY, 2));
                    // Beyond radius the offset is scaled onto the circle, keeping its direction:
                    // radius 120 and (150, 200) give dis 250 and then (72, 96).
                    offsetX = (int) (offsetX / dis * radius);
                    offsetY = (int) (offsetY / dis * radius);

                } else {
                    if (Math.abs(offsetX) > radius) {
                        offsetX = offsetX > 0 ? radius : -radius;
                    }
                    if (Math.abs(offsetY) > radius) {
                        offsetY = offsetY > 0 ? radius : -radius;
                    }
                }
                // ballPos is stored as an absolute position, so the getters subtract centre again.
                ballPos[0] = offsetX + centre[0];
                ballPos[1] = offsetY + centre[1];
                break;
        }
        invalidate();

        // All events are consumed, so the view receives the whole gesture.
        return true;
    }

    public float getXV() {
        // Integer arithmetic: with maxValue 255 and radius 120, a ball 60 left of centre gives
        // -15300 / 2 = -7650, / 120 = -63, plus 127 = 64. At rest the reading is 127.
        return (ballPos[0] - centre[0]) * maxValue / 2 / radius + maxValue / 2;
    }

    public void setXV(int xv) {
        // Places the ball relative to the current centre without clamping or redrawing; with
        // radius 120, xv 255 gives 128 * 120 / 127 = 120. maxValue must be at least 2, because
        // maxValue / 2 is the divisor.
        ballPos[0] = centre[0] + (xv - maxValue / 2) * radius / (maxValue / 2);
    }

    public float getYV() {
        // y grows downward here, so a ball below the centre reads above maxValue / 2.
        return (ballPos[1] - centre[1]) * maxValue / 2 / radius + maxValue / 2;
    }

    public void setYV(int yv) {
        ballPos[1] = centre[1] + (yv - maxValue / 2) * radius / (maxValue / 2);
    }

    public void setMaxValue(int maxValue) {
        // One scale for both axes; it affects only the readings and the setters, not the drawing.
        this.maxValue = maxValue;
    }
}
