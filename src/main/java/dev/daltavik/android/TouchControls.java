/*
 * Draws an overlay of buttons, sticks and a d-pad over the game picture, sends each touch to
 * Native as fractions of the view, and repaints from the pressed state that Native reports back.
 * layout() rebuilds parallel per-control tables from the view size, the picture rectangle and the
 * user's saved group and key offsets, then hands the whole table to Native.touchControlsSet; the
 * controls count as available only when all entries are taken. onTouchEvent sends each pointer to
 * one of four handlers: the show / hide button, a swipe gesture on a face or shoulder button, a
 * floating stick, or plain forwarding. Gestures and held buttons press controls under synthetic
 * pointer ids. poll() then reads back pressed bits and stick positions. While editing, touches go
 * to editTouch instead, which changes the offsets and saves them per screen-size profile.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The on-screen controls: buttons, sticks and a d-pad drawn over the game view. Touches on them are
 * forwarded to the native side, which reports back what is pressed.
 */
final class TouchControls extends View {
    /** Button bits as the native side reads them. */
    private static final long A = 1L << 0, B = 1L << 1, X = 1L << 2, Y = 1L << 3;
    /**
     * Bits 4 and 5 are the stick clicks (L3 / R3), 6 and 7 the shoulders; groupOf relies on A to Y
     * filling the low four bits (mask 0xF).
     */
    private static final long LS = 1L << 4, RS = 1L << 5, L = 1L << 6, R = 1L << 7;
    /**
     * ZL, L and MINUS (0x100, 0x40, 0x800) add up to the 0x940 mask that groupOf uses for the left
     * shoulder group.
     */
    private static final long ZL = 1L << 8, ZR = 1L << 9, PLUS = 1L << 10, MINUS = 1L << 11;
    private static final long LEFT = 1L << 12, UP = 1L << 13, RIGHT = 1L << 14, DOWN = 1L << 15;
    /** Control kinds. */
    private static final int BUTTON = 0, STICK = 1, DPAD = 2;
    /**
     * drawControls draws SHAPE_SHOULDER as a flattened rounded rectangle and SHAPE_ROUND as a
     * circle; hit testing treats both as circles of the same radius.
     */
    private static final int SHAPE_ROUND = 0, SHAPE_SHOULDER = 1;
    /** Most controls in one layout. */
    private static final int COUNT = 24;
    /** Pointer ids used for presses the view makes itself: auto-repeat, held buttons, shoulder combos
     *  and held shoulders. */
    private static final int FIRE_BASE = 900, HOLD_BASE = 920, COMBO_BASE = 940, SH_LOCK_BASE = 960;
    /** Gesture bits of the face buttons: swipe up repeats, swipe down holds. */
    private static final int GM_AUTO = 1, GM_HOLD = 2;
    /** Swipe directions of a shoulder combo. */
    private static final int DU = 0, DD = 1, DL = 2, DR = 3;
    /** Combo target that holds the shoulder itself. */
    private static final int GP_HOLD = 5;
    /** Number of stick seats: left and right. */
    private static final int SEAT = 2;
    /** Buttons that take gestures: the four face buttons, then the four shoulders. */
    private static final long[] GB = { A, B, X, Y, ZL, L, ZR, R };
    /**
     * Parallel to GB: slots 0-3 are face buttons and 4-7 shoulders, so shoulder c is GN[c + NSH].
     * The names also form preference keys ("gest" + name, "combo3" + name) and the notes.
     */
    private static final String[] GN = { "A", "B", "X", "Y", "ZL", "L", "ZR", "R" };
    /** Combo targets, in the order they cycle. */
    private static final String[] CN = { "无", "A", "B", "X", "Y", "长按" };
    /**
     * Indexed by the G_L .. G_SH_R constants (0 to 5), which groupOf returns.
     */
    private static final String[] GROUP_NAME = { "左摇杆", "方向键", "A B X Y", "右摇杆", "ZL L −", "ZR R +" };
    /** Editor toolbar: picture top / middle / bottom, reset, done. */
    private static final String[] TOOL = { "顶部", "居中", "底部", "重置", "完成" };
    /** Startup modes. */
    static final int MODE_AUTO = 0, MODE_ON = 1, MODE_OFF = 2;
    /**
     * Indexes match MODE_AUTO, MODE_ON and MODE_OFF; mode(Context) maps any stored value outside
     * this array back to MODE_AUTO.
     */
    static final String[] MODE_NAMES = {"自动", "开启", "关闭"};

    /**
     * available is set by layout only when Native accepts every control. toggleLong is set by the
     * long-press runnable so that lifting the finger afterwards does not also toggle.
     */
    private boolean available, editing, gamepad, stretch, toggleLong;
    /**
     * True while the auto-repeat's last synthetic tap was a press; stopFire uses it to finish on a
     * release.
     */
    private boolean gFireOn;
    /**
     * 0 means the gesture finger is still tracking, 1 auto-repeat, 2 a hold that locks when the
     * finger lifts.
     */
    private int gMode;
    /**
     * Where the gesture finger came down; moveGesture measures the swipe from this point.
     */
    private float gX0, gY0;
    /**
     * Number of filled entries in the control tables; layout resets it to 0 and add() appends.
     */
    private int count;
    Runnable onEditEnd, onEditStart, openSettings;
    /**
     * Receives whether the mode wants the controls, and only on a change (see tell).
     */
    Consumer<Boolean> onSwitch;
    /**
     * Picture rectangle as fractions of the view, from PictureFit.rect; editor hit tests and the
     * frame multiply them back by width and height.
     */
    private float picX, picY, picW = 1f, picH = 1f;
    /**
     * Values captured when a second finger lands in the editor: finger distance, the key's scale,
     * and the stick's size percent.
     */
    private float pinchD0, pinchS0, pinchSize0;
    /**
     * Screen-size profile such as "20x9"; null until the first layout with a real size, and both
     * the editor and setPicturePosition refuse to run before then.
     */
    private String prof;
    /**
     * Show / hide button radius and centre, recomputed in every layout.
     */
    private float tr, tx, ty;
    /**
     * shown is the user's show / hide choice; button says whether that button exists at all.
     * active() ignores shown when the button is off.
     */
    private boolean shown = true, button = true;
    /**
     * Starts at MODE_AUTO (0) until setMode is called.
     */
    private int mode;
    private boolean floatRight = true, floatSwipe = true, floatLeft, customPos, hideLeft, hideRight;
    /**
     * floatZone is the percent of the view width in which a floating stick may start; stick sizes
     * are percentages of the base radii; floatSens divides the speed that counts as full
     * deflection.
     */
    private int floatZone = 50, leftSize = 100, rightSize = 100, floatSens = 5;
    /**
     * Stick home points as percentages of the view's width and height; left default is 20 %, 72 %.
     */
    private int lpx = 20, lpy = 72, rpx = 80, rpy = 72;
    /** Floating sticks, per seat: radius, home point, control index, pointer, start, last point, last move time. */
    private final float[] floatRadius = new float[2], homeX = new float[2], homeY = new float[2];
    /**
     * floatIndex is the stick's control index or -1; floatId is the pointer driving the floating
     * stick, or -1 when idle.
     */
    private final int[] floatIndex = { -1, -1 }, floatId = { -1, -1 };
    private final float[] floatStartX = new float[2], floatStartY = new float[2];
    private final float[] floatPrevX = new float[2], floatPrevY = new float[2];
    /**
     * Time of the last swipe-mode move in System.nanoTime; 0 means no move yet.
     */
    private final long[] floatT0 = new long[2];
    /**
     * Per-seat recentre tasks, built in the constructor and posted by moveFloat.
     */
    private final Runnable[] zeroR = new Runnable[2];
    /** Gestures: settings per button, control index per button, held buttons, the current gesture. */
    private final int[] gmask = new int[8], gidx = new int[8];
    /**
     * glock is true once a swipe-down hold has locked; the control stays pressed under pointer
     * HOLD_BASE + slot until a tap lets it go.
     */
    private final boolean[] glock = new boolean[8];
    /**
     * Only one gesture runs at a time: gSlot is its GB slot and gId its pointer, both -1 when
     * idle.
     */
    private int gSlot = -1, gId = -1;
    /**
     * combo[shoulder][direction] is an index into CN: 0 none, 1-4 A, B, X, Y, 5 hold the shoulder
     * itself.
     */
    private final int[][] combo = new int[4][4];
    /**
     * comboTgt is the control pressed by the running combo (-1 when none), comboId its synthetic
     * pointer, and comboDir the active direction or -1.
     */
    private final int[] comboTgt = new int[4], comboId = new int[4], comboDir = new int[4];
    /**
     * shLock marks a shoulder held down by a combo hold; shWait marks a hold armed by a swipe that
     * starts when the finger lifts.
     */
    private final boolean[] shLock = new boolean[4], shWait = new boolean[4];
    /** The controls. */
    private final int[] kind = new int[COUNT], stick = new int[COUNT], shape = new int[COUNT];
    private final long[] buttons = new long[COUNT];
    private final float[] centerX = new float[COUNT], centerY = new float[COUNT], radii = new float[COUNT];
    private final String[] label = new String[COUNT];
    /**
     * Picture size percent after PictureFit.size; setPicture compares against this to skip
     * needless layouts.
     */
    private int pictureSize = 100;
    /**
     * 16:9 until setAspect reports the real ratio.
     */
    private float aspect = 1.7777778f;
    /**
     * Each group's bounding box after groups() has applied moves and zoom; null for a group with
     * no on-screen control.
     */
    private final RectF[] gbox = new RectF[GROUPS];
    /**
     * Pointer that owns the editor drag, -1 when none.
     */
    private int dragId = -1;
    /**
     * Toolbar button rectangles, created and placed by drawEditor; editTouch skips null entries.
     */
    private final RectF[] tool = new RectF[5];
    /**
     * pressed holds per-control bits filled by Native; prev is the last poll's copy, used to spot
     * changes and new presses.
     */
    private final long[] pressed = new long[COUNT], prev = new long[COUNT];
    /**
     * Left x, left y, right x, right y; drawing negates y, so positive y points up.
     */
    private final float[] sticks = new float[4];
    /**
     * Pointer currently on the show / hide button, or -1.
     */
    private int toggleId = -1;
    private final Runnable longPress, fire;
    /**
     * Shared paints, re-coloured before each shape; anti-aliased.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * When false, no Native call is made and touchControlsSet is skipped, so take is -1 and
     * available stays false.
     */
    private final boolean input;
    /**
     * opacity scales every alpha in alpha(); scale is the size slider's factor on all control
     * sizes.
     */
    private float opacity, scale;
    private boolean haptics;

    /**
     * Every setting lives in the preferences named "touch_controls"; layout keys carry "@" +
     * profile.
     */
    private SharedPreferences prefs() { return Prefs.open(getContext(), "touch_controls"); }

