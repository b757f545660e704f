package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finding the pack to launch and the game dumps to offer.
 */
final class PackFind {

    private PackFind() {}

    /** How many parent directories above the store are searched. */
    static final int LEVELS = 3;

    /** The most candidate directories returned. */
    static final int MAX_PACKS = 48;

    /**
     * {@link #shaderTier}'s results: the shader libraries are usable as they are, or they can
     * be updated.
     */
    static final int READY = 0;
    static final int UPDATE = 1;

    /**
     * Directories holding a pack.tsv that may be this title's pack: the given ones, the
     * store's own pack, then work folders and android-pack folders from the store up to
     * {@link #LEVELS} parents, stopping at {@code stop}.
     */
    static List<File> candidates(final File given, final File enclosing,
                                 final File store, final String titleId, final File stop) {
        // Insertion order is search priority, and duplicates collapse. Absolute files make two
        // spellings of a path compare equal.
        Set<File> found = new LinkedHashSet<>();
        if (given != null) {
            found.add(given.getAbsoluteFile());
        }
        if (enclosing != null) {
            found.add(enclosing.getAbsoluteFile());
        }
        File storeDir = store.getAbsoluteFile();
        File exact = Pack.find(storeDir, titleId);
        if (exact != null) {
            found.add(exact.getAbsoluteFile());
        }
        if (storeDir.isDirectory()) {
            found.add(new File(storeDir, "android-pack"));
            addWork(found, new File(storeDir, titleId + "-work"));
        }
        // A store that is a file, or does not exist, starts the walk at its parent.
        File directory = storeDir.isDirectory() ? storeDir : storeDir.getParentFile();
        File stopDir = stop == null ? null : stop.getAbsoluteFile();
        int level = 0;
        // level runs 0 to LEVELS, so the start directory and 3 parents are searched: 4
        // directories.
        while (directory != null && level <= LEVELS) {
            addWork(found, new File(directory, titleId + "-work"));
            found.add(new File(directory, "android-pack"));
            // The stop directory is itself searched before the walk ends.
            if (directory.equals(stopDir)) {
                break;
            }
            directory = directory.getParentFile();
            level++;
        }
        List<File> bounded = new ArrayList<>();
        for (File dir : found) {
            // The cap counts only directories that hold a pack.tsv.
            if (bounded.size() >= MAX_PACKS) {
                break;
            }
            if (new File(dir, "pack.tsv").isFile()) {
                bounded.add(dir);
            }
        }
        return bounded;
    }

    /** Adds the visible subdirectories of a work folder, sorted. */
    private static void addWork(final Set<File> found, final File directory) {
        // listFiles gives null for a missing or unreadable directory.
        File[] jobs = directory.listFiles(pick ->
            pick.isDirectory() && !pick.getName().startsWith("."));
        if (jobs == null) {
            return;
        }
        // Sorted by path, so the order does not depend on the file system.
        Arrays.sort(jobs);
        for (File job : jobs) {
            found.add(job);
        }
    }

    /**
     * Judges a pack's code for {@link #best}: null when it may launch.
     */
    interface Judge {
        String code(Pack pack);
    }

    /**
     * The first candidate of this title whose shaders are {@link #READY} and whose code
     * passes; else the first passing one whose shaders can be updated; else null.
     */
    static Found best(final List<File> candidates, final String titleId, final boolean allow,
                      final Judge judge) {
        Found found = null;
        for (File candidate : candidates) {
            Pack pack;
            try {
                pack = Pack.read(candidate);
            } catch (IOException illegible) {
                continue;
            }
            if (pack.simulated || !pack.titleId.equals(titleId)) {
                continue;
            }
            int tier = shaderTier(candidate, titleId, allow);
            if (tier < 0) {
                continue;
            }
            // Once an UPDATE pick exists, later UPDATE candidates are not judged; only READY ones
            // still call the judge.
            if (tier == READY || found == null) {
                String refused = judge.code(pack);
                if (refused != null) {
                    continue;
                }
                if (tier == READY) {
                    return new Found(candidate, pack, READY);
                }
                found = new Found(candidate, pack, UPDATE);
            }
        }
        return found;
    }

    /**
     * {@link #READY} when the shader libraries have no problem; {@link #UPDATE} when an older
     * library is one the profile's stamp lists, or when delta shaders are allowed and
     * present; else {@code -1}.
     */
    static int shaderTier(final File packDir, final String titleId,
                                  final boolean allow) {
        if (Pack.libraryProblem(packDir, titleId) == null) {
            return READY;
        }
        Profile profile = Profile.of(titleId);
        if (profile == null) {
            return -1;
        }
        List<String> older = ShaderLibs.older(packDir, titleId, "65883461079b");
        for (String library : profile.stamp.split(";")) {
            // Only stamp entries with exactly three ':' parts count; the first part is matched
            // against the older libraries.
            String[] member = library.trim().split(":");
            if (member.length == 3 && older.contains(member[0])) {
                return UPDATE;
            }
        }
        // A delta shader count of 0 or more counts as present.
        return allow && Pack.deltaShaders(packDir, titleId) >= 0
            ? UPDATE : -1;
    }

    static final class Found {
        final File dir;
        final Pack pack;

        /** {@link #READY} or {@link #UPDATE}. */
        final int tier;

        Found(final File dir, final Pack pack, final int tier) {
            this.dir = dir;
            this.pack = pack;
            this.tier = tier;
        }
    }

    /**
     * The top directory of the store's volume under /storage, or null when there is none.
     */
    static File volumeRoot(final File store) {
        // Examples: "/storage/emulated/0/Games/x" gives "/storage/emulated/0", and
        // "/storage/1A2B-3C4D/x" gives "/storage/1A2B-3C4D". "/storage/self/primary" reaches the
        // root and gives null.
        for (File directory = store.getAbsoluteFile();
                directory != null; directory = directory.getParentFile()) {
            File enclosing = directory.getParentFile();
            if (enclosing == null) {
                return null;
            }
            String above = enclosing.getPath();
            // a user's emulated storage, or a volume under /storage other than emulated and self
            if (above.equals("/storage/emulated")
                    || (above.equals("/storage") && !directory.getName().equals("emulated")
                        && !directory.getName().equals("self"))) {
                return directory;
            }
        }
        return null;
    }

    /**
     * The game dumps directly inside {@code directory}: NUP files, also ones with a wrongly
     * cased name, and directories with an npdm that are neither work folders nor packs.
     */
    static List<File> gamesIn(final File directory) {
        List<File> games = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isFile() && (Nup.isNup(file)
                        || Nup.wrongCase(file))) {
                    games.add(file);
                } else if (file.isDirectory()
                        && !file.getName().matches("(?i)[0-9a-f]{16}-work")
                        && !new File(file, "pack.tsv").isFile()
                        && Pack.npdmOf(file) != null) {
                    games.add(file);
                }
            }
        }
        return games;
    }

}
