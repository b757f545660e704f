package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/** The intent extras that control the app over adb, and whether a start may read them. */
final class AdbControl {
    /** Every extra recognised as an adb control. */
    static final List<String> EXTRAS = Collections.unmodifiableList(Arrays.asList(
            "game", "add_game", "pack", "save", "run", "no_pause",
            "ondevice_dump", "ondevice_start", "ondevice_pause", "ondevice_go_on",
            "ondevice_pack",
            "show_when_locked", "gpu_driver_zip", "gpu_driver",
            "pack_title", "pack_game", "pack_export", "pack_import",
            "release_page_sample"));

    private AdbControl() {
    }

    /** Every extra the predicate reports as present, in {@link #EXTRAS} order. */
    static List<String> asked(Predicate<String> present) {
        // Keeps EXTRAS order; empty when the predicate reports none present.
        List<String> asked = new ArrayList<>();
        for (String extra : EXTRAS) {
            if (present.test(extra)) {
                asked.add(extra);
            }
        }
        return asked;
    }

    /** Whether a start may read its asked extras. */
    static boolean allowed(boolean asksAny, boolean debuggable) {
        // A start that asks for no control extra is always allowed; one that asks for any is
        // allowed only when debuggable.
        return !asksAny || debuggable;
    }
}