    /**
     * Reads every saved setting, clamping numeric ones to the ranges the sliders can produce, then
     * builds the two posted runnables.
     */
    TouchControls(Context context, boolean input) {
        super(context);
        // Posted 600 ms after a finger lands on the show / hide button; it sets toggleLong first
        // so that the lift does not flip the controls as well.
        longPress = () -> { toggleLong = true; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); settings(); };
        /* Auto-repeat: alternate press and release of the slot's button while the swipe is held. */
        fire = new Runnable() {
            @Override public void run() {
                // Stops when the gesture has ended or left auto-repeat, so a stale post does
                // nothing.
                if (gMode != 1 || gSlot < 0) return;
                // Each run flips between press and release under FIRE_BASE + slot and reposts
                // every 45 ms, so one press-and-release cycle takes 90 ms.
                tapCtl(gidx[gSlot], FIRE_BASE + gSlot, !gFireOn);
                gFireOn = !gFireOn;
                postDelayed(this, 45);
            }
        };
        this.input = input;
        opacity = prefs().getFloat("opacity", 0.6f);
        scale = prefs().getFloat("scale", 1f);
        haptics = prefs().getBoolean("haptics", true);
        shown = prefs().getBoolean("shown", true);
        // Both flags are reset on every construction and are not read from preferences.
        hideLeft = false;
        hideRight = false;
        floatRight = prefs().getBoolean("floatRight", true);
        floatLeft = prefs().getBoolean("floatLeft", false);
        floatSwipe = prefs().getBoolean("floatSwipe", false);
        // Sensitivity is kept to 1-15 and the zone to 30-100 %, matching the slider ranges in
        // controlRows.
        floatSens = Math.max(1, Math.min(15, prefs().getInt("floatSens", 5)));
        floatZone = Math.max(30, Math.min(100, prefs().getInt("floatZone", 50)));
        leftSize = clamp(prefs().getInt("leftSize", 100), 60, 150);
        // If "rightSize" was never saved, the older "floatSize" key is used; save() writes both.
        rightSize = clamp(prefs().getInt("rightSize", prefs().getInt("floatSize", 100)), 60, 150);
        customPos = prefs().getBoolean("customPos", false);
        lpx = clamp(prefs().getInt("lpx", 20), 0, 100);
        lpy = clamp(prefs().getInt("lpy", 72), 0, 100);
        rpx = clamp(prefs().getInt("rpx", 80), 0, 100);
        rpy = clamp(prefs().getInt("rpy", 72), 0, 100);
        // Face slots (g < NSH) default to both swipe gestures, shoulders to none; shoulders use
        // combo instead.
        for (int g = 0; g < GB.length; g++) gmask[g] = prefs().getInt("gest" + GN[g], g < NSH ? GM_AUTO | GM_HOLD : 0);
        for (int c = 0; c < NSH; c++) {
            comboDir[c] = -1; comboId[c] = -1; comboTgt[c] = -1;
            // The default "3,2,4,1" in up, down, left, right order maps to X, B, Y, A through CN,
            // which follows the diamond: X on top, B below, Y left, A right.
            String[] f = prefs().getString("combo3" + GN[c + NSH], "3,2,4,1").split(",");
            for (int d = 0; d < 4; d++) {
                int p;
                // A missing or non-numeric field becomes 0 (none); values are then clamped to 0-5.
                if (d < f.length) { try { p = Integer.parseInt(f[d].trim()); } catch (NumberFormatException e) { p = 0; } }
                else p = 0;
                combo[c][d] = Math.max(0, Math.min(5, p));
            }
        }
        /* The swipe stick recentres when the finger stops moving. */
        for (int i = 0; i < SEAT; i++) {
            // A per-iteration copy of the seat index for the lambda.
            int k = i;
            // Sends a move at zero offset, which puts the stick back to centre; it runs only while
            // that seat has a finger.
            zeroR[i] = () -> { if (floatId[k] >= 0) { sendAt(k, MotionEvent.ACTION_MOVE, floatId[k], 0f, 0f); invalidate(); } };
        }
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    /** Aspect ratio of the game picture; the controls are laid out over it again. */
    void setAspect(float ratio) {
        // !(ratio > 0f) also rejects NaN; an unchanged ratio skips the re-layout.
        if (!(ratio > 0f) || ratio == aspect) return;
        aspect = ratio;
        // layout returns at once for a zero size, so a call before the view is measured only
        // stores the ratio.
        layout(getWidth(), getHeight());
        invalidate();
    }

