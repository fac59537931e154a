/*
 * Draws a square joystick pad: a background bitmap centred in the view, with a ball bitmap on top
 * shifted from the centre by offset. onSizeChanged fixes the sizes and builds plain colour squares
 * when no images were given. Touch events then move offset within a circle of radius around the
 * centre, and onDraw reads it. getXV and getYV map offset onto 0..maxX and 0..maxY with the
 * midpoint at rest, and setXV and setYV map back. offset[1] grows upward, opposite to screen y, so
 * the drawing and touch code both flip its sign.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapScaler;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewHelper;

/**
 * 自定义控件
 */
public class RockerView2 extends View {
    //球颜色
    private final int ballColor = 0x8F3366FF;
    //背景颜色
    private final int bgColor = 0x8FECECEC;

    //背景图
    private Bitmap bgBitmap = null;
    //球图
    private Bitmap ballBitmap = null;
    //画笔
    private Paint paint;
    //当前View的宽高
    private int width, height;
    //摇杆大小
    private int rockerSize;
    //球大小
    private int ballSize;
    //球可移动的半径
    private int radius;
    //中心
    private int[] centre = new int[]{0, 0};
    //球偏离中心的距离
    private int[] offset = new int[]{0, 0};
    //最大范围
    private int maxX = 255;
    /**
     * Full scale of the Y reading; with the default 255, getYV returns 127 at rest because maxY /
     * 2 is integer division.
     */
    private int maxY = 255;
    //按下
    private boolean pressed = false;
    //摇杆拖动结束是否归中
    private boolean centreOnRelease = true;
    //上下文
    private Context context;

    //是否允许手动拖动
    private boolean manual = true;



    public RockerView2(Context context) {
        super(context);
        init(context, null);
    }

