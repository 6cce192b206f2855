/*
 * Shows the Blu image and, while it is on screen, plays a 5-second pose loop followed by a
 * 2-second pause. It waves the arm and hand, tilts and dips the head, and winks. A linear
 * ValueAnimator from 0 to ACTIVE_MS stores the elapsed time in playhead and invalidates each
 * frame. onDraw then redraws the drawable piece by piece, each piece clipped by a polygon in a
 * 330×335 design space and rotated by keyframe angles. Attach, visibility and scroll callbacks
 * decide whether the loop may run. The pending flag ties the repeats together: the end listener
 * reposts greet only while pending stays set.
 */
package ro.draroza.mobil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/** Imaginea Blu care, cât timp e vizibilă, face cu mâna, înclină capul și clipește, cu pauze între repetări. */
final class BluWave extends ImageView {
    static final int ACTIVE_MS = 5_000,
            PAUSE_MS = 2_000;
    /**
     * Each times/angles pair is a keyframe track in milliseconds and degrees, read by angle().
     * Both arrays of a pair must have the same length, with ascending times.
     */
    private static final float[] armTimes = {0, 455, 970, 1_480, 1_960, 2_360,
        2_760, 3_240, 3_740, 4_230, 4_780, 4_970},
            armAngles = {0, -12.4f, .45f, -9.6f, -1.7f, -5.7f, -.8f,
                    -12.1f, .45f, -10.2f, .2f, 0};
    private static final float[] handTimes = {0, 525, 1_040, 1_550, 2_020,
        2_420, 2_820, 3_310, 3_810, 4_300, 4_850, 5_000},
            handAngles = {0, -33.5f, .9f, -28.4f, -2.5f, -12, -1, -33,
                    .9f, -29, .35f, 0};
    private static final float[] tiltTimes = {0, 580, 1_110, 1_590, 1_990,
        2_340, 2_480, 2_840, 3_360, 3_870, 4_360, 5_000},
            tiltAngles = {0, -4.25f, -.5f, -3.35f, -.4f, 3.8f, 3.8f, .15f,
                    -4.1f, -.65f, -3.6f, 0};
    private static final float[] dipTimes = {0, 580, 1_110, 1_590, 1_990,
        2_340, 2_480, 2_840, 3_360, 3_870, 4_360, 5_000},
            dipAngles = {0, 4.6f, .7f, 3.65f, 1.3f, 5.2f, 5.2f, 1.2f, 4.5f,
                    .85f, 3.95f, 0};
    /**
     * The wink track is a closedness value from 0 to 1. The eye closes between 2100 and 2260 ms,
     * stays shut until 2530 ms, and is open again by 2750 ms.
     */
    private static final float[] winkTimes = {0, 2_100, 2_260, 2_530, 2_750,
        5_000},
            winkAngles = {0, 0, 1, 1, 0, 0};