    /** Set the picture adjustment and re-lay out the controls over the new area. */
    void setPicture(boolean stretch, int size) {
        // Compares the PictureFit.size result with the stored value, so an unchanged call does
        // nothing.
        int s = PictureFit.size(size);
        if (this.stretch == stretch && pictureSize == s) return;
        this.stretch = stretch;
        pictureSize = s;
        layout(getWidth(), getHeight());
        invalidate();
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    /** Whether a physical gamepad is attached. */
    void setGamepad(boolean on) {
        // gamepad is set before the note, so active() in the message reflects the new state. The
        // editor keeps it off and puts this back when it closes.
        if (editing) { padBeforeEdit = on; return; }
        if (gamepad == on) return;
        gamepad = on;
        Native.note("on-screen controls " + (active() ? "shown" : "hidden") + (on ? "：已连接手柄" : "：无手柄"));
        tell();
        apply();
    }

    /** The saved startup mode. */
    static int mode(Context context) {
        int stored = Prefs.open(context, "touch_controls").getInt("mode", MODE_AUTO);
        // Falls back to MODE_AUTO for any value outside 0-2.
        return stored < 0 || stored >= MODE_NAMES.length ? MODE_AUTO : stored;
    }
    static void mode(Context context, int value) {
        // commit writes synchronously; the live view is updated separately through setMode.
        Prefs.open(context, "touch_controls").edit().putInt("mode", value).commit();
    }

    /** Whether the show / hide button is drawn at the top middle. */
    static boolean toggleButton(Context context) {
        return Prefs.open(context, "touch_controls").getBoolean("button", true);
    }
    static void toggleButton(Context context, boolean on) {
        Prefs.open(context, "touch_controls").edit().putBoolean("button", on).commit();
    }

    /**
     * Saves first, then updates the field and re-applies, which also clears the lit state.
     */
    void setToggleButton(boolean on) {
        toggleButton(getContext(), on);
        button = on;
        Native.note("on-screen controls: show / hide button " + (on ? "on" : "off"));
        apply();
    }

    /** The controls are in use: a layout was taken, and the mode wants them. */
    private boolean visible() {
        // For example, MODE_AUTO with a gamepad attached is not visible, and neither is any mode
        // while Native has not taken the layout.
        return available && (mode == MODE_ON || mode == MODE_AUTO && !gamepad);
    }

    /** In use and not hidden by the show / hide button. */
    private boolean active() {
        // With the button turned off, shown is ignored, so the controls cannot be left hidden with
        // no way to bring them back.
        return visible() && (shown || !button);
    }
    /** Last state reported to onSwitch. */
    private boolean told = true;

    /**
     * Works from the mode and gamepad alone, not from available, and calls onSwitch only when the
     * answer differs from the last one reported.
     */
    private void tell() {
        boolean v = mode == MODE_ON || mode == MODE_AUTO && !gamepad;
        if (v == told) return;
        told = v;
        if (onSwitch != null) onSwitch.accept(v);
    }

    /** A live change of the on/auto/off choice — saved by the caller. */
    void setMode(int value) {
        // value must be 0-2, since it indexes MODE_NAMES.
        mode = value;
        Native.note("on-screen controls: " + MODE_NAMES[value] + " ("
                + (active() ? "shown" : "hidden") + ")");
        tell();
        apply();
    }

    /**
     * Called after every visibility change: it enables or disables Native input and clears the
     * drawn state.
     */
    private void apply() {
        /* Native input only while the controls are shown and not being edited. */
        if (input) Native.touchControlsEnable(active() && !editing);
        /* Hiding has to read as released, or the last frame keeps painting lit. */
        Arrays.fill(pressed, 0L);
        // prev is cleared too, so the next poll counts anything held again as a new press.
        Arrays.fill(prev, 0L);
        Arrays.fill(sticks, 0f);
        invalidate();
    }

    /** Show / hide the buttons from the on-screen button, independent of gamepad detection. */
    private void toggle() {
        // Saved at once so the choice survives a restart.
        shown = !shown;
        prefs().edit().putBoolean("shown", shown).commit();
        Native.note("on-screen controls " + (active() ? "shown" : "hidden") + " · 用户");
        apply();
    }

    /**
     * Each new size runs a full layout, which may also switch the profile.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        layout(w, h);
    }

    /** Append a control; returns its index, or -1 when the table is full. */
    private int add(int k, long b, int st, int sh, float x, float y, float rad, String l) {
        // Fills the next free slot in every parallel table; once COUNT entries exist, further
        // controls are dropped.
        if (count >= COUNT) return -1;
        kind[count] = k; buttons[count] = b; stick[count] = st; shape[count] = sh;
        centerX[count] = x; centerY[count] = y; radii[count] = rad; label[count] = l;
        return count++;
    }

    /** Pixels of one layout unit: from the physical dpi when it is plausible, else the density. */
    private float unit() {
        // Uses a 135-dpi unit; for example, an average dpi of 405 gives 3.0 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float u = (dm.xdpi + dm.ydpi) / 2f / 135f;
        // Accepted only between 0.6x and 1.6x the density: with density 2.625 the range is
        // 1.575-4.2, so a reported 160 dpi (1.19) falls back to 2.625.
        return u > dm.density * 0.6f && u < dm.density * 1.6f ? u : dm.density;
    }

    /**
     * Rebuilds every control from scratch. Order: profile load, picture rectangle, default
     * placement, overlap push, group moves, key moves, parking of floating sticks, and the
     * hand-off to Native.
     */
    private void layout(int w, int h) {
        // Nothing is laid out before the view has a size, so prof stays null until then.
        if (w <= 0 || h <= 0) return;
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        float au = unit();
        /* Custom layouts are kept per screen size, in 40-unit steps. */
        int cols = Math.round(w / au / 40f), rows = Math.round(h / au / 40f);
        String p = cols + "x" + rows;
        // Saved offsets are reloaded only when the profile changes, so a relayout during editing
        // keeps the unsaved in-memory moves.
        if (!p.equals(prof)) { prof = p; load(); }
        /* The game picture's rectangle, as fractions of the view. */
        float[] pic = PictureFit.rect(w, h, placeX, placeY, stretch, pictureSize, aspect);
        // Native receives the same rectangle, so its hit tests and the drawing agree.
        picX = pic[0]; picY = pic[1]; picW = pic[2]; picH = pic[3];
        if (input) {
            Native.picturePlace(placeX, placeY);
            Native.touchLayout(w, h, picX, picY, picW, picH);
        }
        /* Buttons shrink on views lower than 340 units; the size slider scales on top of that. */
        float bs = Math.min(1f, h / au / 340f);
        // m is a 14-unit margin used all around.
        float s = scale * au * bs, m = 14 * au;
        /* The controls sit in a band of 380 scaled units at the bottom of the view. */
        float screenTop = Math.max(0, h - 380f * s), sh = h - screenTop;
        float px = picX * w;
        // Base radii of 60 and 54 scaled units, times the per-stick size percent (60-150).
        float leftStickR = 60f * s * leftSize / 100f, rightStickR = 54f * s * rightSize / 100f;
        // faceStep spaces the face diamond so 25-unit buttons sit 1.65 radii from its centre.
        float dpadR = 50f * s, buttonR = 25f * s, tagR = 17f * s, faceStep = buttonR * 1.65f;
        // Resetting count discards the previous table; indices are reassigned in the same order on
        // every layout.
        count = 0;
        // Shoulder row, just below the band's top margin.
        float y = screenTop + m + buttonR * 0.7f;
        // ZL and ZR sit at the outer edges, L and R two radii plus 10 units further in, and minus
        // and plus inside those.
        add(BUTTON, ZL, 0, SHAPE_SHOULDER, m + buttonR, y, buttonR, "ZL");
        add(BUTTON, L, 0, SHAPE_SHOULDER, m + buttonR * 3 + s * 10, y, buttonR, "L");
        add(BUTTON, ZR, 0, SHAPE_SHOULDER, w - m - buttonR, y, buttonR, "ZR");
        add(BUTTON, R, 0, SHAPE_SHOULDER, w - m - buttonR * 3 - s * 10, y, buttonR, "R");
        add(BUTTON, MINUS, 0, SHAPE_ROUND, m + buttonR * 4 + s * 22 + tagR, y, tagR, "−");
        add(BUTTON, PLUS, 0, SHAPE_ROUND, w - m - buttonR * 4 - s * 22 - tagR, y, tagR, "+");
        /* Home points of the sticks, from the saved percentages, kept inside the view. */
        homeX[0] = clamp(lpx * w / 100f, m + leftStickR, Math.max(m + leftStickR, w - m - leftStickR));
        // The left home may not rise above the shoulder row plus its radius, and is kept inside
        // the view.
        homeY[0] = clamp(lpy * h / 100f, y + buttonR + s * 10 + leftStickR, Math.max(y + buttonR + s * 10 + leftStickR, h - m - leftStickR));
        homeX[1] = clamp(rpx * w / 100f, m + rightStickR, Math.max(m + rightStickR, w - m - rightStickR));
        // The right home is bounded only by the margins.
        homeY[1] = clamp(rpy * h / 100f, m + rightStickR, Math.max(m + rightStickR, h - m - rightStickR));
        /* Left stick: the custom point when fixed and placed by the user, else beside the picture. */
        float leftX = floatLeft || !customPos ? Math.max(m + leftStickR, px / 2) : clamp(lpx * w / 100f, m + leftStickR, Math.max(m + leftStickR, w - m - leftStickR));
        // Automatic height is 45 % down the band, but never high enough to touch the shoulder row.
        float leftY = floatLeft || !customPos ? Math.max(screenTop + sh * 0.45f, y + buttonR + s * 10 + leftStickR) : clamp(lpy * h / 100f, y + buttonR + s * 10 + leftStickR, Math.max(y + buttonR + s * 10 + leftStickR, h - m - leftStickR));
        /* A floating stick is parked off screen until a finger comes down. */
        if (hideLeft) floatIndex[0] = -1;
        else if (floatLeft) { floatRadius[0] = leftStickR; floatIndex[0] = add(STICK, 0, 0, 0, w * -0.3f, h * 1.3f, floatRadius[0], ""); }
        else floatIndex[0] = add(STICK, 0, 0, 0, leftX, leftY, leftStickR, "");
        // The d-pad sits in the bottom-left corner, centred in the space left of the picture.
        add(DPAD, LEFT | UP | RIGHT | DOWN, 0, 0, Math.max(m + dpadR, px / 2), h - m - dpadR, dpadR, "");
        // L3 sits at 45 degrees below and right of the left stick (0.7071 is cos 45), just outside
        // its ring.
        add(BUTTON, LS, 0, SHAPE_ROUND, leftX + (leftStickR + tagR + s * 6) * 0.7071f, leftY + (leftStickR + tagR + s * 6) * 0.7071f, tagR, "L3");
        // Centre of the face diamond, centred in the space right of the picture but kept inside
        // the margin.
        float faceX = Math.min(w - m - buttonR - faceStep, w - px / 2);
        // The diamond shares the left stick's height: A right, B below, X above, Y left.
        add(BUTTON, A, 0, SHAPE_ROUND, faceX + faceStep, leftY, buttonR, "A");
        add(BUTTON, B, 0, SHAPE_ROUND, faceX, leftY + faceStep, buttonR, "B");
        add(BUTTON, X, 0, SHAPE_ROUND, faceX, leftY - faceStep, buttonR, "X");
        add(BUTTON, Y, 0, SHAPE_ROUND, faceX - faceStep, leftY, buttonR, "Y");
        // The diagonal offset that puts R3 up and left of the right stick.
        float r3Offset = (rightStickR + tagR + s * 6) * 0.7071f;
        // A floating right stick still works out its automatic rest point here; R3 is placed from
        // it.
        float rightX = floatRight || !customPos ? Math.min(w - m - rightStickR, w - px / 2) : clamp(rpx * w / 100f, m + rightStickR, Math.max(m + rightStickR, w - m - rightStickR));
        float rightY = floatRight || !customPos ? h - m - rightStickR : clamp(rpy * h / 100f, m + rightStickR, Math.max(m + rightStickR, h - m - rightStickR));
        if (hideRight) floatIndex[1] = -1;
        else if (floatRight) { floatRadius[1] = rightStickR; floatIndex[1] = add(STICK, 0, 1, 0, w * 1.3f, h * 1.3f, floatRadius[1], ""); }
        else floatIndex[1] = add(STICK, 0, 1, 0, rightX, rightY, rightStickR, "");
        // R3 uses rightX / rightY even when the stick itself is parked off screen.
        add(BUTTON, RS, 0, SHAPE_ROUND, rightX - r3Offset, rightY - r3Offset, tagR, "R3");
        /* Control index of each gesture button. */
        Arrays.fill(gidx, -1); for (int i = 0; i < count; i++) if (kind[i] == BUTTON) for (int g = 0; g < GB.length; g++) if (buttons[i] == GB[g]) gidx[g] = i;
        /* Push overlapping controls apart sideways, away from the middle. */
        for (int pass = 0; pass < 4; pass++)
            for (int i = 0; i < count; i++)
                for (int j = 0; j < i; j++) {
                    // Each later control i is checked against every earlier j; only i moves, and
                    // four passes settle chains of overlaps.
                    float dx = centerX[i] - centerX[j], dy = centerY[i] - centerY[j];
                    float need = radii[j] + radii[i] + s * 2;
                    if (dx * dx + dy * dy >= need * need) continue;
                    // Horizontal shift that makes the distance equal to need. For example, radii
                    // 20 and 20 with s = 3 give need 46; with dy = 30 and dx = 10 the push is
                    // sqrt(2116 - 900) - 10, about 24.9 px.
                    float push = (float) Math.sqrt(Math.max(0, need * need - dy * dy)) - Math.abs(dx);
                    // Controls left of the middle move right, and the others move left.
                    centerX[i] += centerX[i] < w / 2f ? push : -push;
                }
        // Group moves come before key moves, so a key's own offset is added on top of its group's.
        groups(w, h, au);
        keys(w, h, au);
        /* Floating sticks stay parked whatever the user moves did. */
        if (floatLeft && floatIndex[0] >= 0) { centerX[floatIndex[0]] = w * -0.3f; centerY[floatIndex[0]] = h * 1.3f; radii[floatIndex[0]] = floatRadius[0]; }
        if (floatRight && floatIndex[1] >= 0) { centerX[floatIndex[1]] = w * 1.3f; centerY[floatIndex[1]] = h * 1.3f; radii[floatIndex[1]] = floatRadius[1]; }
        /* The show / hide button, top middle. */
        tx = w / 2f; ty = m + (tr = au * 10);
        /* Six fields per control: kind, buttons, stick, centre x and y as fractions of the view, and
         * the radius as a fraction of the height. */
        float[] v = new float[count * 6];
        // Button masks pass as floats; the largest bit, 1 << 15, is exactly representable.
        for (int i = 0; i < count; i++) {
            v[i * 6] = kind[i];
            v[i * 6 + 1] = buttons[i]; v[i * 6 + 2] = stick[i];
            v[i * 6 + 3] = centerX[i] / w; v[i * 6 + 4] = centerY[i] / h; v[i * 6 + 5] = radii[i] / h;
        }
        // Native answers with how many entries it took; without input this is -1, which never
        // equals count.
        int take = input ? Native.touchControlsSet(v) : -1;
        boolean was = available;
        available = take == count;
        // Noted once, when the layout first stops being accepted.
        if (!available && was != available)
            Native.note("on-screen controls: this host takes no layout (" + take + "）：未绘制");
        // Not logged while editing, since the editor re-lays out on every drag move.
        if (!editing) Native.note(String.format(Locale.ROOT,
                "on-screen controls: %d in a %dx%d view (%.1f dp high, %.2f px a unit, band from y %.0f, screen %s%s), picture x %.3f y %.3f, size %.2f, opacity %.2f, %s", count, w, h, h / dp, au, screenTop, prof, custom() ? "，用户布局" : "", picX, picY, scale, opacity, active() ? "shown" : "hidden")
                + (stretch || pictureSize < 100 ? ", picture " + (stretch ? "stretched" : "fitted") + " at " + pictureSize + " %" : ""));
        // Ends with apply(), which clears the lit state and syncs Native input enabling with the
        // new availability.
        apply();
    }

    /** Is this control a floating stick, parked off screen? */
    private boolean floatAnchor(int c) { return c == floatIndex[0] && floatLeft || c == floatIndex[1] && floatRight; }

    /** A control's group, as in GROUP_NAME. */
    private int groupOf(int c) {
        // Worked example: L is 0x40, so 0x40 & 0xF is 0 and 0x40 & 0x940 is not, giving the left
        // shoulder group; ZR (0x200) and PLUS (0x400) fall through to the right one.
        long b = buttons[c]; if (kind[c] == STICK) return stick[c] != 0 ? G_R : G_L; if (kind[c] == DPAD) return G_DPAD;
        if (b == LS) return G_L; if (b == RS) return G_R;
        if ((b & 0xFL) != 0) return G_FACE;
        if ((b & 0x940L) != 0) return G_SH_L; return G_SH_R;
    }

    /** Apply the user's group moves and zoom, keep each group inside the view and record its box. */
    private void groups(int w, int h, float au) {
        // For each group: find the centroid, zoom and move every member about it, then shift the
        // group back inside the view as one piece.
        for (int g = 0; g < GROUPS; g++) {
            // Bounding-box extremes start at the float limits so the first member sets them.
            int n = 0; float fx = 0, fy = 0; float dx0 = Float.MAX_VALUE, dy0 = Float.MAX_VALUE, dx1 = -Float.MAX_VALUE, dy1 = -Float.MAX_VALUE;
            for (int c = 0; c < count; c++) {
                if (floatAnchor(c)) continue;
                // Parked floating sticks are left out, so they neither pull the centroid nor get
                // moved.
                if (groupOf(c) != g) continue; fx += centerX[c]; fy += centerY[c]; n++;
            }
            if (n == 0) { gbox[g] = null; continue; }
            // An empty group gets no box; otherwise the zoom is about the members' average centre.
            float ox = fx / n, oy = fy / n; float s = groupScale[g];
            for (int c = 0; c < count; c++) {
                if (floatAnchor(c)) continue;
                if (groupOf(c) != g) continue;
                // For example, with groupScale 1.5, a member 20 px right of the centroid ends 30
                // px right of it, then moves by groupDx layout units.
                centerX[c] = ox + (centerX[c] - ox) * s + groupDx[g] * au;
                centerY[c] = oy + (centerY[c] - oy) * s + groupDy[g] * au;
                radii[c] *= s;
                // The box covers each member's full circle, not just its centre.
                dx0 = Math.min(dx0, centerX[c] - radii[c]); dy0 = Math.min(dy0, centerY[c] - radii[c]);
                dx1 = Math.max(dx1, centerX[c] + radii[c]); dy1 = Math.max(dy1, centerY[c] + radii[c]);
            }
            /* Shift the whole group back into the view. */
            float mx = dx0 < 0 ? -dx0 : dx1 > w ? w - dx1 : 0, my = dy0 < 0 ? -dy0 : dy1 > h ? h - dy1 : 0;
            if (mx != 0 || my != 0) for (int c = 0; c < count; c++) {
                if (floatAnchor(c)) continue; if (groupOf(c) != g) continue; centerX[c] += mx; centerY[c] += my; }
            // The stored box is the shifted one.
            gbox[g] = new RectF(dx0 + mx, dy0 + my, dx1 + mx, dy1 + my);
        }
    }

    /** Per-button moves and zoom on top of the group's; floating sticks are skipped. */
    private void keys(int w, int h, float au) {
        // Controls with no move and scale 1 are skipped; the rest are moved in layout units and
        // scaled on top of the group result.
        for (int c = 0; c < count; c++) { if (floatAnchor(c)) continue; if (keyDx[c] == 0 && keyDy[c] == 0 && keyScale[c] == 1f) continue;
            float s = keyScale[c]; centerX[c] += keyDx[c] * au; centerY[c] += keyDy[c] * au; radii[c] *= s;
            /* Pulled back inside the view. */
            if (centerX[c] - radii[c] < 0) centerX[c] = radii[c]; else if (centerX[c] + radii[c] > w) centerX[c] = w - radii[c];
            if (centerY[c] - radii[c] < 0) centerY[c] = radii[c]; else if (centerY[c] + radii[c] > h) centerY[c] = h - radii[c];
        }
    }

    /** Anything moved off the automatic layout: group moves, key moves or the picture. */
    private boolean custom() {
        // Any group or key off neutral, or the picture off centre, counts as a custom layout; the
        // layout note and the done note report it.
        for (int g = 0; g < GROUPS; g++) if (groupDx[g] != 0 || groupDy[g] != 0 || groupScale[g] != 1f) return true;
        for (int c = 0; c < COUNT; c++) if (keyDx[c] != 0 || keyDy[c] != 0 || keyScale[c] != 1f) return true;
        // Exact comparisons work here because the neutral values are stored and parsed as written.
        return placeX != 0.5f || placeY != 0.5f;
    }

    /** Read the layout saved for the current screen size. */
    private void load() {
        // The toggle-button flag is refreshed on every profile load.
        button = toggleButton(getContext());
        // Keys look like "group2@20x9" with value "dx dy scale"; a bad number or a missing field
        // throws a RuntimeException, and that group falls back to neutral.
        for (int g = 0; g < GROUPS; g++) { String[] f = prefs().getString("group" + g + "@" + prof, "0 0 1").split(" "); try {
            groupDx[g] = Float.parseFloat(f[0]); groupDy[g] = Float.parseFloat(f[1]); groupScale[g] = Float.parseFloat(f[2]); } catch (RuntimeException e) { groupDx[g] = 0; groupDy[g] = 0; groupScale[g] = 1f; } }
        // The picture key holds "x y" fractions, and defaults to centred.
        String[] p = prefs().getString("picture@" + prof, "0.5 0.5").split(" "); try { placeX = Float.parseFloat(p[0]); placeY = Float.parseFloat(p[1]); } catch (RuntimeException e) { placeX = placeY = 0.5f; }
        // Cleared first so keys of controls with no saved entry start neutral.
        Arrays.fill(keyDx, 0f); Arrays.fill(keyDy, 0f); Arrays.fill(keyScale, 1f);
        for (int c = 0; c < COUNT; c++) { String[] f = prefs().getString("key" + c + "@" + prof, "0 0 1").split(" "); try {
            keyDx[c] = Float.parseFloat(f[0]); keyDy[c] = Float.parseFloat(f[1]); keyScale[c] = Float.parseFloat(f[2]); } catch (RuntimeException e) { keyDx[c] = 0; keyDy[c] = 0; keyScale[c] = 1f; } }
    }

    /** Persist group moves, key moves and the picture place for the current screen size. */
    private void saveLayout() {
        // Writes one entry for every group and every control slot, even neutral ones, under the
        // current profile.
        SharedPreferences.Editor e = prefs().edit();
        for (int g = 0; g < GROUPS; g++) e.putString("group" + g + "@" + prof, groupDx[g] + " " + groupDy[g] + " " + groupScale[g]);
        for (int c = 0; c < COUNT; c++) e.putString("key" + c + "@" + prof, keyDx[c] + " " + keyDy[c] + " " + keyScale[c]);
        // commit blocks until written; it is called from the editor's finger lift and from the
        // toolbar.
        e.putString("picture@" + prof, placeX + " " + placeY).commit();
    }

    /**
     * Re-runs layout at the current size, which picks up any in-memory offset changes.
     */
    private void relayout() { layout(getWidth(), getHeight()); }

    /** The picture's vertical place in the free space, 0 top to 1 bottom. */
    float picturePosition() { return placeY; }

    /** Set the picture's vertical place, re-lay out and save. */
    void setPicturePosition(float v) {
        // Without a profile there is no key to save under.
        if (prof == null) return;
        // Clamped to 0-1 before the relayout.
        placeY = Math.max(0f, Math.min(1f, v));
        relayout();
        saveLayout();
        Native.note("picture placed at y " + String.format(Locale.ROOT, "%.2f", placeY) + " of the free space on screen " + prof);
    }

    boolean editing() { return editing; }

    /** The gamepad flag as it was when the editor opened; put back when it closes. */
    private boolean padBeforeEdit;

    /**
     * Opens the editor. Anything held is let go first, so no synthetic pointer is left pressed
     * when Native input turns off.
     */
    void startEditLayout() {
        if (editing || prof == null) return;           /* no geometry yet: nothing to edit and nowhere to save it */
        // Ends floating sticks with a proper UP while input is still enabled.
        endFloat(0); endFloat(1);
        /* Let go of everything the gestures hold. */
        for (int g = 0; g < GB.length; g++) if (glock[g]) releaseHold(g); for (int i = 0; i < NSH; i++) releaseCombo(i); releaseShoulderHolds();
        // stopFire must run while gMode is still 1, or its release is skipped; only after that is
        // the gesture cleared.
        if (gMode == 1) stopFire(); if (gMode == 2 && gSlot >= 0) tapCtl(gidx[gSlot], HOLD_BASE + gSlot, false); gSlot = -1; gId = -1; gMode = 0;
        // editing is set before apply(), so Native input is turned off. shown and gamepad are
        // forced so the controls draw in the editor.
        if (onEditStart != null) onEditStart.run(); editing = true; shown = true; padBeforeEdit = gamepad; gamepad = false;
        Native.note("on-screen controls: the layout editor is open (screen " + prof + ")");
        apply();
    }

    /**
     * Drops any drag, saves, relayouts with the final offsets, then calls onEditEnd; Native input
     * is left as it was.
     */
    private void endEditLayout() { editing = false; gamepad = padBeforeEdit; groupDragging = -1; dragId = -1; pinch = -1; saveLayout(); relayout(); if (onEditEnd != null) onEditEnd.run(); }

    /** Right back to the automatic layout. */
    private void resetLayout() {
        // Back to neutral group, key and picture values.
        Arrays.fill(groupDx, 0f); Arrays.fill(groupDy, 0f); Arrays.fill(groupScale, 1f);
        // Stick sizes and home points are global settings, not per profile, so save() runs as well
        // as saveLayout().
        placeX = 0.5f; placeY = 0.5f; Arrays.fill(keyDx, 0f); Arrays.fill(keyDy, 0f); Arrays.fill(keyScale, 1f); rightSize = 100; leftSize = 100; customPos = false; lpx = 20; lpy = 72; rpx = 80; rpy = 72; relayout(); saveLayout(); save();
    }

    /** Settings rows for the picture's place on the current screen. */
    void positionRows(Context context, LinearLayout box) {
        // Three radio buttons place the picture at the top, middle or bottom of the free space.
        TextView head = new TextView(context);
        head.setText("位置（当前屏幕）");
        RadioGroup radio = new RadioGroup(context);
        radio.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = { "顶部", "居中", "底部" };
        float[] at = { 0f, 0.5f, 1f };
        for (int i = 0; i < 3; i++) {
            RadioButton o = new RadioButton(context);
            // Ids 4100-4102 keep these apart from the mode radios (4000-4002).
            o.setText(names[i]); o.setId(4100 + i); radio.addView(o);
            // The current place is checked when it is within 0.01 of an option.
            if (Math.abs(placeY - at[i]) < 0.01f) o.setChecked(true);
            float v = at[i];
            // The listener is attached after setChecked, so building the rows saves nothing.
            o.setOnCheckedChangeListener((b, on) -> { if (on) setPicturePosition(v); });
        }
        box.addView(head);
        box.addView(radio);
    }

    /**
     * Editor touch handling: one finger drags a key, a floating stick's home or the picture; a
     * second finger pinches the dragged key or stick.
     */
    private boolean editTouch(MotionEvent e) {
        int action = e.getActionMasked(), i = e.getActionIndex();
        int id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Toolbar taps come first and end the event; drawEditor must have created the
                // rectangles.
                for (int t = 0; t < tool.length; t++) if (tool[t] != null && tool[t].contains(x, y)) { toolTap(t); return true; }
                groupDragging = -1; dragKey = -1;
                // Reach is 10 units beyond a control's radius; the nearest control in reach wins.
                float best = Float.MAX_VALUE, touch = unit() * 10; dragStick = -1;
                /* The nearest control in reach; then a floating stick's home; then the picture. */
                for (int c = 0; c < count; c++) { float cdx = x - centerX[c], cdy = y - centerY[c], d = (float) Math.sqrt(cdx * cdx + cdy * cdy); if (d <= radii[c] + touch && d < best) { best = d; dragKey = c; } }
                // Floating homes are tried only when no control was hit, and measured with the
                // seat's floating radius.
                if (dragKey < 0) for (int s = 0; s < SEAT; s++) { if (!(s == 0 ? floatLeft : floatRight)) continue; float cdx = x - homeX[s], cdy = y - homeY[s], d = (float) Math.sqrt(cdx * cdx + cdy * cdy); if (d <= floatRadius[s] + touch && d < best) { best = d; dragStick = s; } }
                // The picture is the last resort; groupDragging set to PICTURE marks the drag.
                if (dragKey < 0 && dragStick < 0 && x >= picX * getWidth() && x <= (picX + picW) * getWidth() && y >= picY * getHeight() && y <= (picY + picH) * getHeight()) groupDragging = PICTURE;
                // The starting point of incremental key and picture drags.
                dragId = id; lastX = x; lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are read from the pointer that owns the drag, wherever it sits in the
                // event.
                int di = e.findPointerIndex(dragId);
                // Nothing grabbed, or the drag finger is gone: the move is ignored.
                if ((groupDragging < 0 && dragKey < 0 && dragStick < 0) || di < 0) return true;
                // Key offsets are stored in layout units, so the same move keeps its size on other
                // densities.
                float mx = e.getX(di), my = e.getY(di), au = unit();
                /* With a second finger down, the distance between the two scales the key or stick. */
                if (pinch >= 0 && (dragKey >= 0 || dragStick >= 0)) { int si = e.findPointerIndex(pinch); if (si >= 0 && pinchD0 > 0) { float ratio = (float) Math.hypot(mx - e.getX(si), my - e.getY(si)) / pinchD0;
                    // For example, a 100 px start distance now at 150 px with a start scale of 1
                    // gives 1.5; the result is kept within 0.5-2.0.
                    if (dragKey >= 0) keyScale[dragKey] = Math.max(0.5f, Math.min(2.0f, pinchS0 * ratio));
                    else { int sz = clamp(Math.round(pinchSize0 * ratio), 60, 150); if (dragStick == 0) leftSize = sz; else rightSize = sz; } } }
                /* A stick's home is stored as a percentage of the view. */
                else if (dragStick >= 0) { if (dragStick == 0) { lpx = clamp(Math.round(mx / getWidth() * 100f), 0, 100); lpy = clamp(Math.round(my / getHeight() * 100f), 0, 100); } else { rpx = clamp(Math.round(mx / getWidth() * 100f), 0, 100); rpy = clamp(Math.round(my / getHeight() * 100f), 0, 100); } } else if (dragKey >= 0) { keyDx[dragKey] += (mx - lastX) / au; keyDy[dragKey] += (my - lastY) / au; } else if (groupDragging == PICTURE) {
                    /* The picture's place is a fraction of the free space around it. */
                    float vx = getWidth() * (1 - picW), vy = getHeight() * (1 - picH);
                    // For example, a picture 75 % of a 2000 px view leaves vx = 500, so a 50 px
                    // drag moves the place by 0.1; with under 1 px free nothing changes.
                    if (vx > 1) placeX = snap(placeX + (mx - lastX) / vx);
                    if (vy > 1) placeY = snap(placeY + (my - lastY) / vy);
                }
                // Relayout on every move, so the change shows live.
                lastX = mx; lastY = my; relayout(); return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                /* A second finger starts scaling the key or stick under the first. */
                if (dragKey < 0 && dragStick < 0) return true; if (pinch >= 0) return true; int g = e.findPointerIndex(dragId); if (g < 0) return true;
                // The pinch baseline is the distance between the two fingers now, plus the key's
                // scale or the stick's size percent.
                pinch = id; pinchD0 = (float) Math.hypot(x - e.getX(g), y - e.getY(g)); if (dragKey >= 0) pinchS0 = keyScale[dragKey]; else pinchSize0 = dragStick == 0 ? leftSize : rightSize; return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the pinch finger keeps the drag; lifting the drag finger ends both.
                if (id == pinch) pinch = -1; else if (id == dragId) { groupDragging = -1; dragKey = -1; dragStick = -1; dragId = -1; pinch = -1; } return true;
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                /* The picture snaps to the edges and the middle when let go close to them. */
                if (groupDragging == PICTURE) { placeX = snapEnd(placeX); placeY = snapEnd(placeY); relayout(); }
                // On release, both the per-profile layout and the global stick settings are saved.
                groupDragging = -1; dragKey = -1; dragStick = -1; dragId = -1; pinch = -1; saveLayout(); save(); invalidate(); return true;
        }
        return true;
    }

