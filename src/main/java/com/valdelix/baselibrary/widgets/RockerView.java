/*
 * Draws a joystick: a background bitmap and a ball bitmap, with the ball following the finger
 * inside a circle and springing back to the centre on release. onLayout derives every geometry
 * field from the view size. Each touch then moves the ball, converts its top-left offset from the
 * background into valueX and valueY between 0 and valueMax, and redraws. When showAngle is on, a
 * direction bitmap rotated to the touch bearing is drawn while pressed. Values can also be set
 * from code, which places the ball directly.
 */
package com.valdelix.baselibrary.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.BitmapScaler;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.ViewHelper;

public class RockerView extends View {

    private float bgSize/*背景宽(px)*/, ballSize/*摇杆宽(px)*/;
    /**
     * Top-left corner where the background bitmap is drawn; it is also the origin the values are
     * measured from.
     */
    private float bgLeft, bgTop;
    /**
     * Farthest the ball's centre may move from the view centre: half the difference of the two
     * sizes.
     */
    private float maxRadius;
    //摇杆圆中心,外框圆中心
    private float centerX, centerY;
    //摇杆，摇杆外框Bitmap
    private Bitmap ballBitmap, bgBitmap;
    //摇杆的起始位置和当前位置
    private float ballInitX, ballInitY, ballX, ballY;
    //是否按下
    private boolean pressed = false;

    /**
     * Last touch point in view coordinates, read by getAngle.
     */
    private int touchX, touchY;
    private int valueMax = 255;
    private int valueX;
    private int valueY;

    private boolean showAngle = false;

    private Bitmap angleBitmap, angleEdgeBitmap;

    /**
     * Set while a touch is clamped to the rim; it selects the edge variant of the direction
     * bitmap.
     */
    private boolean atEdge = false;

    //可触摸
    private boolean canTouch = true;

    /**
     * Pixels of ball travel per value unit, (bgSize - ballSize) / valueMax. It stays 0 until the
     * first layout.
     */
    private float ratio = 0;

