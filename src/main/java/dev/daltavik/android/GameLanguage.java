/*
 * Maps a system locale tag to a language code the game accepts, and turns a chosen or mapped code
 * into a display name or a DM_LANG environment entry. An explicit code always wins over the system
 * tag.
 */
package dev.daltavik.android;

import java.util.Locale;

final class GameLanguage {

    /**
     * Index-aligned with NAMES, so name() depends on both arrays keeping the same order and
     * length.
     */
    static final String[] CODES = {
            "en-US", "en-GB", "ja", "fr", "fr-CA", "de", "it", "es", "es-419", "nl",
            "pt", "pt-BR", "ru", "ko", "zh-Hans", "zh-Hant", "pl", "th"
    };

    static final String[] NAMES = {
            "英语（美国）", "英语（英国）", "日语", "法语", "法语（加拿大）", "德语",
            "意大利语", "西班牙语（西班牙）", "西班牙语（拉美）", "荷兰语", "葡萄牙语",
            "葡萄牙语（巴西）", "俄语", "韩语", "简体中文", "繁體中文", "Polish", "Thai"
    };

    private GameLanguage() {}

    static String code(String tag) {
        if (tag == null) return null;
        // Underscores count as separators, so "zh_TW" and "zh-TW" parse alike.
        String[] parts = tag.replace('_', '-').split("-");
        String language = parts[0].toLowerCase(Locale.ROOT);
        String script = "";
        String region = "";
        for (int i = 1; i < parts.length; i++) {
            // A four-letter subtag counts as a script only if it comes before any region. The
            // first two- or three-character subtag becomes the region, so "es-419" gives "419",
            // and later subtags are ignored.
            if (parts[i].length() == 4 && script.isEmpty() && region.isEmpty()) {
                script = parts[i].toLowerCase(Locale.ROOT);
            } else if ((parts[i].length() == 2 || parts[i].length() == 3) && region.isEmpty()) {
                region = parts[i].toLowerCase(Locale.ROOT);
            }
        }
        switch (language) {
            case "en":
                return region.isEmpty() || region.equals("us") || region.equals("ca")
                        || region.equals("ph") ? "en-US" : "en-GB";
            case "es":
                return region.isEmpty() || region.equals("es") ? "es" : "es-419";
            case "pt":
                return region.equals("br") ? "pt-BR" : "pt";
            case "zh":
                // The script decides first, so "zh-Hans-TW" gives zh-Hans. Only when there is no
                // script do tw, hk or mo select zh-Hant.
                return script.equals("hant") || (script.isEmpty() && (region.equals("tw")
                        || region.equals("hk") || region.equals("mo"))) ? "zh-Hant" : "zh-Hans";
            case "fr":
                return region.equals("ca") ? "fr-CA" : "fr";
            case "ja":
            case "de":
            case "it":
            case "nl":
            case "ru":
            case "ko":
            case "pl":
            case "th":
                return language;
            default:
                return null;
        }
    }

    static String name(String code) {
        // An unknown code is returned unchanged, and null returns null because no entry equals it.
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return NAMES[i];
        return code;
    }

    static String env(String code, String systemTag) {
        String resolved = code != null ? code : code(systemTag);
        // A tag that maps to no supported code yields null, so no entry is produced.
        return resolved != null ? "DM_LANG=" + resolved : null;
    }

    static String label(String code, String systemTag) {
        if (code != null) return name(code);
        String mapped = code(systemTag);
        // When the tag maps to nothing, a fixed fallback message takes the place of a language
        // name.
        return "手机语言 · " + (mapped != null ? name(mapped) : "不是主机支持的语言，因此用 English (US)");
    }
}