    /**
     * Only clamps to 0-1; snapping happens in snapEnd when the finger lifts.
     */
    private static float snap(float f) { return Math.max(0f, Math.min(1f, f)); }

    /** Snap to 0, 0.5 or 1 when within 0.06 of it. */
    private static float snapEnd(float f) {
        // For example, 0.95 becomes 1 and 0.47 becomes 0.5, while 0.3 stays as it is.
        for (float t : new float[] { 0f, 0.5f, 1f }) if (Math.abs(f - t) < 0.06f) return t; return f;
    }

    /** The editor toolbar: picture top / middle / bottom, reset, done. */
    private void toolTap(int t) {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Tools 0, 1 and 2 set placeY to 0, 0.5 and 1; tool 3 resets and tool 4 finishes.
        if (t <= 2) { placeY = t * 0.5f; relayout(); saveLayout(); } else if (t == 3) resetLayout();
        else { endEditLayout(); Native.note("on-screen controls: layout kept for screen " + prof + (custom() ? "" : "（自动的那套）")); }
        // Redraws so the toolbar highlight follows the new place.
        invalidate();
    }

    /** Forward a touch to the native side, as fractions of the view. */
    private void send(int action, int id, float x, float y) {
        // Coordinates go out as fractions of the view, matching the table sent by layout.
        if (input) Native.touch(action, id, x / getWidth(), y / getHeight());
    }

