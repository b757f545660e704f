/*
 * Installs bundled font bytes under a given name in a font directory and builds the environment
 * line that points at that directory. place skips writing when the existing file has the same
 * length and bytes. Otherwise it writes a ".part" sibling and moves it over the target, replacing
 * any older file. envLine yields "DM_FONT_DIR=" followed by the directory path.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

final class GameFonts {

    private GameFonts() {
    }

    static final String ASSET = "fonts/NotoSans-Regular-subset.ttf";
    static final String EXT_ASSET = "fonts/nintendo_ext.ttf";
    static final String STANDARD = "standard.ttf";
    static final String EXT = "nintendo_ext.ttf";

    /**
     * Writes the font into the directory unless an identical copy is already there.
     * Returns whether it was written.
     */
    static boolean place(File fontDir, String name, byte[] asset) throws IOException {
        // The final isDirectory check covers the directory being created elsewhere between the
        // first check and mkdirs.
        if (!fontDir.isDirectory() && !fontDir.mkdirs() && !fontDir.isDirectory()) {
            throw new IOException("无法创建 " + fontDir);
        }
        File out = new File(fontDir, name);
        // Lengths are compared first, so a differing file is never read in full.
        if (out.isFile() && out.length() == asset.length
                && Arrays.equals(Files.readAllBytes(out.toPath()), asset)) {
            return false;
        }
        File part = new File(fontDir, name + ".part");
        // Writing to the .part file first means an interrupted write never leaves a truncated font
        // under the real name.
        Files.write(part.toPath(), asset);
        Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    static String envLine(File fontDir) {
        return "DM_FONT_DIR=" + fontDir.getPath();
    }
}
