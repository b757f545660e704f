package dev.daltavik.android;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sizes the shader worker pool from the cores' maximum clocks. */
final class CpuCores {
    /** A core within 25% of the fastest (as read from cpuinfo_max_freq) counts as big. */
    static final double LITTLE = 0.75;

    /** Upper bound on shader workers. */
    static final int MAX_WORKERS = 4;

    private CpuCores() {
    }

    /** How many shader workers this device gets, from the clocks under /sys. */
    static int shaderWorkers() {
        int cores = Runtime.getRuntime().availableProcessors();
        return shaderWorkers(maxClocks(new File("/sys/devices/system/cpu"), cores), cores);
    }

    /** Each core's cpuinfo_max_freq; 0 where it cannot be read. */
    static long[] maxClocks(File cpus, int cores) {
        // Cores are read as cpu0 to cpu(cores-1).
        long[] khz = new long[cores];
        for (int cpu = 0; cpu < khz.length; cpu++) {
            try {
                khz[cpu] = Long.parseLong(new String(Files.readAllBytes(
                        new File(cpus, "cpu" + cpu + "/cpufreq/cpuinfo_max_freq").toPath()),
                        StandardCharsets.US_ASCII).trim());
            } catch (Exception ignored) {
                // Unreadable or non-numeric entries count as 0; when all are 0, shaderWorkers
                // leaves two cores free.
                khz[cpu] = 0L;
            }
        }
        return khz;
    }

    static int shaderWorkers(long[] clocks, int cores) {
        long fastest = 0;
        for (long khz : clocks) {
            fastest = Math.max(fastest, khz);
        }
        // Without readable clocks, leave two cores free; else count the big cores.
        int budget;
        if (fastest == 0) {
            budget = cores - 2;
        } else {
            budget = 0;
            for (long khz : clocks) {
                // Example: clocks 3000, 2400 and 1800 give a threshold of 2250, so two cores count
                // as big.
                if (khz >= fastest * LITTLE) {
                    budget++;
                }
            }
        }
        // Clamped to 1..4, so two or fewer cores with no readable clocks still get one worker.
        return Math.max(1, Math.min(MAX_WORKERS, budget));
    }
}