    /** Is this point on the show / hide button (with some slack)? */
    private boolean onToggle(float x, float y) {
        // Reach is 2.4 times the drawn radius, so the small button is easy to hit.
        float dx = x - tx, dy = y - ty, rr = tr * 2.4f;
        // The button only reacts while it is enabled and the controls are in use.
        return button && visible() && dx * dx + dy * dy <= rr * rr;
    }

    /** Is this point on a drawn control? */
    private boolean onControl(float x, float y) {
        // A 6-unit slop, so a floating stick does not start on top of a nearby button.
        float slop = unit() * 6;
        for (int c = 0; c < count; c++) {
            // Parked stick entries sit off screen and are skipped.
            if (floatAnchor(c)) continue;
            float dx = x - centerX[c], dy = y - centerY[c];
            if (dx * dx + dy * dy <= (radii[c] + slop) * (radii[c] + slop)) return true;
        }
        return false;
    }

    /** Forward a touch on a seat's stick, offset from the stick's centre. */
    private void sendAt(int s, int action, int id, float dx, float dy) {
        // The finger's offset is applied to the stick entry's own centre, so Native sees the stick
        // moved from its centre.
        if (input && floatIndex[s] >= 0) Native.touch(action, id, (centerX[floatIndex[s]] + dx) / getWidth(), (centerY[floatIndex[s]] + dy) / getHeight());
    }

    /** Start a floating stick where the finger came down, if it is in the seat's zone and not on a control. */
    private boolean beginFloat(int s, int id, float x, float y) {
        // Refuses a seat with no stick, controls not in use, or a finger already on it.
        if (floatIndex[s] < 0 || !active() || floatId[s] >= 0) return false;
        if (s == 0 ? !floatLeft : !floatRight) return false;
        float w = getWidth(), zone = floatZone;
        // For example, with zone 50 on a 2000 px view, the left seat takes x up to 1000 and the
        // right x from 1000; onTouchEvent tries the left seat first, so it wins where they
        // overlap.
        if (s == 0 ? x > w * zone / 100f : x < w * (1f - zone / 100f)) return false;
        // Touches on a drawn control go to that control.
        if (onControl(x, y)) return false;
        floatId[s] = id;
        floatStartX[s] = floatPrevX[s] = x;
        floatStartY[s] = floatPrevY[s] = y;
        // A zero time makes the first swipe move assume a 16 ms frame.
        floatT0[s] = 0L;
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // The stick is pressed at its centre; later moves send offsets from there.
        sendAt(s, MotionEvent.ACTION_DOWN, id, 0f, 0f);
        return true;
    }

    /**
     * Drives a floating stick: swipe mode on the right seat maps finger speed to deflection;
     * otherwise deflection is the distance from where the finger landed.
     */
    private void moveFloat(int s, int id, float x, float y) {
        // Deltas since the previous move, used only by swipe mode.
        float dx = x - floatPrevX[s], dy = y - floatPrevY[s];
        floatPrevX[s] = x; floatPrevY[s] = y;
        if (s != 0 && floatSwipe) {
            /* Swipe mode: the stick follows the finger's speed and recentres when it stops. */
            removeCallbacks(zeroR[1]);
            long now = System.nanoTime();
            // Seconds since the last move, 0.016 for the first one.
            float dt = floatT0[1] > 0L ? (now - floatT0[1]) / 1e9f : 0.016f;
            floatT0[1] = now;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Under 1 px of motion recentres at once and re-arms the 30 ms recentre.
            if (d < 1f) { sendAt(1, MotionEvent.ACTION_MOVE, id, 0f, 0f); postDelayed(zeroR[1], 30L); return; }
            // Finger speed in px/s over 3000 / floatSens, capped at 1. With sensitivity 5, 600
            // px/s is full; 6 px in 16 ms (375 px/s) gives 0.625.
            float speed = Math.min(1f, d / Math.max(0.004f, dt) / (3000f / floatSens));
            // k turns the motion into a deflection of 0.8 x radius x speed, with speed floored at
            // 0.11. A 150 px radius at speed 0.625 gives 75 px along the motion.
            float k = (speed < 0.11f ? 0.11f : speed) * 0.8f * floatRadius[1] / d;
            sendAt(1, MotionEvent.ACTION_MOVE, id, dx * k, dy * k);
            // If no further move arrives within 30 ms, zeroR recentres the stick.
            postDelayed(zeroR[1], 30L);
            return;
        }
        // Fixed-origin mode: the offset is the total distance from the landing point.
        sendAt(s, MotionEvent.ACTION_MOVE, id, x - floatStartX[s], y - floatStartY[s]);
    }

    /**
     * Only a seat with a finger sends UP; the recentre task is removed so it cannot move the stick
     * afterwards.
     */
    private void endFloat(int s) {
        if (floatId[s] < 0) return;
        removeCallbacks(zeroR[s]);
        sendAt(s, MotionEvent.ACTION_UP, floatId[s], 0f, 0f);
        floatId[s] = -1;
        invalidate();
    }

    /** Press or release control c under pointer id. */
    private void tapCtl(int c, int id, boolean down) {
        // A synthetic touch at the control's centre under its own pointer id; an index of -1 is
        // ignored.
        if (input && c >= 0) Native.touch(down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, id, centerX[c] / getWidth(), centerY[c] / getHeight());
    }

    /**
     * Releases the finger's own press, then the first fire run 30 ms later presses again, because
     * gFireOn starts false.
     */
    private void startFire() {
        gMode = 1;
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        tapCtl(gidx[gSlot], gId, false);
        gFireOn = false;
        removeCallbacks(fire);
        postDelayed(fire, 30L);
        Native.note("on-screen controls: " + GN[gSlot] + " auto-repeat");
    }

    /**
     * The pending fire run is removed before the final release, so nothing presses after it.
     */
    private void stopFire() {
        removeCallbacks(fire);
        // Whatever the phase, ends with a release under the fire pointer.
        if (gMode == 1 && gSlot >= 0) { tapCtl(gidx[gSlot], FIRE_BASE + gSlot, false); gFireOn = false; }
    }

    /**
     * Hands the press from the finger to HOLD_BASE + slot; upGesture only sets glock once the
     * finger lifts.
     */
    private void startHold() {
        gMode = 2;
        tapCtl(gidx[gSlot], gId, false);
        tapCtl(gidx[gSlot], HOLD_BASE + gSlot, true);
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        Native.note("on-screen controls: " + GN[gSlot] + " held (a tap on it lets go)");
    }

    /**
     * Releases the hold pointer only for a locked slot, so repeated calls are harmless.
     */
    private void releaseHold(int g) {
        if (!glock[g]) return;
        tapCtl(gidx[g], HOLD_BASE + g, false);
        glock[g] = false;
        Native.note("on-screen controls: " + GN[g] + " let go");
    }

    /**
     * Editor drag targets: a group or PICTURE, the second finger's pointer, a control index, or a
     * stick seat.
     */
    private int groupDragging = -1, pinch = -1, dragKey = -1, dragStick = -1;    /* stick seat: 0 left / 1 right */
    /* Groups of controls, as in GROUP_NAME, with the user's move and zoom of each. */
    private static final int GROUPS = 6, G_L = 0, G_DPAD = 1, G_FACE = 2, G_R = 3, G_SH_L = 4, G_SH_R = 5; private final float[] groupDx = new float[GROUPS], groupDy = new float[GROUPS], groupScale = new float[GROUPS];
    /** Per control, in the same offsets-and-scale shape as the groups. Zero and 1 are the automatic layout. */
    private final float[] keyDx = new float[COUNT], keyDy = new float[COUNT], keyScale = new float[COUNT];
    /** Drag target meaning the picture. */
    private static final int PICTURE = GROUPS;
    /** The picture's place in the free space, 0.5 being centred. */
    private float placeX = 0.5f, placeY = 0.5f;

    /** Number of face buttons, and of shoulder buttons, in the gesture table. */
    private static final int NSH = 4;

    /**
     * Last position of the editor drag finger, for incremental key and picture moves.
     */
    private float lastX, lastY;

    /**
     * A face slot counts when any gesture bit is set, a shoulder slot when any direction has a
     * target.
     */
    private boolean hasGesture(int g) { if (g < NSH) return gmask[g] != 0; for (int i = 0; i < NSH; i++) if (combo[g - NSH][i] > 0) return true; return false; }

    /** The gesture button near this point, or -1. */
    private int nearGesture(float x, float y) { for (int g = 0; g < GB.length; g++) { int c = gidx[g]; if (c >= 0 && hasGesture(g)) { float dx = x - centerX[c], dy = y - centerY[c], rr = radii[c] + unit() * 20; if (dx * dx + dy * dy <= rr * rr) return g; } }
        // Reached when no slot is in reach; reach is the radius plus 20 units, and the first slot
        // in GB order wins, even if another is nearer.
        return -1; }

    /**
     * The swipe threshold is 12 units.
     */
    private void moveGesture(float x, float y) {
        float dx = x - gX0, dy = y - gY0, h = unit() * 12;
        // Shoulder swipes go to the combo logic, and the shoulder's own press keeps receiving
        // moves.
        if (gSlot >= NSH) { moveCombo(gSlot - NSH, dx, dy, h); send(MotionEvent.ACTION_MOVE, gId, x, y); return; }
        /* A mostly vertical swipe past the threshold: up repeats, down holds. */
        if (gMode == 0 && gSlot >= 0) { int m = gmask[gSlot]; if (Math.abs(dy) > h && Math.abs(dy) > Math.abs(dx)) { if (dy < 0 && (m & GM_AUTO) != 0) startFire(); else if (dy > 0 && (m & GM_HOLD) != 0) startHold(); } }
        // Once repeat or hold has started, moves stop: the finger's press was already released.
        if (gMode == 0) send(MotionEvent.ACTION_MOVE, gId, x, y);
    }

