/*
 * Runs an in-game settings overlay: a dimming scrim, with a tabbed settings sheet that slides in
 * from the end edge while the game keeps running. open(), showTab() and restyle() each empty the
 * content column and call build(), which redraws the tab bar and fills the column for the current
 * tab. look() then applies the saved panel size and text scale, and refresh() polls native status
 * every half second, but only while the Perf tab is shown. Controller keys, hat and stick become
 * one held direction with auto-repeat that drives move(), and a global focus listener draws a ring
 * on the focused view inside the sheet. Setting changes are saved to Prefs and, in a running game,
 * usually sent to Native at once.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The in-game side panel: a scrim plus a sheet sliding in from the end edge,
 * with tabs of settings. The game keeps running behind it. A controller walks
 * it through {@link #padKey} and {@link #padMotion}.
 */
final class SidePanel extends FrameLayout {
    /** Tab titles, in tab index order. */
    static final String[] TAB_NAMES = {"性能", "显示", "操控", "通用"};
    /**
     * These indices are positions in TAB_NAMES and in the tab bar's first four children; build()
     * switches on them, and tabTextSize reads children 0 to 3 as tabs.
     */
    private static final int TAB_PERF = 0;
    private static final int TAB_DISPLAY = 1;
    private static final int TAB_CONTROLS = 2;
    private static final int TAB_GENERAL = 3;

    /**
     * Rows the owner adds to the content column. picture() calls position() at the end of the
     * Display tab, and controls() calls controls() under the on-screen keys heading.
     */
    interface Rows {
        void position(LinearLayout into);
        /** The touch-control rows. */
        void controls(LinearLayout into);
    }

    /**
     * The sheet is the sliding container and the boundary inside() tests against. tabs holds the
     * tab labels and then the close button. box is the content column inside scroll, emptied and
     * refilled on every rebuild.
     */
    private final Activity act;
    private final Rows rows;
    private final View sheet;
    private final LinearLayout tabs;
    private final LinearLayout box;
    private final ScrollView scroll;
    /**
     * Views refresh() writes to. build() sets them to null before every rebuild, so they only ever
     * point at views of the Perf tab currently shown.
     */
    private TextView lsfgNow;
    private TextView fpsNow;
    private RadioGroup caps;

    /**
     * Run at the start of every open() that actually opens, before any content is built.
     */
    Runnable onOpen;
    private boolean open;
    /**
     * Not reset by close(), so the panel reopens on the last tab shown.
     */
    private int tab = TAB_PERF;

    /** Controller key codes for confirm and back; see {@link #padButtons}. */
    private int confirm = KeyEvent.KEYCODE_BUTTON_B;
    /**
     * The defaults are confirm on BUTTON_B (line above) and back on BUTTON_A; padButtons replaces
     * both.
     */
    private int back = KeyEvent.KEYCODE_BUTTON_A;

    // --- held direction with auto-repeat ------------------------------------

    /** The direction held right now, and the stick's (one key at a time). */
    private int heldDir = 0;
    /**
     * stickHeld is the last direction padMotion derived from the hat or stick. heldDir is the
     * direction press() is repeating, whether it came from a key or the stick.
     */
    private int stickHeld = 0;
    /**
     * Number of auto-repeat steps since the last press; it picks the delay from
     * PadPanel.repeatDelay.
     */
    private int repeats;
    /**
     * A single instance, so removeCallbacks(repeat) can cancel the pending repeat.
     */
    private final Runnable repeat = this::repeatTick;

    /**
     * Builds the fixed view tree once: a full-size scrim underneath, and the sheet (tab bar above
     * a scroll view holding box) at the end edge. The content stays empty until open().
     */
    SidePanel(Activity act, Rows rows) {
        super(act);
        this.act = act;
        this.rows = rows;
        float density = act.getResources().getDisplayMetrics().density;

        // Tapping the scrim closes the panel.
        View scrim = new View(act);
        scrim.setBackgroundColor(0x66000000);
        scrim.setOnClickListener(v -> close());
        // The scrim is added before the sheet, so the sheet draws on top and only touches outside
        // it reach the scrim.
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * density);
        box.setPadding(pad, pad, pad, pad);

        scroll = new ScrollView(act);
        scroll.addView(box);

        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(0xF0202124);

        tabs = new LinearLayout(act);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(0xFF2D2D31);
        sheet.addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 gives the scroll view whatever height the tab bar leaves.
        sheet.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // The screen width is passed so PanelLook can size the sheet relative to the display.
        int sw = act.getResources().getDisplayMetrics().widthPixels;
        LayoutParams sp = new LayoutParams(PanelLook.widthPx(Prefs.panelSize(act), density, sw),
                LayoutParams.MATCH_PARENT, Gravity.END);
        addView(sheet, sp);
        // Assigned after adding, because the local variable of the same name shadows the field
        // above.
        this.sheet = sheet;

        // Outline the focused view for controller navigation.
        getViewTreeObserver().addOnGlobalFocusChangeListener(this::updateFocusLook);