    public RockerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Attribute images are turned into bitmaps here but only sized in onSizeChanged, since
     * rockerSize is unknown until then. ballSize falls back to 40dp in pixels when the attribute
     * is absent or no attributes are given.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RockerView);
            bgBitmap = BitmapScaler.drawableToBitmap(typedArray.getDrawable(R.styleable.RockerView_bg_image));
            ballBitmap = BitmapScaler.drawableToBitmap(typedArray.getDrawable(R.styleable.RockerView_ball));
            ballSize = (int) typedArray.getDimension(R.styleable.RockerView_ball_size, ViewHelper.dpToPx(this.context, 40f));
            typedArray.recycle();
        } else {
            ballSize = ViewHelper.dpToPx(this.context, 40f);
        }


        // One paint is shared: its colour is reset before each colour square is built, and onDraw
        // draws the bitmaps with no paint at all.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    //自定义背景
    public void setBackgroundId(int srcId) {
        //背景
        bgBitmap = BitmapFactory.decodeResource(getResources(), srcId);

        //优先考虑适配，检测初始化情况
        if (bgBitmap == null) {
            // Falls back to a plain background-colour square when the resource cannot be decoded.
            // Both branches use the current rockerSize, which stays 0 until onSizeChanged runs,
            // and onSizeChanged rescales whatever bitmap is held by then.
            paint.setColor(bgColor);
            bgBitmap = BitmapScaler.createColorBitmap(rockerSize, paint);
        } else {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, rockerSize, rockerSize);
        }
        // Called here for its invalidate, so the new background gets drawn; offset is also pulled
        // back onto the circle if it lies outside.
        clampOffset();
    }


    public float getXV() {
        // Before onSizeChanged has run, rockerSize and radius are still 0, so this guard returns 0
        // instead of dividing by radius.
        if (rockerSize <= 0) {
            return 0f;
        }

        // All arithmetic is integer. With maxX 255 and radius 100, offset 50 gives 12750 / 2 =
        // 6375, / 100 = 63, plus 127 = 190. Offsets -100, 0 and 100 give 0, 127 and 254.
        return offset[0] * maxX / 2 / radius + maxX / 2;
    }

    public void setXV(int xv) {
        // Inverse of getXV: with radius 100, xv 255 gives 128 * 100 / 127 = 100, and xv 0 gives
        // -100. The result is neither clamped nor redrawn here, so it shows on the next onDraw.
        // maxX must be at least 2, because maxX / 2 is the divisor.
        offset[0] = (xv - maxX / 2) * radius / (maxX / 2);
    }

    public float getYV() {
        if (rockerSize <= 0) {
            return 0f;
        }

        // Same mapping as getXV; because offset[1] grows upward, a ball above the centre reads
        // above maxY / 2.
        return offset[1] * maxY / 2 / radius + maxY / 2;
    }

    public void setYV(int yv) {
        offset[1] = (yv - maxY / 2) * radius / (maxY / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtils.d("--onSizeChanged--");
        //当前View的宽高
        height = h;
        width = w;

        // The pad is the largest square that fits, e.g. 600x400 gives rockerSize 400. With
        // ballSize 80 the ball can travel radius 400 / 2 - 80 / 2 = 160, which keeps its edge on
        // the pad.
        rockerSize = width > height ? height : width;
        //球可移动的半径
        radius = rockerSize / 2 - ballSize / 2;

        //优先考虑适配，检测初始化情况
        if (bgBitmap == null) {
            // With no background image, a solid square of the background colour is drawn,
            // rockerSize on a side. An image is scaled to that square too, where onDraw puts it.
            paint.setColor(bgColor);
            bgBitmap = BitmapScaler.createColorBitmap(rockerSize, paint);
        } else {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, rockerSize, rockerSize);
        }

        // The ball gets the same treatment: a colour square of ballSize, or the attribute image
        // scaled to ballSize.
        if (ballBitmap == null) {
            paint.setColor(ballColor);
            ballBitmap = BitmapScaler.createColorBitmap(ballSize, paint);
        } else {
            ballBitmap = BitmapScaler.scaleBitmap(ballBitmap, ballSize, ballSize);
        }

        // offset is stored relative to this midpoint, so an offset keeps its meaning after a
        // resize.
        centre[0] = width / 2;
        centre[1] = height / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        //球x,y
        int ballX = centre[0] - ballSize / 2 + offset[0];
        // Minus, because offset[1] is positive upward while canvas y grows downward.
        int ballY = centre[1] - ballSize / 2 - offset[1];

        //背景居中
        canvas.drawBitmap(bgBitmap, centre[0] - rockerSize / 2, centre[1] - rockerSize / 2, null);
        //画摇杆球
        canvas.drawBitmap(ballBitmap, ballX, ballY, null);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When manual is false the event goes to View's default handling and offset is left alone.
        if(manual){
            //触摸点x,y
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();

            switch (event.getAction()) {
                //按下
                case MotionEvent.ACTION_DOWN:
                    //触摸点与球中心距离，小于摇杆大小的一半, 球被按下
                    if (Math.abs(touchX - (centre[0] + offset[0])) < rockerSize / 2 && Math.abs(touchY - (centre[1] - offset[1])) < rockerSize / 2) {
                        // The press test is a square of half-side rockerSize / 2 around the ball's
                        // current centre, not a circle. Inside it the ball jumps under the finger
                        // and the drag starts.
                        pressed = true;
                        offset[0] = touchX - centre[0];
                        offset[1] = centre[1] - touchY;

                        // Logs whether the touch lies beyond the travel circle; this has no effect
                        // on offset.
                        LogUtils.print(Math.pow(offset[0], 2) + Math.pow(offset[1], 2) > Math.pow(radius, 2));

                        //如果触摸点与中心点的距离大于摇杆的半径
                        if (Math.pow(offset[0], 2) + Math.pow(offset[1], 2) > Math.pow(radius, 2)) {
                            //设置球偏移
                            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
                            // Outside the circle the offset is scaled onto it along the same
                            // direction: radius 100 and offset (120, 160) give dis 200 and then
                            // (60, 80).
                            offset[0] = (int) (offset[0] / dis * radius);
                            offset[1] = (int) (offset[1] / dis * radius);
                        } else {
                            if (Math.abs(offset[0]) > radius) {
                                offset[0] = offset[0] > 0 ? radius : -radius;
                            }
                            if (Math.abs(offset[1]) > radius) {
                                offset[1] = offset[1] > 0 ? radius : -radius;
                            }
                        }

                    }

                    break;
                //抬起
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    //设置球偏移
                    offset[0] = 0;
                    // X always springs back to the centre on release or cancel, but Y does so only
                    // when centreOnRelease is set. Otherwise the ball keeps its height and getYV
                    // keeps its reading.
                    if (centreOnRelease) {
                        offset[1] = 0;
                    }
                    pressed = false;
                    break;
                //按下移动
                case MotionEvent.ACTION_MOVE:
                    // Moves count only after a press that began on the pad, so drags that start
                    // elsewhere are ignored.
                    if (pressed) {
                        offset[0] = touchX - centre[0];
                        offset[1] = centre[1] - touchY;

                        if (Math.pow(offset[0], 2) + Math.pow(offset[1], 2) > Math.pow(radius, 2)) {
                            //设置球偏移
                            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
                            offset[0] = (int) (offset[0] / dis * radius);
                            offset[1] = (int) (offset[1] / dis * radius);

                        } else {
                            if (Math.abs(offset[0]) > radius) {
                                offset[0] = offset[0] > 0 ? radius : -radius;
                            }
                            if (Math.abs(offset[1]) > radius) {
                                offset[1] = offset[1] > 0 ? radius : -radius;
                            }
                        }
                    }
                    break;
            }
            //重画摇杆
            invalidate();
            // Every event is consumed while manual is set, so the view keeps receiving the later
            // moves and the release of the gesture.
            return true;
        }else{
            return super.onTouchEvent(event);
        }

    }

    //限定拖动范围
    public void clampOffset() {
        // Pulls an offset set by setXV, setYV or a resize back onto the travel circle, keeping its
        // direction; offsets inside the circle are left as they are.
        if (Math.pow(offset[0], 2) + Math.pow(offset[1], 2) > Math.pow(radius, 2)) {
            //设置球偏移
            float dis = (float) Math.sqrt(Math.pow(offset[0], 2) + Math.pow(offset[1], 2));
            offset[0] = (int) (offset[0] / dis * radius);
            offset[1] = (int) (offset[1] / dis * radius);
        }

        invalidate();
    }

    public void setCentre(boolean centreOnRelease) {
        this.centreOnRelease = centreOnRelease;
        // Turning centring on also recentres the ball at once; clampOffset then only redraws,
        // since a zero offset is inside the circle.
        if (this.centreOnRelease) {
            offset[0] = 0;
            offset[1] = 0;
            clampOffset();
        }
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public int getMaxY() {
        return maxY;
    }

    public void setMaxY(int maxY) {
        this.maxY = maxY;
    }

    public int getMaxX() {
        return maxX;
    }

    /**
     * Changes only the scale used by getXV and setXV; offset and the drawing are unaffected.
     */
    public void setMaxX(int maxX) {
        this.maxX = maxX;
    }
}