    /**
     * Ends the running gesture and clears its slot and pointer, each mode in its own way.
     */
    private void upGesture(float x, float y) {
        // The combo target is released, then the shoulder press.
        if (gSlot >= NSH) { int c = gSlot - NSH; releaseCombo(c); send(MotionEvent.ACTION_UP, gId, x, y);
            /* An armed hold starts when the finger lifts. */
            if (shWait[c]) { shWait[c] = false; startShoulderHold(c); } }
        else if (gMode == 1) stopFire();
        else if (gMode == 2) glock[gSlot] = true;
        else send(MotionEvent.ACTION_UP, gId, x, y);
        // Gesture state is always cleared, whichever path ran.
        gSlot = -1; gId = -1; gMode = 0; invalidate();
    }

    /** A shoulder swipe: press the direction's target along with the shoulder, or arm a hold. */
    private void moveCombo(int c, float dx, float dy, float h) {
        // While the shoulder is held, swipes do nothing.
        if (shLock[c]) return;
        // Horizontal wins only when ax > h and ax is at least 1.4 times ay. With h = 36, (50, 30)
        // gives right; (40, 35) gives no direction.
        float ax = Math.abs(dx), ay = Math.abs(dy); int axis = ax > h && ax >= ay * 1.4f ? (dx > 0 ? DR : DL) : ay > h ? (dy < 0 ? DU : DD) : -1;
        // The same direction as before changes nothing.
        if (axis == comboDir[c]) return;
        // Switching between two directions needs motion beyond 1.4 h, so jitter near the threshold
        // does not flip the target.
        if (comboDir[c] >= 0 && axis >= 0 && Math.max(ax, ay) < h * 1.4f) return;
        // Any previous target is released and an armed hold disarmed before the new direction is
        // taken; with no direction, nothing more is pressed.
        if (comboDir[c] >= 0) releaseCombo(c); shWait[c] = false; comboDir[c] = axis; if (axis < 0) return;
        // A direction set to none only records the direction.
        int p = combo[c][axis]; if (p <= 0) return;
        // Hold just arms; upGesture starts the shoulder hold when the finger lifts.
        if (p == GP_HOLD) { shWait[c] = true; Native.note("on-screen controls: " + GN[c + NSH] + " hold armed (lift to keep it down)"); return; }
        // CN indices 1-4 map to GB slots 0-3 (A to Y).
        int ci = gidx[p - 1]; if (ci < 0) return;
        // Ids run from 940 + c * 4 + axis, up to 955, below SH_LOCK_BASE, so each shoulder and
        // direction gets its own pointer.
        comboTgt[c] = ci; comboId[c] = COMBO_BASE + c * 4 + axis;
        tapCtl(ci, comboId[c], true); if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        Native.note("on-screen controls: " + GN[c + NSH] + " + " + CN[p]);
    }

    /** Hold a shoulder button down until a tap on it. */
    private void startShoulderHold(int c) {
        // Does nothing if already held or if the shoulder was not laid out.
        if (shLock[c] || gidx[c + NSH] < 0) return;
        // Pressed under SH_LOCK_BASE + shoulder, separate from the finger's press, which upGesture
        // released.
        tapCtl(gidx[c + NSH], SH_LOCK_BASE + c, true); shLock[c] = true;
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        Native.note("on-screen controls: " + GN[c + NSH] + " held (a tap on it lets go)");
    }
    private void releaseShoulderHold(int c) {
        // Releases only when the shoulder is held; the lock is cleared even if the control is
        // gone.
        if (!shLock[c]) return; if (gidx[c + NSH] >= 0) tapCtl(gidx[c + NSH], SH_LOCK_BASE + c, false);
        shLock[c] = false; Native.note("on-screen controls: " + GN[c + NSH] + " let go");
    }
    /**
     * Used on cancel to drop every shoulder lock.
     */
    private void releaseShoulderHolds() { for (int c = 0; c < NSH; c++) releaseShoulderHold(c); }

    /**
     * With no target, only the direction is cleared, so the next swipe starts fresh.
     */
    private void releaseCombo(int c) { if (comboTgt[c] < 0) { comboDir[c] = -1; return; }
        tapCtl(comboTgt[c], comboId[c], false); comboTgt[c] = -1; comboId[c] = -1; comboDir[c] = -1; }

