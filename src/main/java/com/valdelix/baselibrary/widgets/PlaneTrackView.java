/*
 * Records a finger-drawn track and replays it as a plane sprite moving across the view, while
 * turning the replay's direction into a pair of X/Y values. onTouchEvent draws each stroke onto an
 * off-screen alpha bitmap and cuts it into points 10 px apart, which it queues in pointQueue.
 * Lifting the finger posts frameTicker, which takes one point every 40 ms and hands it to handler
 * to move the plane. Each pair of points sets offset, read through getXV and getYV, and when the
 * queue runs dry a reset to centre is sent after a delay chosen by setLevel. onDraw paints the
 * track, then the plane while replaying, and wipes the track once the queue is empty.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdelix.baselibrary.R;
import com.valdelix.baselibrary.utils.ViewHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 显示位移滑块
 */
public class PlaneTrackView extends View {

    /**
     * maxX and maxY are the top of the range of setXV/getXV and setYV/getYV. Half of each, by
     * integer division, is the centre.
     */
    private int maxX = 0xff;
    private int maxY = 0xff;
    /**
     * Half of planeSize, set in onSizeChanged; clampOffset keeps offset within a circle of this
     * radius.
     */
    private int radius;

    /**
     * Side of the square plane sprite in pixels, 40 dp converted for the screen's density.
     */
    private int planeSize;

    private Context context;
    private Bitmap planeBitmap;

    private Paint paint;

    private boolean offsetEnabled = false;

    /**
     * Pixel centre of the view, set in onSizeChanged, in the same coordinates as touch x and y.
     */
    private int[] center = new int[2];
    /**
     * Centre-relative values reported by getXV and getYV, with y positive upwards; set by
     * setXV/setYV, by the replay from each pair of points, and zeroed by the reset message.
     */
    private int[] offset = new int[]{0, 0};

    /**
     * Pixel distance of the plane's centre from the view centre, with y positive upwards; onDraw
     * subtracts the y part because screen y grows downwards.
     */
    private int[] planeOffset = new int[]{0, 0};

    /**
     * The two points of the current replay pair; their difference gives the direction stored in
     * offset.
     */
    private TrackPoint firstPoint = new TrackPoint();

    private TrackPoint secondPoint = new TrackPoint();

    private int viewWidth;
    private int viewHeight;

    /**
     * Alternates 0, 1 while replaying to tell whether the next point opens or closes a pair; reset
     * to 0 when the queue empties so the next replay starts a fresh pair.
     */
    private int pointIndex = 0;

    /**
     * Stroke length in pixels not yet cut into points; as an int, each += of a float distance
     * drops the fraction.
     */
    private int pendingDistance = 0;

    /**
     * Selects the delay before the reset to centre at the end of a replay: 1 gives none, and 2 to
     * 5 add 500 ms per step up to 2000 ms; any other value sends no reset.
     */
    private int level = 1;

    final int stateIdle = 0;

    final int stateDrawing = 1;

    final int statePlaying = 2;

    /**
     * stateDrawing is set on touch down, statePlaying by each replayed point and stateIdle when
     * the queue empties; onDraw shows the plane only while playing.
     */
    private int state = stateIdle;

    /**
     * Last touch position of the stroke, where the next line segment and the next run of points
     * begin.
     */
    private float lastX;

    private float lastY;

    /**
     * Off-screen canvas, bitmap and paint for the drawn track, created together on the first touch
     * down and kept for later strokes; onDraw checks for null because none exist before that.
     */
    private Canvas trackCanvas = null;

    private Bitmap trackBitmap = null;

    private Paint trackPaint = null;

    /**
     * 轨迹点队列，最多 5000 个点
     */
    final BlockingQueue<TrackPoint> pointQueue = new LinkedBlockingQueue<TrackPoint>(5000);

    public PlaneTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.planeSize = ViewHelper.dpToPx(context, 40.0F);

