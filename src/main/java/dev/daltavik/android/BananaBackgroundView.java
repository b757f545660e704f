package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Choreographer;
import android.view.View;

/** App background: a tilted grid of bananas that scrolls with elapsed frame time.
 *  {@link Choreographer} frames drive it and it redraws at most once per 15ms. It only runs
 *  while {@link #setRunning} asks for it, the view is attached and animators are enabled. */
public final class BananaBackgroundView extends View implements Choreographer.FrameCallback {
    private static final float GRID_DEG = -14f; // grid tilt
    private static final float SPEED_X_DP = 9f; // dp/s, along each tilted row
    private static final float SPEED_Y_DP = 6f; // dp/s, across rows
    private static final float STEP_DP = 124f; // motif spacing along a row
    private static final float ROW_DP = 96f; // motif spacing between rows (diamond stagger)
    private static final float TILE_DP = 76f; // banana size
    private static final long MIN_FRAME_NS = 15_000_000L; // minimum interval between redraws
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private Bitmap banana;
    private double phase; // seconds of animation; the view draws at this offset
    private boolean running; // view-level gate, independent of the OS animator scale
    private boolean attached;
    private boolean posted;
    private long lastNs;

    public BananaBackgroundView(Context context) {
        super(context);
        // Fainter bananas in night mode.
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        paint.setAlpha(night ? 40 : 72);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Start or stop scrolling. Stopped, it simply stops invalidating. */
    public void setRunning(boolean running) {
        this.running = running;
        sync();
    }

    private boolean shouldFrame() {
        return running && attached && ValueAnimator.areAnimatorsEnabled();
    }

    private void sync() {
        boolean should = shouldFrame();
        if (should && !posted) {
            // Re-anchor so the time spent stopped does not advance the phase.
            lastNs = 0;
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!should && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long nowNs) {
        // A fired callback is spent, so posted is cleared before deciding whether to chain
        // another.
        posted = false;
        if (!shouldFrame()) {
            return; // stays unposted; the next setRunning/attach restarts the chain
        }
        // A lastNs of 0 means freshly anchored: the first frame only records the time and advances
        // nothing.
        if (lastNs != 0) {
            long elapsed = nowNs - lastNs;
            // Frames under 15ms leave lastNs alone, so skipped time adds up into the next redraw;
            // the callback still reposts every frame.
            if (elapsed >= MIN_FRAME_NS) {
                // Cap the step at 100ms so a slow frame cannot jump the grid far.
                phase += Math.min(elapsed, 100_000_000L) / 1e9;
                lastNs = nowNs;
                invalidate();
            }
        } else {
            lastNs = nowNs;
        }
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // Unposting before super.onDetachedFromWindow leaves no frame callback pending for a
        // detached view.
        sync();
        super.onDetachedFromWindow();
    }

    private Bitmap banana() {
        if (banana == null) {
            // Rasterised once at 76dp, at least 1px, and reused for every tile.
            int px = Math.max(1, Math.round(TILE_DP * density));
            Drawable source = getContext().getDrawable(R.drawable.ic_banana);
            banana = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            source.setBounds(0, 0, px, px);
            source.draw(new Canvas(banana));
        }
        return banana;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing to fill before layout gives a size.
        if (width == 0 || height == 0) {
            return;
        }
        Bitmap motif = banana();
        float step = STEP_DP * density;
        float row = ROW_DP * density;
        float half = motif.getWidth() / 2f;
        // The vertical offset wraps every two rows because odd rows sit half a step over and tilt
        // differently; wrapping at one row would swap them.
        float offX = (float) ((phase * SPEED_X_DP * density) % step);
        float offY = (float) ((phase * SPEED_Y_DP * density) % (row * 2));

        // Fill from the center: cover the viewport's diagonal plus one step, so the tilt never
        // exposes a corner.
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = (float) Math.hypot(width, height) / 2f + step;
        // Example: 1080x1920 at density 3 gives step 372, row 288, radius about 1473, so cols 5
        // and rows 8: 17 rows of 11 bananas.
        int cols = (int) Math.ceil(radius / step) + 1;
        int rows = ((int) Math.ceil(radius / row / 2) + 1) * 2;

        canvas.save();
        canvas.rotate(GRID_DEG, cx, cy);
        for (int j = -rows; j <= rows; j++) {
            boolean odd = (j & 1) != 0;
            // Offsets are never negative, so shifting back one row and one step keeps the near
            // edge covered.
            float y = cy + j * row + offY - row;
            for (int i = -cols; i <= cols; i++) {
                float x = cx + i * step + (odd ? step / 2 : 0) + offX - step;
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(odd ? 28f : -8f); // odd and even rows tilt their bananas differently
                canvas.drawBitmap(motif, -half, -half, paint);
                canvas.restore();
            }
        }
        canvas.restore();
    }
}
