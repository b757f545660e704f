package dev.daltavik.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.List;

/** Whether the outputs of the preparation steps are really on disk (see Job.dropMissing). */
final class Outputs {
    /** What shader_split.py leaves in its folder after a full pass. */
    static final String[] SPLIT = { "shader_map.tsv", "shader_facts.tsv", "shader_pairs.tsv",
            "pso_pairs.tsv" };

    private Outputs() {}

    /** The split folder holds pkg/ and all its tables. */
    static boolean complete(File split) {
        if (!new File(split, "pkg").isDirectory()) return false;
        for (String name : SPLIT) if (!new File(split, name).isFile()) return false;
        return true;
    }

    /** The pack has a patched code file and a key for every module. */
    static boolean codeComplete(File pack, List<String> modules) {
        for (String m : modules)
            if (!new File(pack, m + ".patched.bin").isFile()
                    || !new File(pack, m + ".android.key").isFile()) return false;
        return true;
    }

    /** The shader folder holds the library of this converter version. */
    static boolean libraryComplete(File cache, String ver) {
        return new File(cache, "v-" + ver + "/dmsh_vk.lib").isFile();
    }

    /**
     * The done steps to do again: those whose output is not ready, and every done step that uses
     * the output of one redone ({@code uses[i]} lists the steps that use step i's output).
     */
    static boolean[] redo(boolean[] done, boolean[] ready, int[][] uses) {
        boolean[] redo = new boolean[done.length];
        for (int i = 0; i < done.length; i++) redo[i] = done[i] && !ready[i];
        for (boolean more = true; more; ) {
            more = false;
            for (int i = 0; i < done.length; i++) {
                if (!redo[i] || uses[i] == null) continue;
                for (int j : uses[i])
                    if (done[j] && !redo[j]) { redo[j] = true; more = true; }
            }
        }
        return redo;
    }

    /** Deletes a file or folder with everything in it; a link is removed, never followed. */
    static void deleteTree(File f) {
        if (Files.isDirectory(f.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }
}