    /**
     * Polygons in design coordinates split the image into body, head, arm and palm. Each piece is
     * drawn separately so it can move on its own.
     */
    private final Path body = path(330, 335, 0, 335, 0, 210, 82, 210, 85, 198, 89, 190,
            94, 180, 97, 175, 106, 173.7f, 116, 175, 125, 175.8f, 140, 178.5f,
            150, 181, 170, 183, 190, 180, 207, 179.6f, 213, 182, 227, 184, 330, 184),
            head = path(0, 0, 330, 0, 330, 165, 230, 177, 215, 181.6f, 207, 182.4f, 201, 183.2f, 190, 184.6f,
                    181, 186.4f, 170, 187.4f, 158, 186.7f, 148, 184.3f, 139, 181.6f, 125, 178.5f,
                    118, 177.3f, 112, 175, 104, 171, 99, 167.5f, 96, 164, 93, 161, 88.5f, 154,
                    85.3f, 150, 82.9f, 147, 81.55f, 144.5f, 79.5f, 138, 71, 130, 0, 125),
            arm = path(59, 198, 67.5f, 186, 73, 180, 78, 174, 85, 168.2f, 87.6f,169.9f, 92, 173.1f, 96.8f, 177.3f,
                    101, 180, 103, 183, 103, 192, 101, 201, 98, 206, 94, 210, 84, 209, 74, 205),
            palm = path(18, 125, 70, 125, 78, 141.5f, 80, 145, 82.5f, 145.7f, 84.6f, 146.8f, 86.4f, 148.6f,
                    87.6f, 151, 88, 154.6f, 90, 160, 88, 169.5f, 86.5f, 174, 83, 179, 77.5f, 184,
                    72, 186.5f, 69, 186.5f, 62, 191, 27, 186),
            eye = path(189, 128, 190, 113, 194, 103, 201, 96, 208, 93, 217, 93, 226, 96, 234, 104, 239, 115,
                    239, 130, 234, 139, 226, 141.5f, 203, 142.5f, 196, 141, 192, 136),
            lower = new Path(), upper = new Path(), lash = new Path(), shine = new Path();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visible = new Rect();
    private final ValueAnimator wave = ValueAnimator.ofFloat(0, ACTIVE_MS);
    private float playhead;
    private boolean attached, showing, pending;
    /**
     * Runs on the next loop or after the pause. If the view stopped being eligible in the
     * meantime, it clears pending so that a later startLater can schedule again.
     */
    private final Runnable greet = () -> {
        if (ready() && getLocalVisibleRect(visible)) {
            wave.start();
        } else {
            pending = false;
        }
    };
    /**
     * Scrolling off screen halts the loop. Scrolling back into view schedules a new one unless one
     * is already pending.
     */
    private final ViewTreeObserver.OnScrollChangedListener scroll = () -> {
        if (!getLocalVisibleRect(visible)) {
            stop();
        } else if (!pending) {
            startLater();
        }
    };

