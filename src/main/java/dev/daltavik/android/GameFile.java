package dev.daltavik.android;

import java.util.List;

/** Game list decisions that need no framework access. */
final class GameFile {

    private GameFile() {}

    /** Position of the game with this directory, or -1. */
    static <T extends GameList.View> int index(List<T> games, String gameDir) {
        // Returns the first exact, case-sensitive match.
        for (int i = 0; i < games.size(); i++) {
            if (games.get(i).gameDir().equals(gameDir)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only on the transition from present to absent, so the loss is reported once.
     */
    static boolean gone(boolean present, boolean wasPresent) {
        return wasPresent && !present;
    }

    static boolean saveGone(String saveDir, boolean present, boolean wasPresent) {
        // The same transition check, but it never fires when no save folder is set.
        return saveDir != null && wasPresent && !present;
    }

    static String goneText(String name) {
        return "游戏文件已消失：" + name + "。请重新选择，或移除该游戏。";
    }

    /** Why a picked file is not the expected game, or null if it matches. */
    static String relinkProblem(String expectedKeyHex, String expectedName,
                                String readKeyHex, String fileName) {
        // A null key means the file could not be read as a game at all.
        if (readKeyHex == null) {
            return fileName + " 不是本应用可读取的游戏。";
        }
        // The hex comparison ignores case, so "AB12" matches "ab12".
        if (!readKeyHex.equalsIgnoreCase(expectedKeyHex)) {
            return fileName + " 存放的是另一个游戏（" + readKeyHex + "），"
                    + "而不是 " + expectedName + " (" + expectedKeyHex + "）。"
                    + "请选择 " + expectedName + " 的文件，或用「添加游戏」添加它。";
        }
        return null;
    }

    /** The title to apply, or null when nothing changes. */
    static String packFix(String nup, boolean askedLoose, String chosen, String other) {
        // other must not be null. For example, with nup "A", chosen "B" gives "B", while chosen
        // "A" and other "A" gives null.
        if (askedLoose) {
            return null;
        }
        if (chosen != null && !chosen.equals(nup)) {
            return chosen;
        }
        return other.equals(nup) ? null : other;
    }

    static String saveGoneText(String name) {
        return "存档文件夹 " + name + " 已消失。请使用应用内的存档，或重新选择文件夹。";
    }
}
