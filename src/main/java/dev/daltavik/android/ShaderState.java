/*
 * Turns a pack's shader situation into page decisions. layerOff gives the first reason, in a fixed
 * order, why building while playing is off. neededText and the on-demand texts build the page
 * sentences through Words.s. canSkipShaders and need map flags about sources to how far device
 * work is needed.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The state of a pack's shaders as shown on the game's page: why building while playing is off,
 * the texts explaining what is needed, and how far the device is needed. Pure decisions, no
 * Android types.
 */
final class ShaderState {
    /** Why building shaders while playing is off for this game. */
    enum Off { NONE, NOT_SWITCH2, SWITCH, ENV, UNWRITABLE }
    /**
     * Matches DM_VK_LAYER=0 only as a whole entry: at the start or after whitespace, ';' or ',',
     * with spaces allowed around '=', and followed by the end or a separator. DM_VK_LAYER=00 and
     * XDM_VK_LAYER=0 do not match.
     */
    private static final Pattern ENV_OFF =
            Pattern.compile("(^|[\\s;,])DM_VK_LAYER\\s*=\\s*0\\s*($|[\\s;,])");

    /** Why the build layer is off for the given title, or NONE when it is on. */
    static Off layerOff(String titleId, boolean layerSwitch, String env, boolean writable) {
        // The checks run in this order, so a title without the 0400 prefix reports NOT_SWITCH2
        // even when the switch is also off; a null env skips the env check.
        if (titleId == null || !titleId.startsWith("0400")) return Off.NOT_SWITCH2;
        if (!layerSwitch) return Off.SWITCH;
        if (env != null && ENV_OFF.matcher(env).find()) return Off.ENV;
        if (!writable) return Off.UNWRITABLE;
        return Off.NONE;
    }

    /** Where the switches sit, written as the pages show them. */
    static String SWITCH_PATH() { return Words.s("prepare_the_game_page_performance_advanced_2", "the game page › Performance › Advanced › Shaders while playing"); }
    static String ENV_PATH() { return Words.s("prepare_the_game_page_performance_advanced", "the game page › Performance › Advanced › Extra environment"); }

    /**
     * First says why shaders are needed, then adds the off reason only for a pack with none, and
     * ends with how to get them: from the dump when there is one, otherwise from a computer.
     */
    static String neededText(Off off, boolean staleShaders, boolean hasDump, int dumpNew, int dumpTotal, String dumpName) {
        StringBuilder body = new StringBuilder(staleShaders
                ? Words.s("prepare_the_pack_s_shaders_were", "The pack's shaders were made from other shader tables than this app version's, so they need making again.")
                : Words.s("prepare_the_pack_has_no_shaders", "The pack has no shaders for this app version."));
        // Why they are not built while playing is only told when the pack has none.
        if (!staleShaders) {
            switch (off) {
                case SWITCH:
                    body.append(" Shaders while playing is off for this game, so it waits for them. Turn it on ("
                            + SWITCH_PATH() + Words.s("prepare_to_play_now_and_build", ") to play now and build them as you play."));
                    break;
                case ENV:
                    body.append(" The line DM_VK_LAYER=0 in " + ENV_PATH()
                            + Words.s("prepare_turns_off_building_them_while", " turns off building them while you play. Remove it to play now and build them as you play."));
                    break;
                case UNWRITABLE:
                    body.append(" The game cannot build them while you play: neither the pack folder nor the app's temporary folder can be written. "
                            + Words.s("prepare_free_some_space_or_pick", "Free some space, or pick a pack folder the app can write (the game page › Storage › Folders)."));
                    break;
                default:
                    break;
            }
        }
        if (hasDump) {
            // dumpNew 0 means nothing needs translating again, and a positive count is given with
            // the reused rest. A negative value falls through to the sentence that names the dump.
            if (dumpNew == 0) {
                body.append(Words.s("prepare_prepare_shaders_updates_them_none", " Prepare shaders updates them; none needs translating again (the game's code is kept)."));
            } else if (dumpNew > 0) {
                // Locale.US fixes the grouping comma, so 1500 prints as 1,500. Example: 120 new of
                // 500 reads "the other 380 are reused"; max keeps that count from going negative.
                body.append(String.format(Locale.US,
                        " Prepare shaders translates the %,d new ones (the other %,d are reused; the game's code is kept).",
                        dumpNew, Math.max(0, dumpTotal - dumpNew)));
            } else {
                body.append(Words.s("prepare_prepare_shaders_makes_them_from", " Prepare shaders makes them from your dump (") + dumpName
                        + Words.s("prepare_the_game_s_code_is", "; the game's code is kept)."));
            }
        } else {
            body.append(Words.s("prepare_this_game_s_file_is_2", " This game's file is not one the phone can prepare: build the library on a computer (scripts/pack_android.py) and add it with Import a library on the game's page, ")
                    + Words.s("prepare_or_import_a_whole_pack", "or import a whole pack (the game page › Storage › Import pack…)."));
        }
        return body.toString();
    }