    BluWave(final Context context) {
        super(context);
        setImageResource(R.drawable.blu);
        setScaleType(ScaleType.FIT_CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        buildLids();
        wave.setDuration(ACTIVE_MS);
        wave.setInterpolator(new LinearInterpolator());
        wave.addUpdateListener(motion -> {
            playhead = (Float) motion.getAnimatedValue();
            // With system animations turned off, or with the view scrolled out of sight, the loop
            // stops mid-run instead of drawing unseen frames.
            if (ValueAnimator.areAnimatorsEnabled()
                    && getLocalVisibleRect(visible)) {
                invalidate();
            } else {
                stop();
            }
        });
        wave.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator end) {
                // End also fires after cancel. stop() clears pending before cancelling, so a
                // stopped loop is not reposted here.
                playhead = 0;
                invalidate();
                if (pending && ready()) {
                    postDelayed(greet, PAUSE_MS);
                }
            }
        });
    }

    /**
     * Takes x,y pairs: the first pair starts the outline and the rest are joined by straight lines
     * into a closed polygon.
     */
    private static Path path(final float... points) {
        final Path result = new Path();
        result.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            result.lineTo(points[i], points[i + 1]);
        }
        result.close();
        return result;
    }

    private void buildLids() {
        lower.moveTo(182, 133);
        lower.quadTo(214, 95, 246, 133);
        lower.lineTo(246, 177);
        lower.lineTo(182, 177);
        lower.close();
        upper.moveTo(182, 64);
        upper.lineTo(246, 64);
        upper.lineTo(246, 135);
        upper.quadTo(214, 97, 182, 135);
        upper.close();
        lash.moveTo(194, 124);
        lash.quadTo(213, 103, 234, 125);
        shine.moveTo(199, 127);
        shine.quadTo(214, 112, 229, 128);
        ink.setStrokeCap(Paint.Cap.ROUND);
    }

    private void drawLid(final Canvas canvas, final Path lid, final int color,
                         final float width) {
        ink.setColor(color);
        // A width of 0 means a filled shape, and any positive width means a stroked line.
        ink.setStyle(width > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        ink.setStrokeWidth(width);
        canvas.drawPath(lid, ink);
    }

    private void wink(final Canvas canvas, final float closed) {
        if (closed <= 0) {
            return;
        }
        // The lids are clipped to the eye outline. The lower lid is pushed down by 35*(1-closed)
        // and the upper lid sits 43*(1-closed) above its shut position, so both meet only at
        // closed = 1. At 0.5, for instance, the lower lid moves down 17.5 and the upper lid moves
        // up 21.5.
        final int save = canvas.save();
        canvas.clipPath(eye);
        final float lift = 1 - closed;
        canvas.translate(0, 35 * lift);
        drawLid(canvas, lower, 0xff55cefa, 0);
        drawLid(canvas, shine, 0xff77ddfa, 3);
        canvas.translate(0, -78 * lift);
        drawLid(canvas, upper, 0xff46c7f9, 0);
        // The lash is stroked twice, wide and light and then narrow and dark, which gives it a
        // lighter outline.
        drawLid(canvas, lash, 0xff209eda, 9);
        drawLid(canvas, lash, 0xff121d46, 6.8f);
        canvas.restoreToCount(save);
    }

    static float angle(final float ms, final float[] times, final float[] values) {
        // Outside the track the angle is 0, so the pose starts and ends at rest. Between keyframes
        // a cosine ease is used: for tilt at 290 ms, halfway from 0 to -4.25, the result is
        // -2.125.
        if (ms <= times[0] || ms >= times[times.length - 1]) {
            return 0;
        }
        for (int i = 1; i < times.length; i++) {
            if (ms <= times[i]) {
                final float span = times[i] - times[i - 1];
                final float raw = (ms - times[i - 1]) / span;
                return values[i - 1] + (values[i] - values[i - 1])
                        * (.5f - (float) Math.cos(raw * Math.PI) * .5f);
            }
        }
        return 0;
    }

    private boolean ready() {
        return attached && showing && getWindowVisibility() == VISIBLE
                && isShown() && ValueAnimator.areAnimatorsEnabled();
    }

    private void startLater() {
        // The pending guard keeps repeated visibility and scroll callbacks from queuing several
        // greet runs.
        if (!pending && ready()) {
            pending = true;
            post(greet);
        }
    }

    /**
     * Clears the queued run and pending before cancelling, and resets playhead so the next draw
     * shows the still image.
     */
    private void stop() {
        removeCallbacks(greet);
        pending = false;
        if (wave.isStarted()) {
            wave.cancel();
        }
        playhead = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        showing = isShown();
        getViewTreeObserver().addOnScrollChangedListener(scroll);
        startLater();
    }

    @Override
    public void onVisibilityAggregated(final boolean visibleNow) {
        super.onVisibilityAggregated(visibleNow);
        showing = visibleNow;
        if (visibleNow) {
            startLater();
        } else {
            stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // attached is cleared first so that ready() fails while the view is being torn down.
        attached = false;
        getViewTreeObserver().removeOnScrollChangedListener(scroll);
        stop();
        super.onDetachedFromWindow();
    }

    private void layer(final Canvas canvas, final Drawable source, final Path clip) {
        final int save = canvas.save();
        canvas.clipPath(clip);
        source.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Outside an active run the ImageView draws the image unchanged.
        if (playhead <= 0 || playhead >= ACTIVE_MS) {
            super.onDraw(canvas);
            return;
        }
        drawPose(canvas, playhead);
    }

    void drawPose(final Canvas canvas, final float ms) {
        final Drawable source = getDrawable();
        final int save = canvas.save();
        // Fits and centres the 330×335 design box in the view, so the pieces can be positioned
        // with the design coordinates.
        final float scale = Math.min(getWidth() / 330f, getHeight() / 335f);
        canvas.translate((getWidth() - 330 * scale) / 2, (getHeight() - 335 * scale) / 2);
        canvas.scale(scale, scale);
        layer(canvas, source, body);
        // Head transforms are saved separately: the dip and the tilt about the neck point
        // (167,177) apply to the head and the wink, but not to the arm.
        final int headSave = canvas.save();
        final float turn = angle(ms, tiltTimes, tiltAngles);
        canvas.translate(0, angle(ms, dipTimes, dipAngles));
        canvas.rotate(turn, 167, 177);
        layer(canvas, source, head);
        wink(canvas, angle(ms, winkTimes, winkAngles));
        canvas.restoreToCount(headSave);
        // The arm rotates about the shoulder (95,193). The palm adds its own rotation about the
        // wrist on top of that, so the hand follows the arm.
        canvas.rotate(angle(ms, armTimes, armAngles), 95, 193);
        layer(canvas, source, arm);
        canvas.rotate(angle(ms, handTimes, handAngles), 77.5f, 178);
        layer(canvas, source, palm);
        canvas.restoreToCount(save);
    }
}
