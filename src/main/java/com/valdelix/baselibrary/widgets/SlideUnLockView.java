/*
 * A slide-to-unlock bar: a rounded track with centred text, a coloured fill and a ball bitmap that
 * the user drags from left to right. onLayout sizes the track and scales the ball to the view's
 * height. Touch handling moves slideX and the fill rectangle, and onDraw reads them. Reaching the
 * right end stops the drag and calls the listener's onSuccess; releasing earlier animates the ball
 * and the fill back to the start.
 */
package com.valdelix.baselibrary.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;

public class SlideUnLockView extends View {
    private int defaultColor;
    private Paint bgPaint;
    private int slideColor;
    private Paint slidePaint;
    private int ballResId;
    private Bitmap bitmap;
    private String text;
    private int textSize;
    private int textColor;
    private Paint textPaint;
    private Rect textBounds = new Rect();
    /**
     * Left edge of the ball in view pixels. A press can leave it outside 0..width minus ball
     * width, and onDraw clamps it when drawing.
     */
    private float slideX;
    private int radius;
    private RectF bgRect;
    /**
     * Coloured fill drawn over the track; it is empty until the first move, so nothing shows
     * before a drag.
     */
    private RectF slideRect;
    /**
     * True only while a drag that began on the ball is in progress. It is cleared on reaching the
     * end, so later moves and the release do nothing.
     */
    private boolean touching = false;
    private OnUnLockListener listener;

    public SlideUnLockView(Context context) {
        this(context, null);
    }

    public SlideUnLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideUnLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideUnLockView);
        defaultColor = typedArray.getColor(R.styleable.SlideUnLockView_default_color, Color.GRAY);
        slideColor = typedArray.getColor(R.styleable.SlideUnLockView_slide_color, Color.GREEN);
        ballResId = typedArray.getResourceId(R.styleable.SlideUnLockView_ball, -1);
        text = typedArray.getString(R.styleable.SlideUnLockView_text);
        // The text is optional: without it the track shows none.
        if (text == null) {
            text = "";
        }
        // Falls back to 12 pixels, not 12sp, when no size is given.
        textSize = typedArray.getDimensionPixelOffset(R.styleable.SlideUnLockView_text_size, 12);
        textColor = typedArray.getColor(R.styleable.SlideUnLockView_text_color, Color.BLACK);
        typedArray.recycle();
        // The ball image is mandatory: without it the view throws during construction, before any
        // paint is set up.
        if (ballResId == -1) {
            throw new RuntimeException("未设置滑动解锁图片");
        }
        initPaints(context);
    }

    private void initPaints(Context context) {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        bgPaint = new Paint();
        bgPaint.setColor(defaultColor);

        slidePaint = new Paint();
        slidePaint.setColor(slideColor);
        slideRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(bgRect, radius, radius, bgPaint);
        canvas.drawRoundRect(slideRect, radius, radius, slidePaint);

        // The clip bounds are read only to get the drawable width and height; the same Rect is
        // then overwritten with the text's bounds.
        canvas.getClipBounds(textBounds);

        int viewHeight = textBounds.height();
        int viewWidth = textBounds.width();

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Centres the text's ink box. With a 400x100 clip and text bounds left 1, top -20, right
        // 81, bottom 4, x = 200 - 40 - 1 = 159 and the baseline y = 50 + 12 - 4 = 58.
        float x = (float) viewWidth / 2 - textBounds.width() / 2f - textBounds.left;
        float y = (float) viewHeight / 2 + textBounds.height() / 2f - textBounds.bottom;
        canvas.drawText(text, x, y, textPaint);

        // The ball is drawn at y 0 and clamped to 0..maxOffset, so an unclamped slideX from a
        // press near an edge still stays inside the view.
        int maxOffset = getWidth() - bitmap.getWidth();
        if (slideX < 0) {
            canvas.drawBitmap(bitmap, 0, 0, textPaint);
        } else if (slideX > maxOffset) {
            canvas.drawBitmap(bitmap, maxOffset, 0, textPaint);
        } else {
            canvas.drawBitmap(bitmap, slideX, 0, textPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout. The track spans the full width between the vertical
        // paddings, and a radius of half its height gives round ends.
        bgRect = new RectF(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        radius = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;

        // The previous scaled ball is recycled before a new one is decoded, because every layout
        // pass builds it again.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = BitmapFactory.decodeResource(getResources(), ballResId);
        int bitmapHeight = bitmap.getHeight();
        // The ball becomes a square the height of the view: a 60x60 image in a view 120 pixels
        // high gets ratio 2 and comes out 120x120. Only a square bitmapHeight wide, taken from the
        // left of the source, is used.
        float ratio = getHeight() * 1f / bitmapHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(ratio, ratio);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapHeight, bitmapHeight, matrix, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // A press off the ball is still consumed, but touching stays false, so the whole
                // gesture is ignored.
                if (!isTouchOnBall(x)) {
                    touching = false;
                    return true;
                }
                // Centres the ball under the finger; unlike on a move, this value is not clamped.
                slideX = x - bitmap.getWidth() / 2;
                touching = true;
                invalidate();
            }
            return true;
            case MotionEvent.ACTION_MOVE: {
                if (!touching) {
                    return true;
                }
                final int maxOffset = getWidth() - bitmap.getWidth();
                updateSlidePosition(event.getX(), maxOffset);
                invalidate();

                // The fill ends at the ball's right edge, kept between one ball width and the view
                // width. For example, width 400, ball 100 and the finger at 380 give 430, which is
                // cut to 400.
                float right = event.getX() + bitmap.getWidth() / 2;
                if (right < bitmap.getWidth()) {
                    right = bitmap.getWidth();
                } else if (right > getWidth()) {
                    right = getWidth();
                }
                slideRect.set(0, getPaddingTop(), right, getHeight() - getPaddingBottom());

                // Reaching the end stops the drag, so onSuccess fires once per gesture and the
                // release does not animate back; the ball stays at the end.
                if (slideX >= maxOffset) {
                    touching = false;
                    invalidate();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            }
            return true;
            case MotionEvent.ACTION_UP:
                if (!touching) {
                    return true;
                }
                // An unfinished drag slides back on release, and the event then goes to View's
                // default handling.
                animateBack();
                break;
        }
        return super.onTouchEvent(event);
    }

    private void animateBack() {
        // Runs slideX from its current value down to 0 over 300 ms. Each frame resizes the fill so
        // it ends at the ball's right edge, less the right padding.
        ValueAnimator animator = ValueAnimator.ofFloat(slideX, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideX = (float) animation.getAnimatedValue();
                slideRect.set(getPaddingLeft(), getPaddingTop(), slideX + bitmap.getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
                invalidate();
            }
        });
        animator.start();
    }

    private void updateSlidePosition(float x, float maxOffset) {
        slideX = x - bitmap.getWidth() / 2;
        if (slideX < 0) {
            slideX = 0;
        } else if (slideX > maxOffset) {
            slideX = maxOffset;
        }
    }

    private boolean isTouchOnBall(float x) {
        // Only the horizontal position is tested, with strict bounds, so a touch exactly on the
        // ball's edge does not count.
        return x < slideX + bitmap.getWidth() && x > slideX;
    }

    public void setOnUnLockListener(OnUnLockListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        // text must not be null, because onDraw calls text.length().
        this.text = text;
        invalidate();
    }

    public interface OnUnLockListener {
        void onSuccess();
    }
}
