/*
 * Pure rules deciding whether pack work may run given battery, charging and thermal status, plus
 * the text for the block message. reason picks the cause, canOverride says whether the user may
 * bypass it, and readings formats the same inputs.
 */
package dev.daltavik.android;

import java.util.Locale;

/** 包引擎的电池与温度策略（纯策略，无 Android 依赖）。 */
final class PackPolicy {
    private PackPolicy() {}

    // Android PowerManager.THERMAL_STATUS_*。
    static final int NONE      = 0;
    static final int LIGHT     = 1;
    static final int MODERATE  = 2;
    static final int SEVERE    = 3;
    static final int CRITICAL  = 4;
    static final int EMERGENCY = 5;
    static final int SHUTDOWN  = 6;

    static final int BATTERY_MIN = 20; // %，且未充电

    /** 阻塞原因："battery"（电量低且未充电）、"thermal"（温度过高）或 null（放行）。
     *  校正模式下温度放行到 SEVERE，否则只到 MODERATE。 */
    static String reason(int battery, boolean charging, int thermal, String heat, boolean correction) {
        // Battery is checked first, so a low, unplugged battery reports "battery" even when the
        // device is also hot.
        if (battery < BATTERY_MIN && !charging) return "battery";
        // A heat value of "thermal" lowers each threshold by one step. For example, with
        // correction off, MODERATE blocks only when fromHeat is true; SEVERE always blocks.
        boolean fromHeat = "thermal".equals(heat);
        return correction
                ? thermal >= CRITICAL || (fromHeat && thermal >= SEVERE) ? "thermal" : null
                : thermal >= SEVERE || (fromHeat && thermal >= MODERATE) ? "thermal" : null;
    }

    /** 允许用户手动覆盖的阻塞？只对温度，且低于 CRITICAL。 */
    static boolean canOverride(String reason, int thermal) {
        // For example, SEVERE with correction off blocks but may be overridden, while CRITICAL and
        // above never can be.
        return "thermal".equals(reason) && thermal < CRITICAL;
    }

    static String thermalName(int thermal) {
        switch (thermal) {
            case NONE: return "none"; case LIGHT: return "light"; case MODERATE: return "moderate";
            case SEVERE: return "severe"; case CRITICAL: return "critical";
            case EMERGENCY: return "emergency"; case SHUTDOWN: return "shutdown";
            default: return "unknown";
        }
    }

    /** 决策所依据的读数，用于阻塞消息。 */
    static String readings(int battery, boolean charging, int thermal, float headroom) {
        // Locale.ROOT keeps the decimal point as '.' on every device locale, so headroom 0.5
        // prints as 0.50; NaN prints as "not known".
        return "温度状态 " + thermal + " (" + thermalName(thermal) + "）,余量 ".replace(",", "，")
                + (Float.isNaN(headroom) ? "not known"
                        : String.format(Locale.ROOT, "%.2f", headroom))
                + "，电池 " + battery + " %" + (charging ? "，充电中" : "");
    }
}
