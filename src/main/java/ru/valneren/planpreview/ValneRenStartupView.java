/*
 * Draws a startup splash: a rounded plate tile where a sprout grows, a light band sweeps across,
 * and the label fades in letter by letter, all driven by one elapsed-milliseconds value. grow()
 * runs a linear animator from 0 to 1300 ms that updates elapsed and redraws; if nothing calls it,
 * the first onDraw schedules it 240 ms later. After the animation the last frame is held 200 ms
 * before settle(). finish() stores a removal callback that fires only after an 180 ms fade, once
 * the view has settled. With system animations off, the final frame shows immediately and finish()
 * runs the callback directly.
 */
package ru.valneren.planpreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class ValneRenStartupView extends View {
    private static final String LABEL = "ValneRen";
    private static final long GROW_MS = 910;
    private static final long SWEEP_MS = 390;
    private static final long FINAL_HOLD_MS = 200;
    /**
     * Letter i fades in from 350 + 38·i ms over 230 ms, so the eighth letter ends at 350 + 266 +
     * 230 = 846 ms.
     */
    private static final long LABEL_START_MS = 350;
    private static final long LABEL_LETTER_MS = 230;
    private static final long LABEL_STAGGER_MS = 38;
    private static final int BACKGROUND = Color.rgb(15, 21, 18);
    private static final int INK = Color.rgb(241, 245, 239);
    private static final int ACCENT = Color.rgb(165, 214, 140);
    private static final Typeface LABEL_FACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path leftLeaf = new Path();
    private final Path rightLeaf = new Path();
    private final Path plateShape = new Path();
    private final Shader plate;
    private final Shader sheen;
    private Shader backdrop;
    /**
     * Each entry is a letter's x position relative to the label's centre, so single letters land
     * where they would sit in the whole word.
     */
    private final float[] labelOffsets = new float[LABEL.length()];
    private final Runnable startFallback = this::grow;
    private final Runnable releaseFinalFrame = this::settle;
    private final float density;
    private final float labelSize;
    private final boolean motionEnabled;
    private float elapsed;
    private ValueAnimator animator;
    private Runnable removeWhenReady;
    private boolean started;
    private boolean fallbackScheduled;
    private boolean settled;

    ValneRenStartupView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25f,
                getResources().getDisplayMetrics());
        paint.setTypeface(LABEL_FACE);
        paint.setTextSize(labelSize);
        // Half the full width to the left centres the word on x = 0, where onDraw has already
        // translated the canvas.
        float labelStart = -paint.measureText(LABEL) / 2f;
        for (int i = 0; i < LABEL.length(); i++) {
            labelOffsets[i] = labelStart + paint.getRunAdvance(
                    LABEL, 0, LABEL.length(), 0, LABEL.length(), false, i);
        }
        // Respect the system animator duration scale; when animations are off,
        // the final frame is shown right away.
        motionEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ValueAnimator.areAnimatorsEnabled()
                : Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        // Starting at 1300 ms puts every phase at its end, so the first frame is already the
        // finished picture.
        elapsed = motionEnabled ? 0f : GROW_MS + SWEEP_MS;

        // Shaders and the plate path use coordinates centred on the origin, a 96 dp square with 30
        // dp corners, because onDraw translates to the drawing centre first.
        plate = new LinearGradient(0f, -dp(48f), 0f, dp(48f), new int[] {
                Color.rgb(35, 100, 72), Color.rgb(21, 64, 49)
        }, null, Shader.TileMode.CLAMP);
        sheen = new LinearGradient(-dp(26f), dp(17f), dp(26f), -dp(17f), new int[] {
                Color.argb(0, 218, 248, 195),
                Color.argb(44, 218, 248, 195),
                Color.argb(122, 218, 248, 195),
                Color.argb(44, 218, 248, 195),
                Color.argb(0, 218, 248, 195)
        }, new float[] {0f, 0.25f, 0.5f, 0.75f, 1f}, Shader.TileMode.CLAMP);
        plateShape.addRoundRect(-dp(48f), -dp(48f), dp(48f), dp(48f),
                dp(30f), dp(30f), Path.Direction.CW);
        // The leaves are in a 24-unit icon space; onDraw scales by 3.35 dp and shifts by 12 units
        // so the icon centre (12, 12) lands on the origin.
        leftLeaf.moveTo(12, 16);
        leftLeaf.cubicTo(5, 16, 3, 12, 3, 7);
        leftLeaf.cubicTo(9, 7, 12, 10, 12, 16);
        leftLeaf.close();
        rightLeaf.moveTo(12, 12);
        rightLeaf.cubicTo(12, 6, 15, 3, 21, 3);
        rightLeaf.cubicTo(21, 9, 18, 12, 12, 12);
        rightLeaf.close();

        setContentDescription("Загрузка ValneRen");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setClickable(true);
    }

    void grow() {
        // The started flag makes an explicit call and the fallback call start only one animation.
        if (!motionEnabled || started || !isAttachedToWindow()) return;
        started = true;
        removeCallbacks(startFallback);
        animator = ValueAnimator.ofFloat(0f, GROW_MS + SWEEP_MS);
        animator.setDuration(GROW_MS + SWEEP_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            elapsed = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                animator = null;
                // The finished frame stays visible for FINAL_HOLD_MS before the view counts as
                // settled and may fade.
                postDelayed(releaseFinalFrame, FINAL_HOLD_MS);
            }
        });
        animator.start();
    }

    void finish(Runnable removeWhenReady) {
        if (!motionEnabled) {
            removeWhenReady.run();
            return;
        }
        this.removeWhenReady = removeWhenReady;
        // If the animation is still running, settle() starts the fade later using the stored
        // callback.
        if (settled) fadeOut();
    }

    private void settle() {
        settled = true;
        if (removeWhenReady != null) fadeOut();
    }

    private void fadeOut() {
        Runnable callback = removeWhenReady;
        // Clearing the field before fading keeps settle() from starting a second fade with the
        // same callback.
        removeWhenReady = null;
        animate().alpha(0f).setDuration(180).withEndAction(callback).start();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Until a real size arrives, backdrop stays null and the background rectangle is painted
        // in plain BACKGROUND.
        if (width == 0 || height == 0) return;
        backdrop = new RadialGradient(width * 0.5f, height * 0.42f,
                Math.max(width, height) * 0.63f,
                new int[] {Color.rgb(29, 45, 37), BACKGROUND}, null,
                Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // fallbackScheduled limits this to one post, so grow() runs even if no caller starts it.
        if (motionEnabled && !started && !fallbackScheduled) {
            fallbackScheduled = true;
            postDelayed(startFallback, 240);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND);
        paint.setShader(backdrop);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        canvas.save();
        canvas.translate(getWidth() * 0.5f, getHeight() * 0.45f);
        // sweepT stays 0 until 910 ms and reaches 1 at 1300 ms; the pulse peaks at a 1.06 scale
        // when sweepT is 0.5, at 1105 ms.
        float sweepT = clamp((elapsed - GROW_MS) / SWEEP_MS, 0f, 1f);
        float pulse = 1f + (float) Math.sin(sweepT * Math.PI) * 0.06f;
        canvas.save();
        canvas.scale(pulse, pulse);
        paint.setShader(plate);
        canvas.drawPath(plateShape, paint);
        paint.setShader(null);
        canvas.save();
        canvas.translate(-12f * dp(3.35f), -12f * dp(3.35f));
        canvas.scale(dp(3.35f), dp(3.35f));
        paint.setColor(INK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // From 24 to 200 ms, a dot at the stem base grows from radius 1.05 to 2.5 units while its
        // alpha falls from 150 to 0.
        float plateProgress = growthPhase(24, 200);
        if (plateProgress < 1f) {
            paint.setColor(ACCENT);
            paint.setAlpha((int) ((1f - plateProgress) * 150f));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(12f, 21f, 1.05f + plateProgress * 1.45f, paint);
            paint.setColor(INK);
            paint.setStyle(Paint.Style.STROKE);
        }
        // The stem rises from y = 21 up to y = 12 between 47 and 496 ms.
        canvas.drawLine(12, 21, 12, 21 - 9f * growthPhase(47, 496), paint);
        drawLeaf(canvas, leftLeaf, 16f, 40f, growthPhase(378, 744));
        drawLeaf(canvas, rightLeaf, 12f, -38f, growthPhase(566, 910));
        canvas.restore();
        drawSheen(canvas, sweepT);
        canvas.restore();
        drawLabel(canvas);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(INK);
        paint.setTypeface(LABEL_FACE);
        paint.setTextSize(labelSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = dp(89f);
        float fullDuration = LABEL_START_MS + LABEL_LETTER_MS
                + (LABEL.length() - 1) * LABEL_STAGGER_MS;
        // Once every letter has finished, a single draw call avoids per-letter work; the loop
        // below stops at the first unstarted letter because later ones start later.
        if (elapsed >= fullDuration) {
            canvas.drawText(LABEL, labelOffsets[0], baseline, paint);
            return;
        }
        for (int i = 0; i < LABEL.length(); i++) {
            long start = LABEL_START_MS + i * LABEL_STAGGER_MS;
            float phase = growthPhase(start, start + LABEL_LETTER_MS);
            if (phase <= 0f) break;
            paint.setAlpha(Math.round(255f * phase));
            // Passing the whole word as context keeps the letter's shaping; it rises 7 dp into
            // place as it fades in.
            canvas.drawTextRun(LABEL, i, i + 1, 0, LABEL.length(),
                    labelOffsets[i], baseline + dp(7f) * (1f - phase), false, paint);
        }
    }

    private void drawLeaf(Canvas canvas, Path leaf, float y, float angle, float progress) {
        if (progress <= 0f) return;
        canvas.save();
        canvas.translate(12f, y);
        // The leaf pivots about (12, y) and unwinds from its start angle to 0 while scaling up
        // from nothing.
        canvas.rotate(angle * (1f - progress));
        canvas.scale(progress, progress);
        canvas.translate(-12f, -y);
        // The stroke is divided by the scale to keep its visible width, with a floor of 0.45 that
        // caps it at 4 units early in growth.
        paint.setStrokeWidth(1.8f / Math.max(0.45f, progress));
        canvas.drawPath(leaf, paint);
        canvas.restore();
    }

    private void drawSheen(Canvas canvas, float t) {
        if (t <= 0f || t >= 1f) return;
        // offset runs from -1 to 1, moving the band from lower left to upper right; the clip keeps
        // it inside the plate.
        float offset = t * 2f - 1f;
        canvas.save();
        canvas.clipPath(plateShape);
        canvas.translate(dp(78f * offset), dp(-51f * offset));
        paint.setColor(INK);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(sheen);
        canvas.drawRect(-dp(140f), -dp(110f), dp(140f), dp(110f), paint);
        paint.setShader(null);
        canvas.restore();
    }

    private float growthPhase(float start, float end) {
        float t = clamp((elapsed - start) / (end - start), 0f, 1f);
        // Smoothstep easing: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        return t * t * (3f - 2f * t);
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float dp(float value) {
        return value * density;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending callbacks are removed so they can't run after detach; dropping the listeners
        // before cancel stops onAnimationEnd from posting settle().
        removeCallbacks(releaseFinalFrame);
        removeCallbacks(startFallback);
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