        // Hidden until the first open(); close() hides it again at the end of its slide-out.
        setVisibility(GONE);
    }

    /** Sets the confirm and back key codes. */
    void padButtons(int[] cb) {
        // cb[0] is the confirm key code and cb[1] the back key code, so the array needs at least
        // two entries.
        confirm = cb[0];
        back = cb[1];
    }

    boolean isOpen() {
        return open;
    }

    void toggle() {
        if (open) {
            close();
        } else {
            open();
        }
    }

    /** Open from the controller: a controller can only walk what it can
     *  find, so it must always find something lit up. */
    void padToggle() {
        // Differs from toggle() only in the posted ensureFocus. It runs after open()'s own posted
        // focusFirst, and unlike that one it also acts in touch mode, pulling focus out of touch
        // mode onto the active tab.
        if (open) {
            close();
        } else {
            open();
            post(this::ensureFocus);
        }
    }

    void open() {
        // Opening twice is a no-op, so onOpen and the rebuild run once per open.
        if (open) {
            return;
        }
        open = true;
        if (onOpen != null) {
            onOpen.run();
        }
        // build() only adds views, so without clearing, the rows from the previous open would stay
        // above the new ones.
        box.removeAllViews();
        build();
        look();
        setVisibility(VISIBLE);
        // Starts the sheet shifted by its full width, off-screen past the end edge, then slides it
        // to 0 over 180 ms. The width read here is the one look() has just set.
        sheet.setTranslationX(sheet.getLayoutParams().width);
        sheet.animate().translationX(0).setDuration(180).start();
        // A controller-opened panel must come up with something lit up, or the
        // D-pad has nowhere to go; a touchscreen must not be handed a ring.
        post(() -> {
            // Checked again because the panel can be closed before the posted code runs.
            if (open && !isInTouchMode()) {
                focusFirst();
            }
        });
        // Start the periodic status refresh.
        removeCallbacks(tick);
        // refresh() reschedules tick itself, so removing any pending tick first keeps a single
        // polling chain. close() never removes tick; the next tick sees open false and stops
        // without rescheduling.
        refresh();
    }

    void close() {
        if (!open) {
            return;
        }
        // Clearing the held directions and the pending repeat keeps a direction held at close time
        // from moving the focus after a reopen.
        open = false;
        stickHeld = 0;
        heldDir = 0;
        removeCallbacks(repeat);
        // Hides only at the end of the 150 ms slide, and only if the panel was not reopened
        // meanwhile, so a quick reopen is not hidden by the old end action.
        sheet.animate().translationX(sheet.getLayoutParams().width)
                .setDuration(150).withEndAction(() -> {
                    if (!open) {
                        setVisibility(GONE);
                    }
                }).start();
    }

    // --- input, as the panel owns it ----------------------------------------

    /**
     * A key while the panel is open. Directions move the highlight (see
     * {@link #move}); BACK is left to the caller.
     */
    boolean padKey(KeyEvent e) {
        int code = e.getKeyCode();
        // BACK is left to the caller by returning false; every other key is consumed while the
        // panel is open, even one it does nothing with.
        if (code == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // down counts only the first ACTION_DOWN of a press. The key's own repeats are ignored
        // because the panel makes its own repeat in repeatTick.
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0;
        boolean up = e.getAction() == KeyEvent.ACTION_UP;

        // Direction keys are handled on both edges: down starts the move and its repeat, up stops
        // them.
        int dir = PadPanel.ofKey(code);
        if (dir != 0) {
            if (down) {
                press(dir);
            } else if (up) {
                release(dir);
            }
            return true;
        }
        // Other keys act on their first down only; their up and repeat events are still consumed.
        if (!down) {
            return true;
        }

        View focused = findFocus();
        // loose means nothing is focused, or the view is in touch mode where focus is not shown.
        // In that case the first confirm or shoulder press lights something up instead of acting
        // on a view the user cannot see.
        boolean loose = focused == null || isInTouchMode();
        if (code == back) {
            close();
        } else if (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1) {
            if (loose) {
                ensureFocus();
            }
            // L1 passes -1 and R1 passes +1 to PadPanel.tab along with the tab count, which gives
            // the new index. showTab then rebuilds the content.
            showTab(PadPanel.tab(tab, code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1, TAB_NAMES.length));
        } else if (code == confirm || code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER) {
            if (loose) {
                ensureFocus();
            } else {
                activate();
            }
        }
        return true;
    }

    /**
     * The hat, or else the left stick, as one held direction.
     */
    boolean padMotion(MotionEvent e) {
        // Only ACTION_MOVE carries axis updates; other actions are consumed with no effect.
        if (e.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // The hat is read first, and the left stick only when the hat gives no direction. The
        // currently held direction is passed in, so PadPanel.stick can take it into account.
        int dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_HAT_X),
                e.getAxisValue(MotionEvent.AXIS_HAT_Y), stickHeld);
        if (dir == 0) {
            dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_X),
                    e.getAxisValue(MotionEvent.AXIS_Y), stickHeld);
        }
        // An unchanged direction does nothing, so the steady flow of move events from a held stick
        // does not restart the repeat.
        if (dir == stickHeld) {
            return true;
        }
        // On a change the old direction is released before the new one is pressed. Example: stick
        // from up (1) to right (4): release(1) clears heldDir and the repeat, then press(4) steps
        // right once and schedules a new repeat. Returning to centre (0) only releases.
        if (stickHeld != 0) {
            release(stickHeld);
        }
        stickHeld = dir;
        if (dir != 0) {
            press(dir);
        }
        return true;
    }

    /**
     * A press of the direction already held is ignored, so a key and the stick pointing the same
     * way do not double-step.
     */
    private void press(int dir) {
        if (dir == heldDir) {
            return;
        }
        // Moves once at once, then schedules the first repeat after PadPanel.repeatDelay(0).
        heldDir = dir;
        repeats = 0;
        move(dir);
        removeCallbacks(repeat);
        postDelayed(repeat, PadPanel.repeatDelay(0));
    }

    private void release(int dir) {
        // Only the held direction is released. Example: holding down (2) and then pushing the
        // stick up (1) makes heldDir 1, so the later key-up of down leaves the up repeat running.
        if (dir == heldDir) {
            heldDir = 0;
            removeCallbacks(repeat);
        }
    }

    private void repeatTick() {
        // The repeat chain ends here once the panel closes or the direction is released.
        if (!open || heldDir == 0) {
            return;
        }
        move(heldDir);
        // The pre-increment means the second step waits repeatDelay(1), the third repeatDelay(2),
        // and so on.
        postDelayed(repeat, PadPanel.repeatDelay(++repeats));
    }

    /** One step of the highlight (1 up, 2 down, 3 left, 4 right). Left and
     *  right first adjust a slider or a radio group; otherwise the focus moves,
     *  and at the top or bottom edge the list scrolls by a third. */
    private void move(int dir) {
        // Directions are 1 up, 2 down, 3 left, 4 right; any other non-zero value falls through to
        // FOCUS_RIGHT below.
        View focused = findFocus();
        boolean loose = focused == null || isInTouchMode();
        // Left and right go to the focused control first, and fall back to moving focus only when
        // that control does not take the step.
        if (!loose && (dir == 3 || dir == 4)) {
            int key = dir == 3 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
            // A synthetic DPAD key makes the seek bar step by its key progress increment, firing
            // its change listener as a user change would.
            if (focused instanceof SeekBar) {
                focused.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                return;
            }
            // stepRadio returns false at the edge of a horizontal group, and the code then falls
            // through to the focus move.
            if (focused instanceof RadioButton
                    && focused.getParent() instanceof RadioGroup
                    && stepRadio((RadioGroup) focused.getParent(), focused,
                            dir == 4 ? 1 : -1)) {
                return;
            }
        }
        // With nothing lit, a direction only lights something up and does not move.
        if (loose) {
            ensureFocus();
            return;
        }
        int focusDir = dir == 1 ? View.FOCUS_UP
                : dir == 2 ? View.FOCUS_DOWN
                : dir == 3 ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
        // focusSearch can return views outside the panel, such as the game view behind it, so the
        // focus is kept inside the sheet.
        View next = focused.focusSearch(focusDir);
        if (next != null && inside(next)) {
            next.requestFocus();
            return;
        }
        // With no target up or down, the list scrolls by a third of the scroll view's height, e.g.
        // 300 px for a 900 px viewport. Left or right with no target does nothing.
        if (focusDir == View.FOCUS_UP || focusDir == View.FOCUS_DOWN) {
            scroll.smoothScrollBy(0, (focusDir == View.FOCUS_UP ? -1 : 1)
                    * scroll.getHeight() / 3);
        }
    }

    /** Steps a radio group's choice to the next usable child; true when the
     *  step was taken here. */
    private boolean stepRadio(RadioGroup group, View from, int step) {
        // A child is usable only if it is an enabled, visible RadioButton. PadPanel.step searches
        // the usable array from here in the step direction and returns here when no usable child
        // exists that way.
        int n = group.getChildCount();
        boolean[] usable = new boolean[n];
        for (int i = 0; i < n; i++) {
            View child = group.getChildAt(i);
            usable[i] = child instanceof RadioButton && child.isEnabled() && child.getVisibility() == View.VISIBLE;
        }
        View checkedChild = group.getCheckedRadioButtonId() != View.NO_ID
                ? group.findViewById(group.getCheckedRadioButtonId()) : null;
        // Vertical groups step from the checked button, so left and right change the choice
        // wherever the focus sits in the group. Horizontal groups, or a vertical one with nothing
        // checked, step from the focused button.
        int here = group.getOrientation() == LinearLayout.VERTICAL && checkedChild != null
                ? group.indexOfChild(checkedChild) : group.indexOfChild(from);
        int next = PadPanel.step(usable, here, step);
        // At the edge a vertical group still reports the step as taken, so left and right never
        // leave it; a horizontal group returns false so move() can move the focus on.
        if (next == here) {
            // At an edge: a vertical group keeps the step, a horizontal one
            // lets the focus move on.
            return group.getOrientation() == LinearLayout.VERTICAL;
        }
        // Clicking checks the new choice, the same as a tap.
        View target = group.getChildAt(next);
        // Focus is moved first so the ring follows the choice. The click checks the button and
        // fires the group's listener, which may save a setting and call restyle.
        target.requestFocus();
        target.performClick();
        return true;
    }

    /** Confirm: clicks the focused view; sliders are skipped. */
    private void activate() {
        View focused = findFocus();
        // Sliders change only through left and right in move(); confirm on one does nothing.
        if (focused == null || focused instanceof SeekBar) {
            return;
        }
        focused.performClick();
    }

    private boolean inside(View v) {
        // Walks up the parents until a parent is not a View. Views in dialogs or in the game never
        // reach the sheet, so they count as outside.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p == sheet) {
                return true;
            }
        }
        return false;
    }

    /** Lights up the active tab and then the first control, when nothing
     *  has controller focus yet. */
    private void ensureFocus() {
        // Does nothing when closed, or when a view already shows focus outside touch mode.
        if (!open || (findFocus() != null && !isInTouchMode())) {
            return;
        }
        // requestFocusFromTouch on the active tab leaves touch mode so the focus becomes visible;
        // focusFirst then moves it on to the first control.
        View tab = tabs.getChildAt(this.tab);
        if (tab != null) {
            tab.requestFocusFromTouch();
        }
        focusFirst();
    }

    private void focusFirst() {
        // The first focusable in the content, in forward order. An empty tab content falls back to
        // the active tab in the bar.
        ArrayList<View> all = box.getFocusables(FOCUS_FORWARD);
        View first = all.isEmpty() ? tabs.getChildAt(tab) : all.get(0);
        if (first != null) {
            first.requestFocus();
        }
    }

    /** The view currently carrying the focus ring. */
    private View lit;

    /** Moves the focus ring to the newly focused view inside the sheet. */
    private void updateFocusLook(View old, View now) {
        // The old ring is cleared on every focus change, including focus leaving the sheet or the
        // view entering touch mode, so at most one view carries the ring.
        if (lit != null) {
            lit.setForeground(null);
            lit = null;
        }
        if (now == null || !inside(now) || isInTouchMode()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // A translucent fill with a 2.5 dp stroke in FOCUS and 6 dp corners, scaled by density so
        // it looks the same on every screen.
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(0x26FFD54F);
        ring.setStroke(Math.round(2.5f * density), FOCUS);
        ring.setCornerRadius(6 * density);
        // A foreground, not a padding: the row must not change height by being
        // looked at.
        now.setForeground(ring);
        lit = now;
    }

    /** Focus ring and active tab colour. */
    private static final int FOCUS = 0xFFFFD54F;

    /** Lets the controller's confirm and back keys answer a dialog, and gives
     *  its negative button the focus. */
    private AlertDialog padDialog(AlertDialog dialog) {
        // The key listener sees keys before the dialog's own handling. Confirm and back are
        // consumed on both down and up so nothing else reacts to them; other keys return false and
        // keep their normal dialog navigation.
        dialog.setOnKeyListener((d, code, e) -> {
            if (code != confirm && code != back) {
                return false;
            }
            // Act on the first down only.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                if (code == back) {
                    // Cancel closes the dialog as its negative path would, with no choice saved.
                    d.cancel();
                } else {
                    // Confirm presses the focused item as a D-pad centre press.
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                }
            }
            return true;
        });
        // getButton finds the button only once the dialog is shown, which is why callers pass in
        // the result of show(). Outside touch mode the first confirm then presses the negative
        // button.
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negative != null && !isInTouchMode()) {
            negative.requestFocus();
        }
        return dialog;
    }

    /**
     * Rebuilds the tab bar: one tab per name, then a close button.
     */
    private void tabBar() {
        tabs.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Tab height follows the panel row size but is never below 48 dp.
        int touch = PanelLook.rowPx(Prefs.panelSize(act), density);
        touch = Math.max(Math.round(48 * density), touch);
        int pad = Math.round(4 * density);

        // Each tab has width 0 and weight 1, so the four share the width left after the square
        // close button.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            boolean active = i == tab;
            TextView t = new TextView(act);
            t.setText(TAB_NAMES[i]);
            t.setGravity(Gravity.CENTER);
            t.setMaxLines(1);
            t.setIncludeFontPadding(false);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            t.setPadding(pad, 0, pad, 0);
            t.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The active tab: black on the focus colour.
            t.setTextColor(active ? 0xFF000000 : 0xFFE8EAED);
            t.setBackgroundColor(active ? FOCUS : 0);
            // The selected state marks the active tab for views and accessibility services that
            // read it; the description below also says so.
            t.setSelected(active);
            t.setFocusable(true);
            final int index = i;
            t.setOnClickListener(v -> showTab(index));
            // E.g. with tab 0 active, the first label reads "性能 tab, 1 of 4, selected".
            t.setContentDescription((TAB_NAMES[i]) + " tab, " + (i + 1) + " of "
                    + TAB_NAMES.length + (i == this.tab ? ", selected" : ""));
            tabs.addView(t, new LinearLayout.LayoutParams(0, touch, 1));
        }
        // The close button at the end of the bar.
        TextView close = new TextView(act);
        close.setText("✕");
        close.setGravity(Gravity.CENTER);
        close.setTextSize(18);
        close.setTextColor(0xFFE8EAED);
        close.setFocusable(true);
        close.setOnClickListener(v -> close());
        close.setContentDescription("关闭面板，返回游戏");
        tabs.addView(close, new LinearLayout.LayoutParams(touch, touch));
        // The tab widths are known only after layout.
        tabs.post(this::tabTextSize);
    }

    /**
     * Shrinks all tab labels together until the widest fits, in half steps,
     * never below 10sp.
     */
    private void tabTextSize() {
        // Skips until the bar holds more than the four tabs, that is, until the close button has
        // been added.
        if (tabs.getChildCount() <= TAB_NAMES.length) {
            return;
        }
        // scaledDensity converts sp to pixels, so the 16 sp measurement matches the labels. Every
        // name is measured in bold, so a label still fits when its tab becomes active.
        float density = getResources().getDisplayMetrics().scaledDensity;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(16 * density);
        float size = 16;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            TextView t = (TextView) tabs.getChildAt(i);
            int avail = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
            float need = paint.measureText(TAB_NAMES[i]);
            // Example: 120 px available and 150 px needed gives 16 × 120 / 150 = 12.8. A tab not
            // yet laid out (0 px) is skipped.
            if (avail > 0 && need > avail) {
                size = Math.min(size, 16 * avail / need);
            }
        }
        // Floor to the nearest half point, so the snapped size still fits.
        size = Math.max(10, (float) Math.floor(size * 2) / 2);
        // One shared size for all four labels, so the bar keeps an even look.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            ((TextView) tabs.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    // --- tabs / content -----------------------------------------------------

    private void showTab(int t) {
        // Ignored while closed and for the tab already shown.
        if (!open || t == tab) {
            return;
        }
        tab = t;
        box.removeAllViews();
        build();
        look();
        // A new tab always starts at the top; only restyle keeps the scroll place.
        scroll.scrollTo(0, 0);
        if (!isInTouchMode()) {
            focusFirst();
        }
        // On the Perf tab this starts the polling again. On other tabs it returns early, so a
        // pending tick finds the wrong tab and ends the chain.
        refresh();
    }

    /** Apply the panel size and text size to the sheet and every view already built. */
    private void look() {
        float density = getResources().getDisplayMetrics().density;
        int size = Prefs.panelSize(act);
        int sw = getResources().getDisplayMetrics().widthPixels;
        // Recomputed so a change of panel size takes effect on rebuild; a new layout is requested
        // only when the width differs.
        int w = PanelLook.widthPx(size, density, sw);
        if (sheet.getLayoutParams().width != w) {
            sheet.getLayoutParams().width = w;
            sheet.requestLayout();
        }
        // Only the content column is scaled; the tab bar keeps its own sizes and the shrink of
        // tabTextSize.
        look(box, PanelLook.textScale(Prefs.panelText(act)), PanelLook.rowPx(size, density));
    }

    private static void look(View v, float scale, int row) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Multiplies the view's current pixel size. Every caller empties and rebuilds box
            // before look(), so each view is scaled once and the factor never compounds.
            if (scale != 1f) {
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * scale);
            }
            // Only a minimum: a row with larger text may still grow past it.
            if (v instanceof Button || v instanceof CompoundButton) {
                // Buttons, checkboxes and radio buttons get at least the row height as a touch
                // target; plain text rows do not.
                t.setMinHeight(row);
            }
        } else if (v instanceof SeekBar) {
            v.setMinimumHeight(row);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                look(g.getChildAt(i), scale, row);
            }
        }
    }

    /** Rebuild the open panel at the new look, keeping the place and the focus. */
    private void restyle(int focusId) {
        // Deferred with post, so the group or dialog whose listener called restyle is not removed
        // while that listener is still running.
        post(() -> {
            if (!open) {
                return;
            }
            // The scroll place is read before the content is replaced, since emptying box resets
            // it.
            int y = scroll.getScrollY();
            box.removeAllViews();
            build();
            look();
            // Posted again because the new content has no height until laid out; scrolling earlier
            // would be clamped.
            scroll.post(() -> {
                scroll.scrollTo(0, y);
                // Rebuilt views reuse fixed ids, so the id of the clicked row or radio button
                // finds its new counterpart. 0 means no focus to restore.
                View kept = focusId != 0 ? box.findViewById(focusId) : null;
                if (kept != null) {
                    kept.requestFocus();
                }
            });
            refresh();
        });
    }

    private TextView head(String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextSize(15);
        // The top padding separates sections; the view is returned so callers can retitle it
        // later, as the DRS slider does through drsHead::setText.
        int top = Math.round(18 * getResources().getDisplayMetrics().density);
        t.setPadding(0, top, 0, 0);
        box.addView(t);
        return t;
    }

    private TextView note(String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(0xFFCCCCCC);
        box.addView(t);
        return t;
    }

    private String game() {
        // A missing title_id extra becomes the string "null" rather than null, so every Prefs and
        // Profile lookup gets a non-null key.
        return String.valueOf(act.getIntent().getStringExtra("title_id"));
    }

    private void build() {
        // The tab bar is rebuilt on every build so the highlighted tab matches tab.
        tabBar();
        // The Perf tab's live views; null while another tab is shown.
        lsfgNow = null;
        fpsNow = null;
        caps = null;
        // The other tabs return from their own builders; only the Perf tab continues below.
        switch (tab) {
            case TAB_DISPLAY: display(); return;
            case TAB_CONTROLS: controls(); return;
            case TAB_GENERAL: general(); return;
            default: break;
        }

        head("帧率上限");
        caps = new RadioGroup(act);
        // Limited games choose among PACE_CAPS, with ids 3000 + index. All other games choose
        // among FPS_CAPS, with ids 2000 + index. Each listener subtracts its base to get back the
        // array index.
        if (Prefs.limited(game())) {
            int saved = Prefs.paceCap(act, game());
            for (int i = 0; i < Prefs.PACE_CAPS.length; i++) {
                RadioButton b = new RadioButton(act);
                b.setId(3000 + i);
                b.setText(Prefs.paceLabel(Prefs.PACE_CAPS[i]));
                // The saved cap is checked before the group listener is attached, so building the
                // rows does not save or send anything.
                if (Prefs.PACE_CAPS[i] == saved) {
                    b.setChecked(true);
                }
                caps.addView(b);
            }
            caps.setOnCheckedChangeListener((g, id) -> {
                // The cap is saved as chosen, but native gets 60 instead of 0 for a paced game.
                // Example: choosing no cap in a paced game sends 60; in any other game it sends 0.
                int cap = Prefs.PACE_CAPS[id - 3000];
                Prefs.fpsCap(act, game(), cap);
                // No cap: a paced game still gets 60.
                Native.fpsLimitSet(cap > 0 ? cap
                        : Prefs.paced(game()) ? 60 : 0);
                refresh();
            });
        } else {
            // The current cap as native reports it.
            String[] avail = Native.fpsCapStatus().split(" ");
            // The first field of the native status is the current cap.
            int cur = Integer.parseInt(avail[0]);
            // Negative means no limiter: show the cap saved for this game.
            if (cur < 0) {
                cur = Prefs.fpsCap(act, game());
            }
            for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
                int fps = Prefs.FPS_CAPS[i];
                RadioButton b = new RadioButton(act);
                b.setId(2000 + i);
                b.setText(fps == 0 ? "游戏自身的" : fps + " fps");
                // Checked before the listener is attached, as above. The 0 ("game's own") entry is
                // also checked when cur stays negative.
                if (fps == cur || (fps == 0 && cur < 0)) {
                    b.setChecked(true);
                }
                caps.addView(b);
            }
            caps.setOnCheckedChangeListener((g, id) -> {
                // The change is saved, sent to native and shown at once through refresh().
                int fps = Prefs.FPS_CAPS[id - 2000];
                Prefs.fpsCap(act, game(), fps);
                Native.fpsCapSet(fps);
                refresh();
            });
        }
        box.addView(caps);

        // The experimental note appears only for limited games whose cap acts on presentation
        // only.
        if (Prefs.limited(game()) && Prefs.presentOnly(game())) {
            note("此功能对该游戏属实验性：上限只限制画面显示的频率，不限制游戏本身。可能出问题（例如游戏变慢或变快）。");
        }
        if (Prefs.paced(game())) {
            CheckBox dec = new CheckBox(act);
            dec.setText("完整游戏速度：帧率下降时保持正常速度");
            dec.setChecked(Prefs.decouple(act, game()));
            dec.setOnCheckedChangeListener((b, on) -> {
                Prefs.decouple(act, game(), on);
                Native.decoupleSet(on);
            });
            box.addView(dec);
        }
        if (Prefs.steps(game())) {
            CheckBox hold = new CheckBox(act);
            hold.setText("锁定 60 帧：从不掉到 30 帧，不扣帧");
            hold.setChecked(Prefs.hold60(act, game()));
            hold.setOnCheckedChangeListener((b, on) -> {
                Prefs.hold60(act, game(), on);
                Native.hold60Set(on);
            });
            box.addView(hold);
        }

        // An empty line that refresh() fills with the live frame rate status.
        fpsNow = note("");

        // The upscaler rows, hidden when the simple interface is on.
        boolean simpleRes = Prefs.simpleRes(act, game());
        // The upscaler rows appear for DLSS games or where GameUpscaler shows them, unless the
        // simple resolution interface is on.
        if (!simpleRes && (Prefs.dlssGame(game()) || GameUpscaler.shown(act, game()))) {
            GameUpscaler.rows(act, game(), box);
            // Which note is shown depends on whether GameActivity reports live changes as
            // accepted.
            note(act instanceof GameActivity && ((GameActivity) act).live()
                    ? "从下一帧起生效，按游戏保存（与“游戏设置 › 放大方式”为同一设置）。"
                    : "下次启动生效（本次运行不接受实时更改：DM_CTL 已关闭）。");
        }
        // Dynamic resolution, also hidden when the simple interface is on.
        if (Prefs.drsGame(game()) && !simpleRes) {
            TextView drsHead = head("动态分辨率");
            // The slider retitles the heading as it moves; on a change it saves the step and sends
            // the pair DRS[to][0] and DRS[to][1] to native.
            box.addView(DrsSlider.view(act, Prefs.drs(act, game()),
                    drsHead::setText,
                    to -> {
                        Prefs.drs(act, game(), to);
                        Native.drsSet(Prefs.DRS[to][0],
                                Prefs.DRS[to][1]);
                    }));
        }

        // Lsfg.rows returns its status line, kept in lsfgNow for refresh(); its callback pushes
        // the settings and refreshes at once.
        lsfgNow = Lsfg.rows(act, box, "", () -> {
            Lsfg.push(act);
            refresh();
        });

        // The per-game options that apply while the game runs.
        Profile prof = Profile.of(game());
        if (prof != null) {
            // Only live options appear here; the others are listed under the next-start heading in
            // the Controls tab.
            for (Profile.Option opt : prof.options) {
                if (!opt.live) {
                    continue;
                }
                CheckBox c = new CheckBox(act);
                c.setText(opt.label);
                c.setChecked(Prefs.gameOption(act, game(), opt.env));
                c.setOnCheckedChangeListener((b, on) -> Prefs.gameOption(act, game(), opt.env, on));
                box.addView(c);
            }
        }
    }

    // --- display: picture + overlay -----------------------------------------

    private void display() {
        resolutionRow();
        picture();
        head("叠加层");
        Overlay.rows(act, box, null);
    }

    // --- controls -----------------------------------------------------------

    private void controls() {
        playerOneRow();
        head("屏幕按键");
        rows.controls(box);

        CheckBox rumble = new CheckBox(act);
        rumble.setText("震动（游戏的振动反馈）");
        rumble.setChecked(Prefs.rumble(act, game()));
        // In a game the switch goes through GameActivity.rumble; elsewhere only the pref is
        // written.
        rumble.setOnCheckedChangeListener((b, on) -> {
            if (act instanceof GameActivity) {
                ((GameActivity) act).rumble(on);
            } else {
                Prefs.rumble(act, game(), on);
            }
        });
        box.addView(rumble);

        nextStartRows();
    }

    // --- general ------------------------------------------------------------

    private void general() {
        note("游戏在本面板后方继续运行；所有更改立即生效并保留，标注「下次启动」的除外。");
        panelRows();
        Button pauseGame = new Button(act);
        pauseGame.setText("暂停游戏");
        // The panel closes before the game pauses.
        pauseGame.setOnClickListener(v -> {
            close();
            if (act instanceof GameActivity) {
                ((GameActivity) act).pause();
            }
        });
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plp.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(pauseGame, plp);

        // Whether the game pauses when it returns from the background.
        CheckBox pause = new CheckBox(act);
        pause.setText("游戏从后台返回时暂停");
        pause.setChecked(Prefs.pauseOnReturn(act, game()));
        pause.setOnCheckedChangeListener((b, on) -> Prefs.pauseOnReturn(act, game(), on));
        box.addView(pause);

        Button stop = new Button(act);
        stop.setText("停止游戏");
        // The dialog goes through padDialog, so a controller can answer it; the negative button
        // has no listener and simply dismisses.
        stop.setOnClickListener(v -> padDialog(new AlertDialog.Builder(act)
                .setTitle("停止游戏？")
                .setMessage("游戏将结束；未保存的进度会丢失。日志仍可在「分享日志」中查看。")
                .setPositiveButton("停止", (d, w) -> {
                    // In order: a native note is logged, ExitWatch is told the stop was wanted,
                    // the activity returns to the frontend, then the process is killed.
                    Native.note("已被用户停止");
                    ExitWatch.stopped();
                    if (act instanceof GameActivity) {
                        ((GameActivity) act).backToFrontend();
                    }
                    // Then end this process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                })
                .setNegativeButton("继续运行", null)
                .show()));
        LinearLayout.LayoutParams plp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plp2.topMargin = Math.round(24 * getResources().getDisplayMetrics().density);
        box.addView(stop, plp2);

        Button back = new Button(act);
        back.setText("返回游戏");
        back.setOnClickListener(v -> close());
        box.addView(back, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // --- display: resolution ------------------------------------------------

    /** The game's resolution, where its profile declares one to set. */
    private void resolutionRow() {
        // Three layouts: a profile with render config gets renderRows; one with a resolution gets
        // a preset picker and/or window controls; any other gets nothing here.
        Profile resProfile = Profile.of(game());
        if (resProfile != null && resProfile.renderCfg()) {
            renderRows(resProfile);
            return;
        }
        if (resProfile != null && resProfile.hasResolution()) {
            head("分辨率");
            // Applied at once only where the profile allows it and a game is running.
            boolean live = resProfile.resolutionLive()
                    && act instanceof GameActivity;
            // With presets, the picker row is shown. The window controls below appear only for the
            // advanced choice while the simple interface is off.
            List<ResPresets.Preset> presets = ResPresets.presets(resProfile);
            if (!presets.isEmpty()) {
                String choice = Prefs.resolutionChoice(act, game());
                // With the simple interface, an advanced choice shows as custom.
                boolean simpleRes = Prefs.simpleRes(act, game());
                String shown = "advanced".equals(choice) && simpleRes ? "自定义"
                        : ResPresets.label(presets, choice);
                // The fixed id 5590 lets restyle put the focus back on this row after a choice.
                Button pick = row(5590, "分辨率", shown);
                pick.setOnClickListener(v -> {
                    String cur = Prefs.rec(act, game(), "res_preset");
                    // The advanced entry is appended unless the simple interface is on. The
                    // checked index is the saved preset's, or else the advanced entry, or none
                    // (-1) with the simple interface.
                    String[] items = new String[presets.size() + (simpleRes ? 0 : 1)];
                    for (int j = 0; j < presets.size(); j++) {
                        items[j] = ResPresets.itemText(presets.get(j), j == 0,
                                presets.get(j).id.equals(cur));
                    }
                    if (!simpleRes) {
                        // The advanced entry, last; hidden with the simple interface.
                        items[presets.size()] = "高级（供测试者）\n窗口与 3D 画面分开设置";
                    }
                    ResPresets.Preset pCur = ResPresets.of(presets,
                            Prefs.resolutionChoice(act, game()));
                    padDialog(new AlertDialog.Builder(act).setTitle("分辨率")
                            .setSingleChoiceItems(items,
                                    pCur != null ? presets.indexOf(pCur) : simpleRes ? -1 : presets.size(),
                                    (di, w) -> {
                                        // Indices below the preset count pick a preset; the extra
                                        // last index stores "advanced".
                                        Prefs.resPreset(act, game(), w < presets.size()
                                                ? presets.get(w).id : "advanced");
                                        if (live) {
                                            // Apply the window of the choice just saved.
                                            int[] now = resProfile.resolutionLive(Prefs.startWindow(act, game()));
                                            // resolutionLive returns the width and height to set
                                            // now, or null for none. A host that refuses the
                                            // change gets a note saying it waits for the next
                                            // start.
                                            if (now != null && !Native.graphicsModeSet(
                                                    now[0], now[1])) {
                                                Native.note(
                                                        "分辨率：此宿主无法实时改变窗口，下次启动生效");
                                            }
                                        }
                                        di.dismiss();
                                        restyle(5590);
                                    })
                            .setNegativeButton("取消", null).show());
                });
                note("Window and 3D picture together; lower is faster and softer. In a running game "
                        + "the window changes at once, the 3D picture the next time the game starts. "
                        + "Kept for this game (the same setting as Game settings › Resolution).");
                // Without the advanced choice, or with the simple interface, the section ends
                // after the picker.
                if (!"advanced".equals(choice) || simpleRes) {
                    return;
                }
            }
            String res = presets.isEmpty() ? "游戏分辨率"
                    : "高级 · 窗口";
            String mode = Prefs.gameWindow(act, game());
            // A non-null modes() gets two radio buttons, ids 5501 and 5502; the chosen id minus
            // 5501 indexes portable. A saved mode that modeOf does not know leaves both unchecked.
            String[] portable = resProfile.modes();
            if (portable != null) {
                // A profile with two modes gets radio buttons.
                RadioGroup g = new RadioGroup(act);
                for (int i = 0; i < 2; i++) {
                    RadioButton rb = new RadioButton(act);
                    rb.setId(5501 + i);
                    rb.setText(resProfile.modeLabel(i));
                    g.addView(rb);
                }
                if (resProfile.modeOf(mode) >= 0) {
                    g.check(5501 + resProfile.modeOf(mode));
                }
                g.setOnCheckedChangeListener((gg, id) -> {
                    // With presets present, any window change also switches the preset to
                    // advanced, so the picker shows what the window now is.
                    Prefs.gameWindow(act, game(), portable[id - 5501]);
                    if (!presets.isEmpty()) {
                        // Picking a mode is an advanced choice.
                        Prefs.resPreset(act, game(), "advanced");
                    }
                    if (live) {
                        int[] now = resProfile.resolutionLive(
                                Prefs.gameWindow(act, game()));
                        if (now != null && !Native.graphicsModeSet(
                                now[0], now[1])) {
                            Native.note("游戏分辨率：此宿主无法实时切换，下次启动时生效");
                        }
                    }
                    restyle(id);
                });
                box.addView(g);
                return;
            } else {
                // Without two modes, a row opens a list whose item 0 is the default window. The
                // value gets a "默认 · " prefix while the game has no window of its own.
                Button b = row(5500, res, (Prefs.ownWindow(act, game())
                        ? "" : "默认 · ") + Prefs.windowName(mode, false));
                b.setOnClickListener(v -> {
                    String[] items = new String[Prefs.WINDOWS.length + 1];
                    items[0] = "默认（"
                            + Prefs.windowName(Prefs.defaultWindow(act, game()), false) + ")";
                    Profile pr = Profile.of(game());
                    for (int i = 0; i < Prefs.WINDOWS.length; i++) {
                        items[i + 1] = pr != null
                                ? pr.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                                : Prefs.WINDOW_NAMES[i];
                    }
                    // Example: an own window whose mode is not in WINDOWS gives indexOf -1, max(0,
                    // -1) + 1 = 1, so the first window entry is checked. No own window checks item
                    // 0.
                    int cur = Prefs.ownWindow(act, game())
                            ? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(mode)) + 1 : 0;
                    padDialog(new AlertDialog.Builder(act).setTitle(res)
                            .setSingleChoiceItems(items, cur, (d, w) -> {
                                // Item 0 stores null, which returns the game to the default
                                // window.
                                Prefs.gameWindow(act, game(),
                                        w == 0 ? null : Prefs.WINDOWS[w - 1]);
                                if (!presets.isEmpty()) {
                                    Prefs.resPreset(act, game(), "advanced");
                                }
                                if (live) {
                                    int[] now = resProfile
                                            .resolutionLive(Prefs.gameWindow(act, game()));
                                    if (now != null
                                            && !Native.graphicsModeSet(now[0], now[1])) {
                                        Native.note(
                                                "游戏分辨率：此宿主无法实时切换，下次启动时生效");
                                    }
                                }
                                d.dismiss();
                                restyle(5500);
                            })
                            .setNegativeButton("取消", null).show());
                });
            }
            // The console sentence is added only when the profile's resolution string contains
            // "/console".
            note(live
                    ? "Applies now: the game resizes its picture within a few frames. Kept for this game (the same setting as Game settings › Game resolution)."
                            .concat(resProfile.resolution.contains("/console")
                                    ? " 更大的尺寸会让游戏按座机模式运行。" : "")
                    : "下次启动时生效（与“游戏设置 › 游戏分辨率”为同一设置）。");
        }
    }

    /** The render settings: output, upscale and quality. */
    private void renderRows(Profile prof) {
        // Changes are sent live only inside a running game.
        boolean live = act instanceof GameActivity;
        // cur is read once per build. Each change makes a new Render from it with one field
        // replaced, and restyle rebuilds so the next change starts from the saved value.
        Profile.Render cur = Prefs.render(act, prof, game());
        // The render settings this run started with; null outside a game.
        Profile.Render applied = live ? ((GameActivity) act).startRender() : null;
        RenderLabels labels = new RenderLabels(act);
        String[] outs = prof.renderOutputs();
        BiConsumer<Profile.Render, Integer> change = (next, focus) -> {
            Prefs.render(act, game(), next);
            // renderLive compares old and new settings and gives three values for
            // Native.renderSet, or null when nothing can be sent now.
            int[] wh = prof.renderLive(cur, next);
            if (live && wh != null && !Native.renderSet(wh[0], wh[1], wh[2])) {
                Native.note("Resolution: this host cannot change it live; it applies at the next start");
            }
            restyle(focus);
        };
        head(labels.resTitle);
        RadioGroup out = new RadioGroup(act);
        for (int i = 0; i < outs.length; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(5501 + i);
            b.setText(labels.out(prof, outs[i]));
            out.addView(b);
        }
        // An output not in the list checks the first choice. Output ids share the 5501 base with
        // resolutionRow's mode radios, but only one of the two is ever built in a given build.
        out.check(5501 + Math.max(0, Arrays.asList(outs).indexOf(cur.out)));
        out.setOnCheckedChangeListener((gg, id) -> change.accept(new Profile.Render(
                outs[id - 5501], cur.pct, cur.quality), id));
        box.addView(out);

        head(labels.upscaleTitle);
        RadioGroup pct = new RadioGroup(act);
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(5520 + i);
            b.setText(labels.pct(Profile.RENDER_PCTS[i]));
            pct.addView(b);
        }
        // Upscale percentages use ids 5520 + index; an unknown percentage checks the first.
        pct.check(5520 + Math.max(0, GameSettings.indexOfPct(cur.pct)));
        pct.setOnCheckedChangeListener((gg, id) -> change.accept(new Profile.Render(
                cur.out, Profile.RENDER_PCTS[id - 5520], cur.quality), id));
        box.addView(pct);

        head(labels.gfxTitle);
        RadioGroup gfx = new RadioGroup(act);
        for (int i = 0; i < 2; i++) {
            RadioButton b = new RadioButton(act);
            b.setId(5540 + i);
            b.setText(labels.gfx[i]);
            gfx.addView(b);
        }
        // Id 5540 means quality on and 5541 off; the listener stores whether 5540 was checked.
        gfx.check(5540 + (cur.quality ? 0 : 1));
        gfx.setOnCheckedChangeListener((gg, id) -> change.accept(new Profile.Render(
                cur.out, cur.pct, id == 5540), id));
        box.addView(gfx);
        // Say so when the current settings need a restart to take effect.
        if (applied != null && prof.renderRestartNote(cur, applied, null,
                Prefs.lowRam(act)))
            note(labels.restartNote);
    }

    /** The picture inside the window: fit or stretch, and its size. */
    private void picture() {
        head("画面");
        // In a live game the values come from the running game, otherwise from this game's prefs.
        GameActivity ga = act instanceof GameActivity ? (GameActivity) act : null;
        boolean live = ga != null && ga.live();
        boolean stretch = live ? ga.runStretch() : Prefs.stretch(act, game());
        int size = live ? ga.runPictureSize() : Prefs.pictureSize(act, game());
        RadioGroup fit = new RadioGroup(act);
        // A horizontal group: left and right in move() step between fit (5200) and stretch (5201)
        // and stop at either edge.
        fit.setOrientation(LinearLayout.HORIZONTAL);
        String[] fitName = {"适应", "拉伸"};
        for (int i = 0; i < 2; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(5200 + i);
            rb.setText(fitName[i]);
            fit.addView(rb);
        }
        fit.check(5200 + (stretch ? 1 : 0));
        box.addView(fit);

        TextView sizeLbl = new TextView(act);
        SeekBar pct = new SeekBar(act);
        // The slider works in steps; PictureFit converts between a step and a size percentage, and
        // the top step is labelled full.
        pct.setMax(PictureFit.steps());
        pct.setProgress(PictureFit.stepOfSize(size));
        pct.setKeyProgressIncrement(1);
        Runnable showSize = () -> sizeLbl.setText("大小 " + PictureFit.sizeOfStep(pct.getProgress()) + " %"
                + (pct.getProgress() == PictureFit.steps() ? " (full)" : ""));
        showSize.run();
        // Sent to a running game only.
        Runnable apply = () -> {
            // The current fit and size are read from both controls on every change and sent to the
            // game whenever the activity is a GameActivity.
            if (ga != null) {
                ga.picture(fit.getCheckedRadioButtonId() == 5201,
                        PictureFit.sizeOfStep(pct.getProgress()));
            }
        };
        // Listeners are attached after the initial check and progress, so building the rows sends
        // nothing.
        fit.setOnCheckedChangeListener((g, id) -> apply.run());
        pct.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar s, int p, boolean user) {
                showSize.run();
                apply.run();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        box.addView(sizeLbl);
        box.addView(pct);
        note(live
                ? "「适应」保持游戏原始比例，「拉伸」铺满屏幕；低于 100% 时画面变小、四周留黑。立即生效，并保留给此游戏。"
                : "下次启动生效（本次运行不接受实时更改：DM_CTL 已关闭）。");
        rows.position(box);
    }

    /** The panel's own size and text size. */
    private void panelRows() {
        head("面板");
        String[] labels = {"大小", "文字大小"};
        // Sizes use ids 5000 + index and text sizes 5100 + index; the saved index checks the
        // matching button.
        int[] saved = {Prefs.panelSize(act), Prefs.panelText(act)};
        int[] base = {5000, 5100};
        for (int r = 0; r < 2; r++) {
            TextView l = new TextView(act);
            l.setText(labels[r]);
            box.addView(l);
            RadioGroup g = new RadioGroup(act);
            g.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < PanelLook.NAMES.length; i++) {
                RadioButton b = new RadioButton(act);
                b.setId(base[r] + i);
                b.setText(PanelLook.NAMES[i]);
                g.addView(b);
            }
            g.check(base[r] + saved[r]);
            final int row = r;
            g.setOnCheckedChangeListener((gg, id) -> {
                if (row == 0) {
                    Prefs.panelSize(act, id - base[0]);
                } else {
                    Prefs.panelText(act, id - base[1]);
                }
                // The clicked id is kept for restyle, whose look() also resizes the sheet to the
                // new panel size.
                restyle(id);
            });
            box.addView(g);
        }
    }

    // --- items deferred to the next start -----------------------------------

    /** Settings that apply at the next start: the start-time game options and
     *  the key mapping. Shown only in a game. */
    private void nextStartRows() {
        // Outside a game this section is empty.
        if (!(act instanceof GameActivity)) {
            return;
        }
        GameActivity ga = (GameActivity) act;
        head("下次启动");
        Profile prof = Profile.of(game());
        if (prof != null && !prof.options.isEmpty()) {
            for (Profile.Option opt : prof.options) {
                if (opt.live) {
                    continue;
                }
                CheckBox c = new CheckBox(act);
                c.setText(opt.label);
                // An option implied by another one that is on shows checked and locked.
                if (Profile.findImpliedBy(prof.options, opt, env -> Prefs.gameOption(act, game(), env)) != null) {
                    c.setChecked(true);
                    c.setEnabled(false);
                } else {
                    // Options that other options do not imply keep their own checkbox.
                    c.setChecked(Prefs.gameOption(act, game(), opt.env));
                    c.setOnCheckedChangeListener((b, on) -> {
                        Prefs.gameOption(act, game(), opt.env, on);
                        // Only an option that implies others needs a rebuild; 0 means the focus is
                        // not restored.
                        if (opt.hasImplies()) {
                            // Rebuild so the options it implies update.
                            restyle(0);
                        }
                    });
                }
                box.addView(c);
            }
        }
        String map = PadMapUi.label(act, game());
        Button b = row(5300, "按键映射", map);
        b.setContentDescription("按键映射：" + map + "，下次启动生效");
        // The mapping screen calls back to rebuild, with the focus kept on this row.
        b.setOnClickListener(v -> PadMapUi.forGame(act, ga.game(), () -> restyle(5300)));
    }

    /** A panel row: name on the left, then the current value and an arrow in
     * grey. The selectable-item background is the platform's own press and
     * focus wash.
     */
    private Button row(int rid, String name, String value) {
        // The id lets restyle find the row again after a rebuild.
        Button b = new Button(act);
        b.setId(rid);
        b.setAllCaps(false);
        TypedValue tv = new TypedValue();
        act.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        b.setBackgroundResource(tv.resourceId);
        b.setStateListAnimator(null);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The colours of a plain TextView make the row read as text, not as a raised button.
        b.setTextColor(new TextView(act).getTextColors());
        b.setTextSize(14);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        // Zero minimum widths and single-line ellipsis keep a long value to one line, cut at the
        // end.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        int dp4 = Math.round(4 * getResources().getDisplayMetrics().density);
        b.setPadding(0, dp4, 0, dp4);
        // The grey span starts after the name and two spaces. Example: "玩家 1" plus two spaces is 6
        // characters, so characters 6 to the end, the value and "  ›", turn grey.
        SpannableStringBuilder sb = new SpannableStringBuilder(name + "  ");
        int start = sb.length();
        sb.append(value).append("  ›");
        sb.setSpan(new ForegroundColorSpan(0xFFCCCCCC), start, sb.length(),
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setText(sb);
        box.addView(b, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return b;
    }

    /** The player-one controller choice, when controllers are connected. */
    private void playerOneRow() {
        if (!(act instanceof GameActivity)) {
            return;
        }
        GameActivity ga = (GameActivity) act;
        List<PadOrder.Pad> pads = ga.gamepads();
        if (pads.isEmpty()) {
            return;
        }
        head("手柄");
        PadOrder.Pad first = ga.playerOne();
        String chosen = Prefs.padFirst(act);
        // Shows the current player-one controller's name, or "none", and marks the choice as
        // automatic when no key is saved.
        Button b = row(5400, "玩家 1", String.valueOf(first != null ? first.name : "none")
                + (chosen.isEmpty() ? "（自动）" : ""));
        b.setOnClickListener(v -> {
            String[] names = new String[pads.size() + 1];
            names[0] = "自动";
            // Item 0 is automatic; a saved key that matches a connected pad checks that pad's item
            // instead.
            int cur = 0;
            for (int i = 0; i < pads.size(); i++) {
                names[i + 1] = pads.get(i).name;
                if (!chosen.isEmpty() && chosen.equals(pads.get(i).key)) {
                    cur = i + 1;
                }
            }
            padDialog(new AlertDialog.Builder(act).setTitle("玩家 1")
                    .setSingleChoiceItems(names, cur, (d, w) -> {
                        // The empty string stores the automatic choice; restyle refreshes the
                        // row's label.
                        ga.choosePlayerOne(w == 0 ? "" : pads.get(w - 1).key);
                        d.dismiss();
                        restyle(5400);
                    })
                    .setNegativeButton("取消", null).show());
        });
    }

    // --- periodic refresh ----------------------------------------------------

    private final Runnable tick = this::refresh;

    /**
     * Polls only while open on the Perf tab; anything else ends the chain without rescheduling.
     */
    private void refresh() {
        // Updates the Perf tab's live status every half second while it is shown.
        if (!open || tab != TAB_PERF) {
            return;
        }
        // The status is space-separated: cap floor, cap mask, current fps, and an optional fourth
        // field for the rate actually run.
        String[] parts = Native.fpsCapStatus().split(" ");
        int floor = Integer.parseInt(parts[0]);
        int mask = Integer.parseInt(parts[1]);
        int fps = Integer.parseInt(parts[2]);

        if (Prefs.limited(game())) {
            // Say when the chosen cap runs at a lower rate than asked.
            int cap = Prefs.paceCap(act, game());
            int ran = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
            // Shown when a running cap does not divide 60 and the game runs below it. Example: cap
            // 45, 60 % 45 = 15 and ran 30 gives the note; cap 30 divides 60, so it is hidden.
            boolean slipped = fps > 0 && cap > 0 && ran > 0 && 60 % cap != 0 && ran < cap;
            fpsNow.setVisibility(slipped ? View.VISIBLE : View.GONE);
            if (slipped) {
                fpsNow.setText("这个游戏按整帧推进：" + cap + " fps runs at "
                        + ran + " fps, at full game speed.");
            }
        } else {
            // Each cap is enabled only where its bit in the native mask is set.
            for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
                int f = Prefs.FPS_CAPS[i];
                // Cap 15 uses bit 0x1, 20 uses 0x2, 30 uses 0x4, and any other cap uses 0x20.
                int bit = f == 15 ? 0x1 : f == 20 ? 0x2 : f == 30 ? 0x4 : 0x20;
                // The game's own rate (0) is always enabled; any other cap needs a non-negative
                // floor and its mask bit.
                caps.getChildAt(i).setEnabled(f == 0 || (floor >= 0 && (mask & bit) != 0));
            }
            // A running game with no cap choices sets its own rate.
            boolean self = floor >= 0 && mask == 0 && fps > 0;
            // The choices are hidden when native reports no limiter, or when a running game offers
            // no cap bits.
            boolean hidden = floor < 0 || self;
            caps.setVisibility(hidden ? View.GONE : View.VISIBLE);
            // Whether the game sets its own rate is saved only once it runs (fps above 0).
            if (floor >= 0 && fps > 0) {
                Prefs.ownRate(act, game(), self);
            }
            // Messages in priority order: no limiter, still starting, game sets its own rate, then
            // the current fps with the cap, or the game's own rate when the floor is 0.
            String text = floor < 0 ? "此版本没有帧率上限。"
                    : fps <= 0 ? "正在启动…"
                            : self ? "此游戏自行决定帧率。"
                                    : "现在 " + fps + " fps" + (floor > 0 ? "，上限 " + floor : "，游戏自身")
                                            + ".";
            fpsNow.setText(text);
        }
        // Shows the frame generation status after its first space, or the whole string when there
        // is none.
        if (lsfgNow != null) {
            String ls = Native.frameGenStatus();
            int space = ls.indexOf(' ');
            lsfgNow.setText("现在：" + (space > 0 ? ls.substring(space + 1) : ls));
        }
        // Clearing before posting keeps a single tick pending, however often refresh is called.
        removeCallbacks(tick);
        postDelayed(tick, 500);
    }
}
