package dev.daltavik.android;

import android.content.Context;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Routes vibration from the emulated game to the physical motors.
 *
 * <p>Each player can have a Vibrator – normally the gamepad's own, the phone's as a
 * fallback. The effect is a repeating waveform at a single amplitude, and a tick only
 * re-issues vibrate() when the amplitude moves beyond a small step.
 * <p>A tick decays each vibrator's last value instead of chasing it.
 */
final class Rumble {

    /**
     * Tick period. A pulse shorter than 40 ms is still played because its peak is kept until the
     * next tick reads it.
     */
    private static final int TICK_MS = 40;
    /**
     * Output falls to 60% per tick when the target is lower. From 1.0 it drops below 0.02 after 8
     * ticks (0.6^8 ≈ 0.017), so about 320 ms.
     */
    private static final float DECAY = 0.6f;
    /**
     * Nonzero-to-nonzero changes of fewer than 6 units do not re-issue vibrate(). Changes to or
     * from 0 always do.
     */
    private static final int STEP = 6;

    private final Vibrator phone;
    private final VibrationAttributes attrs = new VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_MEDIA).build();
    /**
     * Keyed by instance, so players sharing the phone's vibrator share one envelope.
     */
    private final Map<Vibrator, Env> env = new IdentityHashMap<>();
    private final Map<Integer, Vibrator> byPlayer = new HashMap<>();
    private ScheduledExecutorService ticker;
    private volatile boolean muted;

    private static final class Env { float now, peak, out; int amp; }

    Rumble(Context ctx) {
        VibratorManager vm = ctx.getSystemService(VibratorManager.class);
        Vibrator v = vm != null ? vm.getDefaultVibrator() : null;
        phone = v != null && v.hasVibrator() ? v : null;
    }

    /** Listen, and fall back to the phone so P1 rumbles before any device is routed. */
    boolean start() {
        if (!Native.setRumbleListener(this)) return false;
        set(0, phone);
        Native.note("震动：" + (phone != null
            ? "手机的振动器" + (phone.hasAmplitudeControl() ? "" : "（无振幅控制：全强度）")
            : "手机没有振动器"));
        return true;
    }

    /** A gamepad sent an event: vibrate on the device that sent it. */
    void route(int device) {
        int port = Native.devicePlayer(device);
        InputDevice dev = InputDevice.getDevice(device);
        if (port < 0 || dev == null) return;

        VibratorManager vm = dev.getVibratorManager();
        int[] ids = vm.getVibratorIds();
        // A gamepad without motors falls back to the phone's vibrator, which may be null.
        Vibrator v = ids.length > 0 ? vm.getDefaultVibrator() : phone;

        if (set(port, v))
            Native.note("振动：玩家 " + (port + 1) + " (" + dev.getName()
                + ") on " + (v == null ? "没有振动器" : ids.length > 0 ? "手柄的振动器" : "手机的振动器"));
    }

    /** @return whether the player's vibrator was actually changed */
    private boolean set(int port, Vibrator v) {
        Vibrator old;
        synchronized (this) {
            old = byPlayer.get(port);
            // get() returns null both for a missing key and for a stored null. The containsKey
            // check lets a first null route still be stored and reported.
            if (old == v && byPlayer.containsKey(port)) return false;
            byPlayer.put(port, v);
            env.remove(old);
        }
        // The waveform repeats, so the replaced vibrator must be cancelled or it keeps its last
        // amplitude.
        if (old != null) old.cancel();
        Native.rumbleRoute(port, v != null);
        return true;
    }

    void onRumble(int player, float weak, float strong) {
        if (muted) return;
        synchronized (this) {
            Vibrator v = byPlayer.get(player);
            if (v == null) return;
            Env e = env.get(v);
            if (e == null) env.put(v, e = new Env());

            e.now = Math.max(0, Math.min(1, Math.max(weak, strong)));
            // Keep the peak so a pulse shorter than one tick is still felt
            e.peak = Math.max(e.peak, e.now);

            // Created once, on the first nonzero value. The daemon thread does not keep the
            // process alive.
            if (ticker == null && e.now > 0)
                (ticker = Executors.newSingleThreadScheduledExecutor(
                        r -> { Thread t = new Thread(r, "rumble"); t.setDaemon(true); return t; }))
                    .scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void tick() {
        // Changes are collected under the lock and applied after it, so onRumble never waits on
        // vibrate() or cancel().
        Map<Vibrator, Integer> next = new IdentityHashMap<>();
        synchronized (this) {
            for (Map.Entry<Vibrator, Env> en : env.entrySet()) {
                Env e = en.getValue();
                float target = Math.max(e.peak, e.now);
                e.peak = 0;
                // Rises at once and only decays: with out 0.8 and target 0, the next tick gives
                // 0.48.
                e.out = Math.max(target, e.out * DECAY);
                if (e.out < 0.02f) e.out = 0;
                // Square-root curve: out 0.25 gives round(0.5 * 255) = 128.
                int amp = e.out <= 0 ? 0
                    : Math.max(1, Math.min(255, Math.round((float) Math.sqrt(e.out) * 255)));
                if (amp == e.amp || (amp != 0 && e.amp != 0 && Math.abs(amp - e.amp) < STEP)) continue;
                e.amp = amp;
                next.put(en.getKey(), amp);
            }
        }
        for (var en : next.entrySet())
            if (en.getValue() == 0) en.getKey().cancel();
            else en.getKey().vibrate(
                VibrationEffect.createWaveform(new long[]{10000}, new int[]{en.getValue()}, 0), attrs);
    }

    void mute(boolean m) { muted = m; if (m) stopAll(); }

    void stopAll() {
        Vibrator[] all;
        synchronized (this) {
            all = byPlayer.values().toArray(new Vibrator[0]);
            // Resetting amp makes the next nonzero value re-issue vibrate() after this cancel.
            for (Env e : env.values()) e.out = e.peak = e.now = 0;
                for (Env e : env.values()) { e.amp = 0; }
        }
        for (Vibrator v : all) if (v != null) v.cancel();
    }
}
