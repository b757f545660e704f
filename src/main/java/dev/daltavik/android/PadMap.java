/*
 * Holds one controller mapping as an array indexed by Android source, where each entry names the
 * Switch button that source presses. A parallel flag array records which entries belong in the
 * saved preference. parse lays a comma-separated "SOURCE=BUTTON" string over defaults picked by a
 * layout variant. assign edits one entry and reassigns any source that already held the button.
 * spec writes the flagged entries back out. summary and gameLabel compare a saved string against
 * the variant-0 defaults to build row text. SOURCES, KEYCODES and BY_POSITION must stay
 * index-aligned, as must SWITCH and SWITCH_NAMES.
 */
package dev.daltavik.android;

import android.view.KeyEvent;

/// User controller mapping: Android gamepad sources -> Switch buttons.
final class PadMap {
    /// Target value: no Switch button. Does not collide with any button index.
    static final int NONE = -1;

    /// Sources before this index are the standard buttons; the extra ones (C, Z) may press nothing.
    static final int STANDARD = 16;
    /// Android sources; KEYCODES holds their key codes in the same order.
    static final String[] SOURCES = {
            "BUTTON_A",      "BUTTON_B",        "BUTTON_X",        "BUTTON_Y",
            "BUTTON_L1",     "BUTTON_R1",       "BUTTON_L2",       "BUTTON_R2",
            "BUTTON_THUMBL", "BUTTON_THUMBR",   "BUTTON_START",    "BUTTON_SELECT",
            "DPAD_UP",       "DPAD_DOWN",       "DPAD_LEFT",       "DPAD_RIGHT",
            "BUTTON_C",      "BUTTON_Z"
    };
    /**
     * Position i here must match SOURCES[i]. sourceOfKey returns that shared index, which also
     * indexes BY_POSITION, target and set.
     */
    static final int[] KEYCODES = {
            KeyEvent.KEYCODE_BUTTON_A,       KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X,       KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1,      KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L2,      KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL,  KeyEvent.KEYCODE_BUTTON_THUMBR,
            KeyEvent.KEYCODE_BUTTON_START,   KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_DPAD_UP,        KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT,      KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_BUTTON_C,       KeyEvent.KEYCODE_BUTTON_Z
    };

    /// Switch target names, by button index.
    static final String[] SWITCH =
            {"A", "B", "X", "Y", "LS", "RS", "L", "R", "ZL", "ZR", "PLUS", "MINUS",
                    "LEFT", "UP", "RIGHT", "DOWN"};
    /// Order of the rows in the editor.
    static final int[] EDIT_ORDER = {0, 1, 2, 3, 6, 7, 8, 9, 4, 5, 10, 11, 13, 15, 12, 14};
    /// Display names of the Switch buttons.
    static final String[] SWITCH_NAMES = {"A", "B", "X", "Y", "左摇杆按下", "右摇杆按下", "L", "R", "ZL", "ZR", "+", "−", "方向键左", "方向键上", "方向键右", "方向键下"};

    /// Default Switch button per source: A/B and X/Y are swapped, C and Z press nothing.
    private static final int[] BY_POSITION =
            // B  A  Y  X  L  R  ZL ZR LS RS  +   −   ↑   ↓   ←   →  NONE NONE
            {1, 0, 3, 2, 6, 7, 8, 9, 4, 5, 10, 11, 13, 15, 12, 14, NONE, NONE};

    /// Switch button pressed by each source, and whether the user set it.
    final int[] target;
    /**
     * spec writes only the entries whose flag is true. parse sets the flag for each entry it
     * reads, and assign may set or clear it.
     */
    final boolean[] set;

    PadMap() {
        target = new int[SOURCES.length];
        set = new boolean[SOURCES.length];
    }

    /// Default map; variants 1 and 2 keep A/B as labelled, variant 1 also X/Y.
    static PadMap defaults(int xboxVariant) {
        PadMap map = new PadMap();
        for (int i = 0; i < SOURCES.length; i++) map.target[i] = BY_POSITION[i];
        // Example: variant 2 gives BUTTON_A→A (0) and BUTTON_B→B (1) but keeps X→Y (3) and Y→X
        // (2). Variant 1 makes all four face buttons identity. Any other value, 0 included, keeps
        // the swapped defaults.
        if (xboxVariant == 1 || xboxVariant == 2) {
            map.target[0] = 0;
            map.target[1] = 1;
        }
        if (xboxVariant == 1) {
            map.target[2] = 2;
            map.target[3] = 3;
        }
        return map;
    }

    /**
     * Matches the exact string, case-sensitive and untrimmed, and returns the shared source index,
     * or -1 when there is no match.
     */
    static int source(String name) {
        for (int i = 0; i < SOURCES.length; i++) {
            if (SOURCES[i].equals(name)) return i;
        }
        return -1;
    }