    /**
     * Routes each pointer. While editing, everything goes to editTouch. Otherwise each new finger
     * is checked against the toggle button, held buttons, gesture buttons, floating seats, and
     * finally forwarded.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (editing) return editTouch(e);
        // Masked action, so POINTER_DOWN and POINTER_UP are told apart from the first finger's
        // events.
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex(), id = e.getPointerId(i);
                float x = e.getX(i), y = e.getY(i);
                // Only one finger can own the toggle; the long-press timer runs from here.
                if (toggleId < 0 && onToggle(x, y)) { toggleId = id; toggleLong = false; postDelayed(longPress, 600); if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); return true; }
                // Gesture buttons are looked up only while the controls are in use.
                int g = active() ? nearGesture(x, y) : -1;
                /* A tap on a held button lets it go. */
                if (g >= NSH && shLock[g - NSH]) { releaseShoulderHold(g - NSH); if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); poll(); return true; }
                // The releasing tap is consumed and never reaches Native as a press.
                if (g >= 0 && glock[g]) { releaseHold(g); if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); poll(); return true; }
                /* One gesture at a time. */
                if (g >= 0 && gSlot < 0) { gSlot = g; gId = id; gX0 = x; gY0 = y; gMode = 0; send(action, id, x, y); poll(); return true; }
                // Floating seats come after gestures, left first.
                if (beginFloat(0, id, x, y) || beginFloat(1, id, x, y)) { poll(); return true; }
                // Any other finger is forwarded raw, for Native to hit-test against the table.
                send(action, id, x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                /* Every pointer, not just one: a second finger moving would otherwise be lost. */
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    float x = e.getX(i), y = e.getY(i);
                    // The toggle finger's moves are ignored.
                    if (id == toggleId) continue;
                    if (id == gId) moveGesture(x, y);
                    else if (id == floatId[0]) moveFloat(0, id, x, y);
                    else if (id == floatId[1]) moveFloat(1, id, x, y);
                    else send(action, id, x, y);
                }
                // poll runs after the switch so the drawing follows every move.
                break;
            }
            case MotionEvent.ACTION_UP: case MotionEvent.ACTION_POINTER_UP: {
                int i = e.getActionIndex(), id = e.getPointerId(i);
                float x = e.getX(i), y = e.getY(i);
                // Toggles only when the long press did not fire and the finger lifted still on the
                // button.
                if (id == toggleId) { toggleId = -1; removeCallbacks(longPress); if (!toggleLong && onToggle(x, y)) toggle(); return true; }
                if (id == gId) upGesture(x, y);
                else if (id == floatId[0]) endFloat(0);
                else if (id == floatId[1]) endFloat(1);
                else send(action, id, x, y);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                /* Let go of everything, then tell the native side. */
                toggleId = -1; if (gMode == 1) stopFire(); if (gMode == 2 && gSlot >= 0) tapCtl(gidx[gSlot], HOLD_BASE + gSlot, false); for (int gg = 0; gg < GB.length; gg++) if (glock[gg]) releaseHold(gg);
                // Armed shoulder holds are dropped rather than started.
                for (int gg = 0; gg < NSH; gg++) shWait[gg] = false; releaseShoulderHolds();
                for (int gg = 0; gg < NSH; gg++) releaseCombo(gg);
                // Floating seats are cleared without an UP; the CANCEL below covers them on the
                // Native side.
                gSlot = -1; gId = -1; gMode = 0; floatId[0] = floatId[1] = -1; removeCallbacks(longPress); removeCallbacks(zeroR[0]); removeCallbacks(zeroR[1]);
                // One CANCEL at pointer 0 and position 0 tells Native to drop everything.
                send(action, 0, 0, 0);
                break;
            }
            default:
                // Other actions are consumed without a poll.
                return true;
        }
        // Reads back what Native now reports pressed.
        poll();
        return true;
    }

    /** Fetch pressed buttons and stick positions from the native side; redraw and buzz on changes. */
    private void poll() {
        // Nothing is read while the controls are out of use; apply() has already cleared the
        // state.
        if (!active()) return;
        float ox = sticks[0], oy = sticks[1], rx = sticks[2], ry = sticks[3];
        // Native fills both arrays in place.
        Native.touchControlsState(pressed, sticks);
        // A stick change alone is enough to redraw.
        boolean moved = ox != sticks[0] || oy != sticks[1] || rx != sticks[2] || ry != sticks[3];
        boolean press = false;
        for (int i = 0; i < count; i++) {
            // Any change of press bits also needs a redraw.
            if (pressed[i] != prev[i]) moved = true;
            /* Buzz only on a new press. */
            if ((pressed[i] & ~prev[i]) != 0) press = true;
            // prev is updated for every control, whether it changed or not.
            prev[i] = pressed[i];
        }
        // One buzz per poll, however many controls went down.
        if (press && haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (moved) invalidate();
    }

    /**
     * Scales by the opacity setting, then clamps to 0-255. For example, 0.35 at opacity 0.6 gives
     * round(53.55), which is 54.
     */
    private int alpha(float a) { return Math.max(0, Math.min(255, Math.round(a * 255 * opacity))); }

    @Override protected void onDraw(Canvas canvas) {
        // Draws nothing without an accepted layout, or when not visible outside the editor.
        if (!available || !visible() && !editing) return;
        float dp = getResources().getDisplayMetrics().density;
        // Stroke is 1.6 dp, at least 1.5 px.
        line.setStrokeWidth(Math.max(1.5f, dp * 1.6f));
        // The editor draws the controls plus its overlay, even when the mode would hide them.
        if (editing) { drawControls(canvas); drawEditor(canvas, dp); return; }
        boolean on = active();
        // The toggle button is drawn even while the controls are hidden, so they can be brought
        // back.
        if (button) {
            /* Dimmer when the controls are hidden. */
            float k = on ? 1f : 0.7f;
            // 38.25 and 102 are 15 % and 40 % of 255, dimmed to 70 % while the controls are off.
            fill.setColor(Color.argb(Math.round(38.25f * k), 0, 0, 0));
            canvas.drawCircle(tx, ty, tr, fill);
            line.setColor(Color.argb(Math.round(102f * k), 255, 255, 255));
            canvas.drawCircle(tx, ty, tr, line);
            /* A plain outline of a gamepad, a slash through it when off. */
            rect.set(tx - tr * 0.6f, ty - tr * 0.3f, tx + tr * 0.6f, ty + tr * 0.35f);
            canvas.drawRoundRect(rect, tr * 0.3f, tr * 0.3f, line);
            if (!on) canvas.drawLine(tx - tr * 0.65f, ty + tr * 0.65f, tx + tr * 0.65f, ty - tr * 0.65f, line);
        }
        // Hidden controls stop after the button.
        if (!on) return;
        drawControls(canvas);
        // Floating sticks are drawn last, above the other controls.
        drawFloat(canvas, 0);
        drawFloat(canvas, 1);
    }

    /** A floating stick in use: the ring where the finger came down, the knob where the stick is. */
    private void drawFloat(Canvas canvas, int s) {
        // Only a seat with a stick and a finger on it is drawn.
        if (floatIndex[s] < 0 || floatId[s] < 0) return;
        /* Swipe mode draws a smaller ring and the knob follows the finger's offset. */
        float ring = s == 1 && floatSwipe ? floatRadius[1] * 0.55f : floatRadius[s];
        float px, py;
        // In swipe mode the knob shows the finger's total travel, capped at 0.9 of the ring and
        // scaled to at most 1 in each axis; y is negated to match the stick convention.
        if (s == 1 && floatSwipe) { float vx = floatPrevX[1] - floatStartX[1], vy = floatPrevY[1] - floatStartY[1], m = (float) Math.sqrt(vx * vx + vy * vy), clamp = ring * 0.9f;
            if (m > clamp) { vx *= clamp / m; vy *= clamp / m; } px = vx / clamp; py = -vy / clamp; }
        else { px = sticks[s * 2]; py = sticks[s * 2 + 1]; }
        // Ring and knob are centred on where the finger landed, not on the parked entry.
        line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));
        fill.setColor(Color.argb(alpha(0.22f), 0, 0, 0));
        canvas.drawCircle(floatStartX[s], floatStartY[s], ring, fill);
        canvas.drawCircle(floatStartX[s], floatStartY[s], ring, line);
        // The knob travels up to 0.55 of the ring; y is subtracted because positive stick y points
        // up.
        float r = ring * 0.55f, bx = floatStartX[s] + r * px, by = floatStartY[s] - r * py;
        // An idle knob is dimmer than a deflected one.
        fill.setColor(Color.argb(alpha(px == 0 && py == 0 ? 0.4f : 0.6f), 255, 255, 255));
        canvas.drawCircle(bx, by, ring * 0.45f, fill);
        canvas.drawCircle(bx, by, ring * 0.45f, line);
    }

    /**
     * Paints every control in table order; a lit control gets a white fill and a dark label.
     */
    private void drawControls(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            // Any bit lit counts as pressed, so the d-pad lights when any arm is down.
            boolean on = pressed[i] != 0;
            fill.setColor(on ? Color.argb(alpha(0.55f), 255, 255, 255) : Color.argb(alpha(0.35f), 0, 0, 0));
            line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));
            if (kind[i] == STICK) drawStick(canvas, i);
            else if (kind[i] == DPAD) drawDpad(canvas, i);
            else {
                /* Shoulder buttons are flattened rounded rectangles. */
                if (shape[i] == SHAPE_SHOULDER) {
                    // The shoulder shape is as wide as the circle and 0.62 of its height.
                    rect.set(centerX[i] - radii[i], centerY[i] - radii[i] * 0.62f, centerX[i] + radii[i], centerY[i] + radii[i] * 0.62f);
                    canvas.drawRoundRect(rect, radii[i] * 0.5f, radii[i] * 0.5f, fill);
                    canvas.drawRoundRect(rect, radii[i] * 0.5f, radii[i] * 0.5f, line);
                } else {
                    canvas.drawCircle(centerX[i], centerY[i], radii[i], fill);
                    canvas.drawCircle(centerX[i], centerY[i], radii[i], line);
                }
                text.setColor(on ? Color.argb(alpha(1f), 0, 0, 0) : Color.argb(alpha(1f), 255, 255, 255));
                // Two-letter labels are drawn smaller so they fit.
                text.setTextSize(radii[i] * (label[i].length() > 1 ? 0.72f : 0.95f));
                // Shifting by half of descent plus ascent centres the text vertically on the
                // control.
                canvas.drawText(label[i], centerX[i], centerY[i] - (text.descent() + text.ascent()) / 2f, text);
            }
        }
    }

    /**
     * Editor overlay: picture frame, control outlines, a toolbar of five buttons, and a hint line
     * that follows the current drag.
     */
    private void drawEditor(Canvas canvas, float dp) {
        // Editor colours ignore the opacity setting.
        int w = getWidth(), h = getHeight(); float au = unit(); line.setColor(Color.argb(200, 255, 210, 60));
        /* The picture's frame, filled while it is being dragged. */
        rect.set(picX * w, picY * h, (picX + picW) * w, (picY + picH) * h);
        // The picture frame is filled only while it is being dragged.
        if (groupDragging == PICTURE) { fill.setColor(Color.argb(50, 255, 210, 60)); canvas.drawRect(rect, fill); }
        canvas.drawRect(rect, line);
        for (int i = 0; i < count; i++) {
            /* Floating sticks are outlined at their home point; the dragged control is highlighted. */
            int s = i == floatIndex[0] ? 0 : i == floatIndex[1] ? 1 : -1;
            // A floating seat is outlined at its home point, since its table entry sits off
            // screen.
            boolean sit = s >= 0 && (s == 0 ? floatLeft : floatRight);
            float cx = sit ? homeX[s] : centerX[i], cy = sit ? homeY[s] : centerY[i];
            boolean sel = i == dragKey || sit && dragStick == s;
            // The dragged control or seat is outlined in gold, the others in translucent white.
            line.setColor(sel ? Color.argb(255, 255, 210, 60) : Color.argb(150, 255, 255, 255));
            if (sel) {
                fill.setColor(Color.argb(60, 255, 210, 60)); canvas.drawCircle(cx, cy, radii[i] + au * 4, fill);
            }
            // Outlines sit 4 units outside each control.
            canvas.drawCircle(cx, cy, radii[i] + 4 * au, line);
        }
        // Five buttons 74 units wide with 8-unit gaps, 402 units in all, centred 14 units below
        // the top.
        float bw = 74 * au, bh = 34 * au, g = 8 * au, hbw = TOOL.length * bw + (TOOL.length - 1) * g, tx = (w - hbw) / 2f, ty = 14 * au;
        text.setTextSize(15 * au);
        for (int t = 0; t < TOOL.length; t++) {
            // The rectangles are created here on the first editor draw; editTouch's toolbar test
            // depends on them.
            if (tool[t] == null) tool[t] = new RectF(); tool[t].set(tx, ty, tx + bw, ty + bh);
            // A place button is highlighted when placeY matches it within 0.01.
            boolean active = t <= 2 && Math.abs(placeY - t * 0.5f) < 0.01f;
            // The last (done) button is always gold.
            fill.setColor(t == TOOL.length - 1 ? Color.argb(230, 255, 210, 60) : active ? Color.argb(230, 255, 255, 255) : Color.argb(200, 40, 40, 40));
            canvas.drawRoundRect(tool[t], g, g, fill); line.setColor(Color.argb(220, 255, 255, 255)); canvas.drawRoundRect(tool[t], g, g, line);
            text.setColor(t == TOOL.length - 1 || active ? Color.BLACK : Color.WHITE);
            canvas.drawText(TOOL[t], tool[t].centerX(), tool[t].centerY() - (text.descent() + text.ascent()) / 2f, text);
            tx += bw + g;
        }
        // The hint follows what is grabbed: the stick's size percent, the key's scale percent, the
        // picture, or a general hint.
        text.setTextSize(13 * au); text.setColor(Color.argb(230, 255, 255, 255)); String hint = dragStick >= 0 ? name(floatIndex[dragStick]) + "（浮动）：拖动待机位置，第二根手指缩放（" + (dragStick == 0 ? leftSize : rightSize) + " %）" : dragKey >= 0 ? name(dragKey) + "：拖动移动，第二根手指缩放（" + Math.round(keyScale[dragKey] * 100f) + " %）" : groupDragging == PICTURE ? "画面：拖到黑边区域" : "拖动按键或画面；双指捏合可缩放按键"; canvas.drawText(hint, w / 2f, ty + bh + 22 * au, text);
    }

    /** A control's name for the editor hint. */
    private String name(int c) { return label[c] != null && !label[c].isEmpty() ? label[c] : kind[c] == STICK ? (stick[c] == 0 ? "左摇杆" : "右摇杆") : kind[c] == DPAD ? "十字键" : "按键"; }

    /**
     * A fixed stick draws from its table entry; a floating one draws only its home outline in the
     * editor, or nothing while a finger drives it.
     */
    private void drawStick(Canvas canvas, int i) {
        int s = i == floatIndex[0] ? 0 : i == floatIndex[1] ? 1 : -1;
        if (s >= 0 && (s == 0 ? floatLeft : floatRight)) { if (floatId[s] >= 0) return;   /* drawn by drawFloat while in use */
            // Outside the editor a parked stick is not drawn here.
            if (!editing) return; fill.setColor(Color.argb(alpha(0.1f), 0, 0, 0)); canvas.drawCircle(homeX[s], homeY[s], floatRadius[s], fill);
            line.setColor(Color.argb(alpha(0.28f), 255, 255, 255)); canvas.drawCircle(homeX[s], homeY[s], floatRadius[s], line); return; }
        // The knob reads the seat pair that the stick field selects.
        float px = sticks[stick[i] * 2], py = sticks[stick[i] * 2 + 1];
        // A knob away from centre counts as touched and is drawn brighter.
        boolean touched = px != 0 || py != 0;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(centerX[i], centerY[i], radii[i], fill);
        canvas.drawCircle(centerX[i], centerY[i], radii[i], line);
        // The knob may move 0.55 of the radius; screen y is reversed.
        float r = radii[i] * 0.55f, bx = centerX[i] + r * px, by = centerY[i] - r * py;
        // Idle knobs are grey, touched ones white.
        fill.setColor(touched ? Color.argb(alpha(0.6f), 255, 255, 255) : Color.argb(alpha(0.4f), 90, 90, 90));
        canvas.drawCircle(bx, by, radii[i] * 0.45f, fill);
        canvas.drawCircle(bx, by, radii[i] * 0.45f, line);
    }

    /**
     * A circle with four triangular arms, each lit by its own direction bit.
     */
    private void drawDpad(Canvas canvas, int i) {
        // t is half the width of an arm's base.
        float cx = centerX[i], cy = centerY[i], r = radii[i], t = r * 0.36f;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(cx, cy, r, fill);
        canvas.drawCircle(cx, cy, r, line);
        // Order up, right, down, left, matching successive quarter turns of the up arm.
        long[] dirs = { UP, RIGHT, DOWN, LEFT };
        /* Each arm is the up arm turned: light the ones being pressed, keep the rest faint. */
        for (int d = 0; d < 4; d++) {
            // Each arm tests its own bit in the d-pad's pressed mask.
            boolean on = (pressed[i] & dirs[d]) != 0;
            path.reset();
            // The up arm is a triangle: tip 0.82 r above the centre, base 0.38 r above it, 2t
            // wide.
            float[] p = { 0, -r * 0.82f, t, -r * 0.38f, -t, -r * 0.38f };
            for (int n = 0; n < p.length; n += 2) {
                float x = p[n], y = p[n + 1];
                // (x, y) to (-y, x) turns a quarter clockwise on screen (y down), so the up tip
                // (0, -1) becomes (1, 0), the right arm, for d = 1.
                for (int k = 0; k < d; k++) { float nx = -y, ny = x; x = nx; y = ny; }
                if (n == 0) path.moveTo(cx + x, cy + y); else path.lineTo(cx + x, cy + y);
            }
            // Closed so the fill covers the triangle.
            path.close();
            fill.setColor(Color.argb(alpha(on ? 0.9f : 0.35f), 255, 255, 255));
            canvas.drawPath(path, fill);
        }
    }

    /**
     * The long-press route into settings; it does nothing if no handler was set.
     */
    private void settings() {
        if (openSettings != null) openSettings.run();
    }

    /** Settings rows: mode, opacity, size, vibration, log, show / hide button, floating sticks, gestures, editor. */
    void controlRows(Context context, LinearLayout box) {
        // Mode radios first; the saved mode and the live view are updated together.
        RadioGroup radio = new RadioGroup(context);
        radio.setOrientation(LinearLayout.HORIZONTAL);
        // Ids 4000 + index, so the listener recovers the mode by subtracting 4000.
        for (int i = 0; i < MODE_NAMES.length; i++) { RadioButton o = new RadioButton(context); o.setId(4000 + i);
            o.setText(MODE_NAMES[i]); radio.addView(o); }
        // The current mode is checked before the listener is attached, so building the row saves
        // nothing.
        radio.check(4000 + mode);
        // mode() saves and setMode applies, which runs tell and apply.
        radio.setOnCheckedChangeListener((g, id) -> { int v = id - 4000; mode(context, v); setMode(v); });
        box.addView(radio);

        TextView op = new TextView(context), sc = new TextView(context);
        SeekBar ops = new SeekBar(context), scs = new SeekBar(context);
        CheckBox vib = new CheckBox(context), logs = new CheckBox(context), toggle = new CheckBox(context);
        // Opacity 10-100 % is progress plus 10; for example, opacity 0.6 shows as progress 50.
        ops.setMax(90); ops.setProgress(Math.round(opacity * 100) - 10);
        // Size 60-150 % is progress plus 60; scale 1 shows as progress 40.
        scs.setMax(90); scs.setProgress(Math.round(scale * 100) - 60);
        ops.setKeyProgressIncrement(5); scs.setKeyProgressIncrement(5);
        vib.setText("按下时振动"); vib.setChecked(haptics);
        // The log setting is only stored here; showLog reads it back.
        logs.setText("在游戏上显示日志"); logs.setChecked(showLog(context));
        toggle.setText("显示/隐藏按钮（顶部中央）"); toggle.setChecked(button);
        // Updates the saved flag, the field and the drawn state.
        toggle.setOnCheckedChangeListener((b, on) -> setToggleButton(on));

        // Labels are rebuilt from the sliders, so they always match what is applied.
        Runnable labels = () -> { op.setText("不透明度 " + (ops.getProgress() + 10) + " %");
                              sc.setText("大小 " + (scs.getProgress() + 60) + " %"); };
        // Run once so the labels are filled before the first change.
        labels.run();

        SeekBar.OnSeekBarChangeListener apply = new SeekBar.OnSeekBarChangeListener() {
            // Shared by both sliders; each change re-reads both, so either slider applies both
            // values.
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) {
                labels.run();
                // Opacity only needs a redraw.
                opacity = (ops.getProgress() + 10) / 100f;
                float s = (scs.getProgress() + 60) / 100f;
                // Size needs a full relayout, so it runs only when the size actually changed.
                if (s != scale) { scale = s; layout(getWidth(), getHeight()); }
                // Every step of a drag saves.
                invalidate(); save();
            }
            @Override public void onStartTrackingTouch(SeekBar b) {}
            @Override public void onStopTrackingTouch(SeekBar b) {}
        };
        ops.setOnSeekBarChangeListener(apply);
        scs.setOnSeekBarChangeListener(apply);
        // Takes effect on the next press.
        vib.setOnCheckedChangeListener((b, on) -> { haptics = on; save(); });
        // Written straight to preferences; the view keeps no field for it.
        logs.setOnCheckedChangeListener((b, on) -> prefs().edit().putBoolean("log", on).commit());

        Button reset = new Button(context);
        reset.setText("重置按键");
        // Sets the sliders to 60 % opacity and 100 % size, which their listeners apply and save;
        // the other settings are not touched.
        reset.setOnClickListener(view -> { ops.setProgress(50); scs.setProgress(40); vib.setChecked(true); });

        box.addView(op);
        box.addView(ops);
        box.addView(sc);
        box.addView(scs);
        box.addView(vib);
        box.addView(logs);
        box.addView(toggle);

        /* Floating sticks: the stick starts where the finger comes down. */
        CheckBox flr = new CheckBox(context); flr.setText("右摇杆：右侧任意位置按下为原点（浮动）"); flr.setChecked(floatRight);
        // The swipe flag is only read on moves, so no relayout is needed.
        CheckBox fsw = new CheckBox(context); fsw.setText("右摇杆：滑动式（滑多少转多少，停手即停）"); fsw.setChecked(floatSwipe);
        // Saved at once.
        fsw.setOnCheckedChangeListener((b, on) -> { floatSwipe = on; save(); });
        CheckBox fll = new CheckBox(context); fll.setText("左摇杆：按下点为起点（浮动）"); fll.setChecked(floatLeft);
        // The seat's pointer is cleared so a finger on the old stick no longer drives it; the
        // relayout then parks or places the stick.
        fll.setOnCheckedChangeListener((b, on) -> { floatLeft = on; save(); floatId[0] = -1; relayout(); });
        Button keys = new Button(context);
        keys.setText("按键手势设置…（连发 / 长按锁定）");
        // Opens the per-button gesture dialog.
        keys.setOnClickListener(view -> gesturePage(context));
        // Same steps as the left seat, for the right.
        flr.setOnCheckedChangeListener((b, on) -> { floatRight = on; save(); floatId[1] = -1; relayout(); });
        TextView fz = new TextView(context), fsp = new TextView(context);
        SeekBar fzs = new SeekBar(context), fspc = new SeekBar(context);
        /* Zone 30-100 %, right stick size 60-150 %. */
        fzs.setMax(70); fzs.setProgress(Math.max(0, Math.min(70, floatZone - 30)));
        // Right stick size 60-150 % as progress plus 60, clamped in case the saved value is
        // outside that range.
        fspc.setMax(90); fspc.setProgress(Math.max(0, Math.min(90, rightSize - 60)));
        fzs.setKeyProgressIncrement(5); fspc.setKeyProgressIncrement(5);
        // Labels show the zone and the right stick size as percents.
        Runnable flab = () -> { fz.setText("浮动生效区域：屏幕右侧 " + (fzs.getProgress() + 30) + " %");
                                fsp.setText("右摇杆大小 " + (fspc.getProgress() + 60) + " %"); };
        flab.run();
        SeekBar.OnSeekBarChangeListener fwatch = new SeekBar.OnSeekBarChangeListener() {
            // Both values are re-read from their sliders; the relayout runs whether the right
            // stick floats or is fixed, since both use its size.
            @Override public void onProgressChanged(SeekBar b, int p, boolean u) { flab.run(); floatZone = fzs.getProgress() + 30; rightSize = fspc.getProgress() + 60; save(); relayout(); }
            @Override public void onStartTrackingTouch(SeekBar b) {} @Override public void onStopTrackingTouch(SeekBar b) {}
        };
        fzs.setOnSeekBarChangeListener(fwatch); fspc.setOnSeekBarChangeListener(fwatch);
        /* Swipe sensitivity 1-15. */
        TextView fse = new TextView(context); SeekBar fsb = new SeekBar(context); fsb.setMax(14); fsb.setProgress(Math.max(0, Math.min(14, floatSens - 1))); fsb.setKeyProgressIncrement(1);
        // Sensitivity 1-15 is progress plus 1.
        Runnable slab = () -> fse.setText("滑动灵敏度 ×" + (fsb.getProgress() + 1) + "（越大越跟手）");
        // Each change saves; moveFloat reads floatSens on every swipe.
        slab.run(); fsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar b, int p, boolean u) { slab.run(); floatSens = fsb.getProgress() + 1; save(); } @Override public void onStartTrackingTouch(SeekBar b) {} @Override public void onStopTrackingTouch(SeekBar b) {} });
        // Row order in the settings box; reset comes last.
        box.addView(flr); box.addView(fll); box.addView(fsw); box.addView(keys); box.addView(fz); box.addView(fzs); box.addView(fsp); box.addView(fspc); box.addView(fse); box.addView(fsb); box.addView(reset);
        // Opens the layout editor, which requires that a layout has already run.
        Button edit = new Button(context); edit.setText("编辑按键布局…"); edit.setOnClickListener(v -> startEditLayout()); box.addView(edit);
    }
    /**
     * Read by code outside the view; only the log checkbox writes it.
     */
    static boolean showLog(Context context) {
        return Prefs.open(context, "touch_controls").getBoolean("log", false);
    }

    /**
     * Global settings with no profile suffix, unlike saveLayout's entries.
     */
    private void save() {
        // rightSize goes out under both "floatSize" and "rightSize", so the constructor's fallback
        // read stays in step.
        prefs().edit().putFloat("opacity", opacity).putFloat("scale", scale)
            .putBoolean("haptics", haptics)
            .putBoolean("floatRight", floatRight).putBoolean("floatLeft", floatLeft).putBoolean("floatSwipe", floatSwipe).putInt("floatSens", floatSens).putInt("floatZone", floatZone).putInt("floatSize", rightSize).putInt("rightSize", rightSize).putInt("leftSize", leftSize).putBoolean("customPos", customPos).putInt("lpx", lpx).putInt("lpy", lpy).putInt("rpx", rpx).putInt("rpy", rpy).commit();
    }

    /** Per-button swipe gestures: auto-repeat and hold for A B X Y, direction combos for the shoulders. */
    private void gesturePage(Context context) {
        // Builds a scrolling dialog. Face buttons get two checkboxes for the swipe bits, shoulders
        // get four buttons that cycle each direction's target; every change is saved at once.
        LinearLayout box = new LinearLayout(context); box.setOrientation(LinearLayout.VERTICAL);
        // 14 dp padding, also used for header spacing and the separator height.
        int pad = Math.round(14 * getResources().getDisplayMetrics().density); box.setPadding(pad, pad, pad, pad);
        for (int g = 0; g < GB.length; g++) {
            TextView head = new TextView(context); head.setText(GN[g]); head.setTextSize(16); head.setPadding(0, pad, 0, 0); box.addView(head);
            // For face slots, b = 0 and 1 give bits 1 and 2, the GM_AUTO and GM_HOLD values.
            if (g < NSH) for (int b = 0; b < 2; b++) {
                final int bit = 1 << b; CheckBox opt = new CheckBox(context);
                opt.setText(b == 0 ? "上滑：连发" : "下滑：长按锁定");
                opt.setChecked((gmask[g] & bit) != 0); final int gg = g;
                // Sets or clears only this bit, and saves under "gest" plus the button name.
                opt.setOnCheckedChangeListener((v, on) -> { gmask[gg] = on ? (gmask[gg] | bit) : (gmask[gg] & ~bit); prefs().edit().putInt("gest" + GN[gg], gmask[gg]).commit(); });
                box.addView(opt);
            } else {
                /* A shoulder button's row: tap to cycle each direction's target. */
                final int c = g - NSH; String[] dl = { "上滑 → ", "下滑 → ", "左滑 → ", "右滑 → " };
                // Directions in DU, DD, DL, DR order, matching combo's second index.
                for (int d = 0; d < 4; d++) { final int dd = d; Button o = new Button(context);
                    o.setText(dl[d] + CN[combo[c][d]]); o.setAllCaps(false);
                    final int gg = g; o.setOnClickListener(v -> {
                        // Cycles through CN's six entries, from hold back to none.
                        combo[c][dd] = (combo[c][dd] + 1) % CN.length; o.setText(dl[dd] + CN[combo[c][dd]]);
                        // The whole direction row is saved as four comma-separated indices, the
                        // format the constructor parses.
                        prefs().edit().putString("combo3" + GN[gg], combo[c][0] + "," + combo[c][1] + "," + combo[c][2] + "," + combo[c][3]).commit();
                    }); box.addView(o); }
            }
            // A thin separator after the last face button divides the face rows from the shoulder
            // rows.
            if (g == NSH - 1) { View sep = new View(context); sep.setBackgroundColor(0x22FFFFFF); sep.setMinimumHeight(Math.max(1, pad / 7)); box.addView(sep); }
        }
        TextView note = new TextView(context); note.setText("肩键：按住该键向某方向滑，就额外按住对应按键（如 L + 上滑 = L+Y），松手两个都放开。选「长按」时，该方向滑一下松手后肩键本身会保持按下，再点该肩键解除。点按钮循环切换 无 / A / B / X / Y / 长按。"); note.setTextSize(12); note.setPadding(pad, pad, 0, 0); note.setTextColor(0x99FFFFFF); box.addView(note);
        ScrollView sv = new ScrollView(context); sv.addView(box);
        // Changes are already saved, so the done button only closes the dialog.
        new AlertDialog.Builder(context).setTitle("按键手势（滑动触发）").setView(sv).setPositiveButton("完成", null).show();
    }
}
