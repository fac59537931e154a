/*
 * A FrameLayout holding one ImageView that fills it; the outline and text are drawn after the
 * children in dispatchDraw, so they appear above the image. Each setter changes a paint, the text
 * style or the progress, then invalidates. Progress is clamped to 0–100 and drawn as that fraction
 * of the outline path's length, starting from the top centre.
 */
package com.valdelix.baselibrary.widgets.squareprogressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdelix.baselibrary.utils.ViewHelper;
import com.valdelix.baselibrary.widgets.squareprogressbar.config.ProgressTextStyle;

/**
 * An image with a square outline that grows clockwise from the top centre as the progress rises,
 * and optionally the progress as text, styled by a ProgressTextStyle.
 */
public class SquareProgressBar extends FrameLayout {

    private final ImageView imageView;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ProgressTextStyle textStyle = new ProgressTextStyle();
    /**
     * A percentage, always within 0–100 after setProgress.
     */
    private double progress;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.GREEN);
        // The default outline is 4 dp, and the padding is set to match.
        setWidth(4);
        setWillNotDraw(false);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /** Outline width in dp; the image is inset by it. */
    public void setWidth(int widthDp) {
        int width = ViewHelper.dpToPx(getContext(), widthDp);
        outlinePaint.setStrokeWidth(width);
        // Padding equal to the stroke width keeps the image inside the outline.
        setPadding(width, width, width, width);
        invalidate();
    }

    public void setColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        outlinePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /** Whether the progress shows as centred text, and its size in px. */
    public void setAppearance(boolean showText, float textSize) {
        // Centre alignment matches the text's x position at the view's middle in dispatchDraw.
        textStyle = new ProgressTextStyle(Paint.Align.CENTER, textSize, showText);
        invalidate();
    }

    public void setProgress(double progress) {
        // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public double getProgress() {
        return progress;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A stroke is centred on its path, so the path is inset by half the width to keep the
        // stroke inside the view; an 8-px stroke gives an inset of 4.
        float inset = outlinePaint.getStrokeWidth() / 2;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;
        Path outline = new Path();
        // Starts at the top centre and runs clockwise; close adds the last stretch along the top
        // back to the start, so the full length is the square's perimeter.
        outline.moveTo(getWidth() / 2f, inset);
        outline.lineTo(right, inset);
        outline.lineTo(right, bottom);
        outline.lineTo(inset, bottom);
        outline.lineTo(inset, inset);
        outline.close();
        PathMeasure measure = new PathMeasure(outline, false);
        Path done = new Path();
        // In a 200x200 view with a 4-px inset, the perimeter is 4*192 = 768. At 25%, the segment
        // is 192: 96 px from the top centre to the right corner, then 96 px down the right side.
        measure.getSegment(0, (float) (measure.getLength() * progress / 100), done, true);
        canvas.drawPath(done, outlinePaint);

        if (textStyle.isShowText()) {
            textPaint.setTextAlign(textStyle.getTextAlign());
            textPaint.setTextSize(textStyle.getTextSize());
            textPaint.setColor(textStyle.getTextColor());
            // Progress is truncated, so 42.9 shows as 42. drawText's y is the baseline, so adding
            // half the text size shifts the text down to roughly centre it.
            canvas.drawText((int) progress + textStyle.getSuffix(), getWidth() / 2f,
                    getHeight() / 2f + textStyle.getTextSize() / 2, textPaint);
        }
    }
}