    /**
     * Returns the same index space as source. Keys outside the table give -1, which callers treat
     * as not a mappable gamepad button.
     */
    static int sourceOfKey(int keyCode) {
        for (int i = 0; i < KEYCODES.length; i++) {
            if (KEYCODES[i] == keyCode) return i;
        }
        return -1;
    }

    /// Switch name -> button index; "NONE" gives NONE.
    static int switchButton(String name) {
        // NONE maps to -1 and unknown names to -2. This split lets parse accept NONE as a real
        // target while rejecting unknown names.
        if (name.equals("NONE")) return NONE;
        for (int i = 0; i < SWITCH.length; i++) {
            if (SWITCH[i].equals(name)) return i;
        }
        return -2; // unknown name
    }

    /// Reads a saved spec over the defaults; malformed entries are skipped.
    static PadMap parse(String spec, int xboxVariant) {
        PadMap map = defaults(xboxVariant);
        if (spec == null) return map;
        // Example: "BUTTON_A = B, junk, BUTTON_C=NONE" sets source 0 to button 1 and source 16 to
        // NONE, and marks both as set. "junk" has no '=' and is skipped, as are unknown sources or
        // button names. Later entries for the same source overwrite earlier ones.
        for (String item : spec.split(",")) {
            int eq = item.indexOf('=');
            if (eq < 0) continue;
            int src = source(item.substring(0, eq).trim());
            int dst = switchButton(item.substring(eq + 1).trim());
            if (src < 0 || dst < -1) continue;
            map.target[src] = dst;
            map.set[src] = true;
        }
        return map;
    }

    /// True while the user has actually touched this map.
    boolean edited() {
        for (boolean s : set) if (s) return true;
        return false;
    }

    /// The stored preference: only the entries marked as set.
    String spec() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (!set[i]) continue;
            if (out.length() > 0) out.append(',');
            // A negative target is written as NONE, and any other target as its SWITCH name, so
            // parse can read the string back.
            out.append(SOURCES[i]).append('=')
                    .append(target[i] < 0 ? "NONE" : SWITCH[target[i]]);
        }
        return out.toString();
    }

    /// Makes source press button. Other sources on that button give it up.
    void assign(int source, int button) {
        // Worked swap: with defaults, assign(0, 0) finds BUTTON_B on button 0 and hands it prev =
        // 1, so A and B trade places. If the source had NONE, as BUTTON_C does by default, a
        // standard source that held the button is left with NONE too.
        int prev = target[source];
        for (int s = 0; s < SOURCES.length; s++) {
            if (s == source || target[s] != button) continue;
            // Standard sources take over the source's old button; extra ones are cleared.
            target[s] = s < STANDARD ? prev : NONE;
            // Extra sources cleared to NONE lose their set flag. spec then omits them, and parse
            // restores their default NONE.
            set[s] = s < STANDARD || target[s] != NONE;
        }
        target[source] = button;
        set[source] = source < STANDARD || button != NONE;
        // Any edit records the whole standard layout.
        for (int s = 0; s < STANDARD; s++) set[s] = true;
    }

    /// "BUTTON_"-stripped Android sources currently pressing button, or "nothing".
    String pressedBy(int button) {
        // parse does not deduplicate, so several sources can share a button, and all of them are
        // joined with " + ". Example: with defaults, pressedBy(0) gives "B".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < SOURCES.length; i++) {
            if (target[i] != button) continue;
            out.append(out.length() > 0 ? " + " : "").append(label(i));
        }
        return out.length() > 0 ? out.toString() : "nothing";
    }

    /// "BUTTON_A" -> "A"; DPAD_* keep their full names.
    static String label(int i) {
        String src = SOURCES[i];
        // "BUTTON_" is seven characters long, hence substring(7).
        return src.startsWith("BUTTON_") ? src.substring(7) : src;
    }

    /// Game row: the summary for an own map, else marked as inherited from Settings.
    static String gameLabel(boolean own, String padMap) {
        String here = summary(padMap);
        // The literal comparison matches the text summary returns for a null or empty string. An
        // inherited map with nothing saved therefore reads as no buttons moved.
        return own ? here : "As in Settings: " + (here.equals("默认") ? "no buttons moved" : here);
    }

    /// Settings row value: 默认, or how many buttons differ from the defaults.
    static String summary(String padMap) {
        if (padMap == null || padMap.isEmpty()) return "默认";
        // Both sides use variant 0, so the count is taken against the swapped defaults whatever
        // variant the map is later used with. Example: "BUTTON_A=A" moves source 0 from 1 to 0,
        // giving one button moved. A non-empty spec that moves nothing gives the fixed text
        // instead of a count.
        PadMap effective = parse(padMap, 0);
        PadMap def = defaults(0);
        int moved = 0;
        for (int i = 0; i < SOURCES.length; i++) {
            if (effective.target[i] != def.target[i]) moved++;
        }
        return moved == 0 ? "自定义（作为默认）"
                : "Custom (" + moved + " button" + (moved == 1 ? "" : "s") + " moved)";
    }

}