    private OnRockerTouchListener rockerTouchListener;

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RockerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyRockerView);

        ballBitmap = BitmapScaler.toBitmap(ta.getDrawable(R.styleable.MyRockerView_ball));
        bgBitmap = BitmapScaler.toBitmap(ta.getDrawable(R.styleable.MyRockerView_bg));
        ballSize = ta.getDimension(R.styleable.MyRockerView_ball_size, ViewHelper.dpToPx(getContext(), 40f));
        bgSize = ta.getDimension(R.styleable.MyRockerView_bg_size, ViewHelper.dpToPx(getContext(), 130f));
        valueMax = ta.getInteger(R.styleable.MyRockerView_value_max, 255);
        showAngle = ta.getBoolean(R.styleable.MyRockerView_show_angle, false);
        angleBitmap = BitmapScaler.toBitmap(ta.getDrawable(R.styleable.MyRockerView_angle));
        angleEdgeBitmap = BitmapScaler.toBitmap(ta.getDrawable(R.styleable.MyRockerView_angle_edge));
        ta.recycle();

    }

    /**
     * Returns the bearing of the touch from the view centre in whole degrees, clockwise from
     * straight up, with screen y growing downward. For example, centre (60,60) and touch (100,20)
     * give atan(40/40) = 45, and the up-right branch returns 90 - 45 = 45. A touch at (100,100)
     * gives 135.
     */
    private int getAngle() {

        // A touch straight above or below the centre is answered first, because xl would be zero
        // in the tangent below.
        if (touchX == centerX) {
            if (touchY <= centerY) {
                return 0;
            } else {
                return 180;
            }
        } else {

            if (touchY == centerY) {
                if (touchX >= centerX) {
                    return 90;
                } else {
                    return 270;
                }
            }

            float xl = Math.abs(touchX - centerX);

            float yl = Math.abs(touchY - centerY);

            float tan = yl / xl;

            int degrees = (int) (Math.atan(tan) / Math.PI * 180);

            //正北到发射的角度
            int finalEmissionAngle = 0;

            if (touchX >= centerX && touchY <= centerY) { //第一象限
                finalEmissionAngle = 90 - degrees;
            } else if (touchX > centerX && touchY > centerY) { //第二象限

                finalEmissionAngle = 90 + degrees;

            } else if (touchX < centerX && touchY > centerY) { //第三象限

                finalEmissionAngle = 270 - degrees;

            } else {
                finalEmissionAngle = 270 + degrees;

            }

            return finalEmissionAngle;

        }
    }

    /**
     * Maps the ball's top-left offset from the background into value units. For example, bgSize
     * 390, ballSize 120 and valueMax 255 give a ratio of about 1.059. A centred ball 135 px in
     * then yields 127, and the far edge at 270 px yields 255.
     */
    private void updateValues() {

        valueX = (int) ((ballX - bgLeft) / ratio);
        valueY = (int) ((ballY - bgTop) / ratio);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制摇杆背景
        canvas.drawBitmap(bgBitmap, bgLeft, bgTop, null);
        //绘制摇杆
        canvas.drawBitmap(ballBitmap, ballX, ballY, null);

        // The direction bitmap is drawn only while pressed. The edge variant is used when it
        // exists and the ball is clamped to the rim.
        if (showAngle && pressed) {
            if (angleEdgeBitmap != null && atEdge) {
                BitmapScaler.drawRotated(canvas, null, angleEdgeBitmap, getAngle(), 0, 0);
            } else {
                BitmapScaler.drawRotated(canvas, null, angleBitmap, getAngle(), 0, 0);
            }
        }

    }

    /**
     * Recomputes all geometry on every layout pass and puts the ball back in the centre, so a
     * value set from code before a layout is replaced by the centre value.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        LogUtils.i("---onLayout---");
        //设置摇杆圆和外框圆中心
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        //初始化摇杆原始坐标和当前坐标
        ballInitX = centerX - ballSize / 2;
        ballInitY = centerY - ballSize / 2;
        ballX = ballInitX;
        ballY = ballInitY;

        bgLeft = centerX - bgSize / 2;
        bgTop = centerY - bgSize / 2;

        // With showAngle on, the angle bitmaps are stretched to the whole view and the background
        // keeps its attribute size.
        if (showAngle) {
            angleBitmap = BitmapScaler.scaleBitmap(angleBitmap, getWidth(), getHeight());
            if (angleEdgeBitmap != null)
                angleEdgeBitmap = BitmapScaler.scaleBitmap(angleEdgeBitmap, getWidth(), getHeight());
        } else {
            // The background is redrawn to fill the view from its top-left.
            bgSize = getWidth();
            bgLeft = 0;
            bgTop = 0;
        }

        maxRadius = bgSize / 2 - ballSize / 2;

        // Recomputed only here, so a later setValueMax changes the mapping only after the next
        // layout pass.
        ratio = (bgSize - ballSize) / valueMax;

        //如果没有自定义图片则绘制原始图片,并设置大小
        if (ballBitmap == null) {

            Paint paint = new Paint();
            paint.setColor(0xFF0000FF);

            ballBitmap = BitmapScaler.createBitmap((int) ballSize, paint);

        } else {
            ballBitmap = BitmapScaler.scaleBitmap(ballBitmap, (int) ballSize, (int) ballSize);
        }
        if (bgBitmap == null) {

            Paint paint = new Paint();
            paint.setColor(0x8FECECEC);

            bgBitmap = BitmapScaler.createBitmap((int) bgSize, paint);

        } else {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, (int) bgSize, (int) bgSize);
        }

        updateValues();
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // The listener sees every event, even when touching is off.
        if (rockerTouchListener != null) {
            rockerTouchListener.onRockerTouch(event);
        }

        if (canTouch) {
            //获取用户触摸位置坐标
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                // Down and move share one path: ballX and ballY first hold the touch offset from
                // the centre and end as the ball's top-left corner.
                case MotionEvent.ACTION_MOVE:

                    //横向坐标:当前触摸位置之间的差
                    ballX = (touchX - centerX);

                    //纵向坐标:当前触摸位置之间的差
                    ballY = (touchY - centerY);

                    //摇杆偏移值
                    double radius = Math.pow(ballX, 2) + Math.pow(ballY, 2);

                    //是否摇杆范围内
                    if (radius > Math.pow(maxRadius, 2)) {

                        //计算触摸点到摇杆圆中心的距离
                        float distance = (float) Math.sqrt(Math.pow(ballX, 2) + Math.pow(ballY, 2));

                        //计算新的摇杆的坐标
                        ballX = (int) ((ballX / distance) * maxRadius);
                        ballY = (int) ((ballY / distance) * maxRadius);

                        // For example, centre (195,195), maxRadius 135, ballSize 120 and a touch
                        // at (400,195) give an offset of 205, scaled to 135 on the rim. The ball's
                        // centre is then 330 and its top-left 270.
                        ballX += centerX;
                        ballY += centerY;

                        //摇杆直径之间的差将移动到区域的中心
                        ballX -= ballSize / 2;
                        ballY -= ballSize / 2;

                        atEdge = true;

                    } else {

                        //唯一的选择是触摸为我们设定位置,从触摸开始
                        ballX = event.getX() - ballSize / 2;
                        // Inside the circle, the ball's centre sits exactly under the finger.
                        ballY = event.getY() - ballSize / 2;

                        atEdge = false;
                    }

                    // Set on both down and move, so the angle bitmap shows for the whole drag.
                    pressed = true;

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    pressed = false;

                    //摇杆位置将重置为原来的位置
                    ballX = ballInitX;
                    ballY = ballInitY;

                    break;
            }

            updateValues();

            invalidate();

            return true;

        }

        return super.onTouchEvent(event);

    }

    /**
     * Replaces the background with a decoded resource scaled to the current bgSize. When decoding
     * returns null it falls back to a generated bitmap. No redraw is requested here.
     */
    public void setBackground(int resId) {

        bgBitmap = BitmapFactory.decodeResource(this.getResources(), resId);

        if (bgBitmap == null) {

            Paint paint = new Paint();
            paint.setColor(0x8FECECEC);

            bgBitmap = BitmapScaler.createBitmap((int) bgSize, paint);

        } else {
            bgBitmap = BitmapScaler.scaleBitmap(bgBitmap, (int) bgSize, (int) bgSize);
        }
    }

    public void setValueMax(int valueMax) {
        this.valueMax = valueMax;
    }

    public int getValueMax() {
        return valueMax;
    }

    public int getValueX() {
        return valueX;
    }

    /**
     * Clamps to 0..valueMax and places the ball by the inverse of updateValues. For example, ratio
     * 1.059 and bgLeft 0 turn 300 into 255 and ballX about 270. ballY is left unchanged.
     */
    public void setValueX(int value) {
        valueX = value < 0 ? 0 : value > valueMax ? valueMax : value;
        ballX = valueX * ratio + bgLeft;
        invalidate();
    }

    public int getValueY() {
        return valueY;
    }

    public void setValueY(int value) {
        valueY = value < 0 ? 0 : value > valueMax ? valueMax : value;
        ballY = valueY * ratio + bgTop;
        invalidate();
    }

    public void setCanTouch(boolean flag) {
        this.canTouch = flag;
    }

    public void setOnRockerTouchListener(OnRockerTouchListener onRockerTouchListener) {
        this.rockerTouchListener = onRockerTouchListener;
    }

}