    /** The text for a game that plays now and builds its shaders while playing. */
    static String onDemandText(boolean selfHosted) {
        return Words.s("prepare_the_game_plays_now_it", "The game plays now. It builds the shaders it needs while you play (Settings › Storage lists them as the shader cache); the first start can be black or half-empty for several minutes and objects pop in for a while. ")
                + (selfHosted
                ? Words.s("prepare_build_all_makes_the_whole", "Build all makes the whole set now, which takes a while: keep the phone charging.")
                : Words.s("prepare_this_game_s_file_is", "This game's file is not one the phone can prepare, so the whole set comes from a computer: build it there (scripts/pack_android.py) and add it with Import a library."));
    }

    /** The short note for a pack without shaders for this app version. */
    static String onDemandNote(boolean selfHosted) {
        return Words.s("prepare_it_has_no_shaders_for", "It has no shaders for this app version: the game plays and builds them as you play. ")
                + (selfHosted
                ? Words.s("prepare_build_all_on_the_game", "Build all on the game's page makes the whole set now.")
                : Words.s("prepare_import_a_library_on_the", "Import a library on the game's page takes a library built on a computer."));
    }

    /** How far the device is needed for the game's code and shaders. */
    enum Need {
        /** Everything is settled. */ NOTHING,
        /** Only the game's code. */ CODE_ONLY,
        /** Code, and shaders optionally. */ CODE_SHADERS_OPTIONAL,
        /** Shaders, optionally. */ SHADERS_OPTIONAL,
        /** Code and shaders. */ CODE_AND_SHADERS,
        /** Shaders. */ SHADERS
    }

    /** Whether the shaders can be skipped: some source has them and the game grew or no
     * pretranslation is useful. */
    static boolean canSkipShaders(boolean bundleShaders, boolean dumpShaders, boolean gameGrew, boolean usefulPretranslation) {
        // Example: bundled shaders for a game that did not grow must still be built when
        // pretranslation is useful, and can be skipped when it is not.
        return (bundleShaders || dumpShaders) && (gameGrew || !usefulPretranslation);
    }

    /**
     * Without a source, only the code can be needed; with a source, toBundle or toDump makes the
     * shaders optional. Example: toDump with needsWorkingSet gives CODE_SHADERS_OPTIONAL.
     */
    static Need need(boolean toBundle, boolean toDump, boolean needsWorkingSet, boolean hasSource) {
        if (!hasSource) return needsWorkingSet ? Need.CODE_ONLY : Need.NOTHING;
        if (!toBundle && !toDump) return needsWorkingSet ? Need.CODE_AND_SHADERS : Need.SHADERS;
        return needsWorkingSet ? Need.CODE_SHADERS_OPTIONAL : Need.SHADERS_OPTIONAL;
    }
}