        if (this.planeBitmap == null) {
            this.planeBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.plane_track);
        }
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Scales to exactly width by height with separate x and y factors, so the aspect ratio is not
     * kept; the true flag asks for filtered scaling.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float scaleX = (float) width / originalWidth;
        float scaleY = (float) height / originalHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);

    }

    /**
     * Adds back the centre maxX / 2, so an offset of 0 reads as 127 with the default maxX of 255.
     */
    public float getXV() {
        return (float) offset[0] + (this.maxX / 2);
    }

    public void setXV(int x) {
        // The offset is counted from the centre in the units getXV reports, as the replay's
        // offsets are: with maxX 255, x=0 gives -127 and x=255 gives 128.
        this.offset[0] = x - (this.maxX / 2);
    }

    public float getYV() {
        return (float) offset[1] + (this.maxY / 2);
    }

    public void setYV(int y) {
        this.offset[1] = y - (this.maxY / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewHeight = h;
        this.viewWidth = w;

        radius = planeSize / 2;

        // Brings the sprite to planeSize square, so that onDraw's half-size subtraction centres it
        // on the point.
        if (planeBitmap != null) {
            planeBitmap = scaleBitmap(planeBitmap, planeSize, planeSize);
        }

        center[0] = this.viewWidth / 2;
        center[1] = this.viewHeight / 2;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Top-left corner of the sprite: centre minus half the sprite plus planeOffset, with y
        // subtracted because planeOffset[1] counts upwards; e.g. centre (200,300), planeSize 100
        // and planeOffset (30,40) give (180,210).
        int x = center[0] - planeSize / 2 + planeOffset[0];
        int y = center[1] - planeSize / 2 - planeOffset[1];

        // The track bitmap is ALPHA_8, so it is painted in trackPaint's blue.
        if (trackBitmap != null && trackPaint != null) {
            canvas.drawBitmap(trackBitmap, 0, 0, trackPaint);
        }

        if (this.state == statePlaying) {
            canvas.drawBitmap(planeBitmap, x, y, null);
        }

        // The track is cleared after being drawn, so it shows in this frame and is gone from the
        // next; any draw while the queue is empty wipes it.
        if (pointQueue.isEmpty() && trackCanvas != null) {
            trackCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        super.onDraw(canvas);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int offsetX = (int) event.getX();
        int offsetY = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch drops points left from an earlier stroke, whether they were replayed or
            // not.
            if (!pointQueue.isEmpty()) {
                pointQueue.clear();
            }

            this.state = stateDrawing;

            this.lastX = event.getX();
            this.lastY = event.getY();

            if (trackBitmap == null) {
                // Created at the view's size on the first touch, so onSizeChanged must already
                // have run; later size changes don't resize it.
                trackBitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ALPHA_8);
                trackCanvas = new Canvas(trackBitmap);
                trackPaint = new Paint();
                trackPaint.setColor(Color.BLUE);
                trackPaint.setStrokeWidth(10);
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the finger starts the replay, which moves one point every 40 ms. A replay
            // still running is taken over, so only one ticker drains the queue.
            handler.removeCallbacks(frameTicker);
            handler.post(frameTicker);
            offsetEnabled = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float newX = event.getX();
            float newY = event.getY();

            if (this.trackCanvas != null) {
                trackCanvas.drawLine(lastX, lastY, newX, newY, trackPaint);
            }

            // Length of this move segment; pendingDistance is below 10 on entry, so a zero-length
            // move never reaches the division below.
            float distance = (float) Math.sqrt(Math.pow(newX - lastX, 2) + Math.pow(newY - lastY, 2));

            pendingDistance += distance;

            if (pendingDistance >= 10) {

                // Example: pendingDistance 25 gives partCount 2, with points 0 and 10 px from
                // lastX along the segment, and the remaining 5 px are dropped by the reset below.
                int partCount = pendingDistance / 10;

                // Unit direction of this segment in screen coordinates, with y growing downwards.
                float sin = (newY - lastY) / distance;
                float cos = (newX - lastX) / distance;

                for (int i = 0; i < partCount; i++) {
                    TrackPoint tp = new TrackPoint();

                    // The cast binds to lastX only, so the start is truncated to whole pixels
                    // while the step along the direction keeps its fraction.
                    tp.x = (int) lastX + (cos * 10.0F * i);
                    tp.y = (int) lastY + (sin * 10.0F * i);

                    try {
                        // Put is only tried while there is room, so it never blocks; points past
                        // 5000 are dropped.
                        if (pointQueue.remainingCapacity() != 0) {
                            pointQueue.put(tp);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Any remainder below 10 px is discarded rather than carried to the next move.
                pendingDistance = 0;
            }

            lastX = newX;
            lastY = newY;

            if (offsetEnabled) {
                this.offset[0] = offsetX - this.center[0];
                this.offset[1] = this.center[1] - offsetY;
            }
        }
        // Returning true keeps the move and up events coming to this view after the down.
        this.invalidate();
        return true;
    }

    public void clampOffset() {
        // Compares squared lengths so the root is only taken when offset lies outside the radius;
        // e.g. radius 50 and offset (60, 80) give d 100 and a clamped offset of (30, 40).
        if (Math.pow(this.offset[0], 2) + Math.pow(this.offset[1], 2) > Math.pow(this.radius, 2)) {
            float d = (float) Math.sqrt(Math.pow(this.offset[0], 2) + Math.pow(this.offset[1], 2));
            this.offset[0] = (int) (this.offset[0] / d * this.radius);
            this.offset[1] = (int) (this.offset[1] / d * this.radius);
        }
        this.invalidate();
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

    public void setMaxX(int maxX) {
        this.maxX = maxX;
    }

    private class TrackPoint {
        float x;
        float y;
    }

    /**
     * Message 1 carries a TrackPoint to place the plane on, and 3 returns the plane and offset to
     * centre; frameTicker is posted to this same handler, so ticks and messages run one after
     * another on one thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    TrackPoint point = (TrackPoint) msg.obj;

                    // Converts the screen point to an offset from centre with y flipped, as onDraw
                    // expects.
                    planeOffset[0] = (int) (point.x - center[0]);
                    planeOffset[1] = (int) (center[1] - point.y);

                    state = statePlaying;

                    invalidate();
                    break;
                case 3:
                    planeOffset[0] = 0;
                    planeOffset[1] = 0;
                    offset[0] = 0;
                    offset[1] = 0;
                    invalidate();
                    break;
                default:
                    break;
            }
        }
    };

    Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            // An empty queue ends the replay: the ticker returns without reposting itself, and the
            // reset is sent after the level's delay.
            if (pointQueue.isEmpty()) {
                state = stateIdle;
                pointIndex = 0;

                Message msg = new Message();
                msg.what = 3;

                // 根据等级延迟复位
                switch (level) {
                    case 1:
                        handler.sendMessage(msg);
                        break;
                    case 2:
                        handler.sendMessageDelayed(msg, 500);
                        break;
                    case 3:
                        handler.sendMessageDelayed(msg, 1000);
                        break;
                    case 4:
                        handler.sendMessageDelayed(msg, 1500);
                        break;
                    case 5:
                        handler.sendMessageDelayed(msg, 2000);
                        break;
                }

                return;
            }

            TrackPoint tp = pointQueue.poll();
            // Points are taken in pairs: the first is stored and the second sets offset from their
            // direction, so offset changes every other tick, i.e. every 80 ms.
            if (pointIndex == 0) {
                firstPoint = tp;
            } else if (pointIndex == 1) {

                secondPoint = tp;

                float distance = (float) Math.sqrt(Math.pow(secondPoint.x - firstPoint.x, 2) + Math.pow(secondPoint.y - firstPoint.y, 2));
                // y is flipped so that up is positive. From (100,200) to (110,200), cos is 1 and
                // sin is 0, which gives offset (44, 0). If the two points coincide, the NaN is cast
                // to 0.
                float sin = (firstPoint.y - secondPoint.y) / distance;
                float cos = (secondPoint.x - firstPoint.x) / distance;

                // offset is the direction scaled to length 44, so with maxX 255 getXV stays within
                // 127 ± 44.
                offset[0] = (int) (cos * 44.0F);
                offset[1] = (int) (sin * 44.0F);

            }
            pointIndex++;
            if (pointIndex > 1) {
                pointIndex = 0;
            }

            // Every point, first or second of a pair, also moves the plane through message 1.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = tp;

            handler.sendMessage(msg);
            // Reposts itself so that one point is replayed every 40 ms until the queue is empty.
            handler.postDelayed(frameTicker, 40);
        }
    };

}
