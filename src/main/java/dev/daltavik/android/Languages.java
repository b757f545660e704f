/*
 * Maps between the app's fixed list of supported languages and system locales, and reads and
 * writes the per-app locale through LocaleManager. Both picked and system resolve a Locale to a
 * LIST entry with find, which walks LIST in order and compares with matches. apply writes back a
 * single tag, or an empty list to follow the system. current and systemLabel build the Settings
 * row's text from those results.
 */
package dev.daltavik.android;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Per-app language selection through the system's LocaleManager.
 */
final class Languages {
    /** The languages offered in the picker, in picker order. */
    static final Lang[] LIST = {
        new Lang("en", R.string.lang_en),
        new Lang("es", R.string.lang_es),
        new Lang("tr", R.string.lang_tr),
        new Lang("zh-CN", R.string.lang_zh_cn),
        new Lang("zh-TW", R.string.lang_zh_tw),
        new Lang("fr", R.string.lang_fr),
        new Lang("ar", R.string.lang_ar),
        new Lang("pl", R.string.lang_pl),
        new Lang("ko", R.string.lang_ko),
        new Lang("uk", R.string.lang_uk),
        new Lang("de", R.string.lang_de),
        new Lang("it", R.string.lang_it),
    };

    private Languages() {}

    /** One supported language: the BCP 47 tag written to the system and the
     *  string resource of its name. */
    static final class Lang {
        final String tag;
        final int nameRes;
        Lang(String t, int r) { tag = t; nameRes = r; }
        String label() { return Tx.s(nameRes); }
    }

    /** The language the user picked, or null for "system default". */
    static Lang picked(Context c) {
        LocaleManager lm = c.getSystemService(LocaleManager.class);
        if (lm == null) return null;
        LocaleList ll = lm.getApplicationLocales();
        // Only the first app locale is consulted. A stored locale that fits no entry also gives
        // null, and current then shows the system-default label.
        return ll.isEmpty() ? null : find(ll.get(0));
    }

    /** Make {@code lang} the app's language, or follow the system for null.
     *  No-op when there is no LocaleManager. */
    static void apply(Context c, Lang lang) {
        LocaleManager lm = c.getSystemService(LocaleManager.class);
        if (lm == null) return;
        // forLanguageTags parses the entry's tag, so "zh-TW" is written as language zh with region
        // TW.
        lm.setApplicationLocales(
            lang == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(lang.tag));
    }

    /** The first system locale that matches a picker entry, else the first entry. */
    static Lang system() {
        // Resources.getSystem reflects the device configuration rather than the per-app locale, so
        // this keeps naming the device language after apply.
        LocaleList sys = Resources.getSystem().getConfiguration().getLocales();
        for (int i = 0; i < sys.size(); i++) {
            Lang got = find(sys.get(i));
            if (got != null) return got;
        }
        // When no device locale is supported, the first entry, English, is used.
        return LIST[0];
    }

    /** The "system default" row, naming the device's language. */
    static String systemLabel() {
        return Tx.s(R.string.settings_language_system, Tx.s(system().nameRes));
    }

    /** What the Settings row reads: the picked language's name, or the
     *  system-default label. */
    static String current(Context c) {
        Lang l = picked(c);
        return l != null ? l.label() : systemLabel();
    }

    /** The picker entry a locale falls under, null when unsupported. */
    static Lang find(Locale x) {
        // With this list, "en-GB" matches "en" because that tag has no country. "zh-HK" fails
        // zh-CN, since Hant is not Hans, and then matches zh-TW.
        for (Lang l : LIST) if (matches(x, Locale.forLanguageTag(l.tag))) return l;
        return null;
    }

    /** Does locale {@code x} match the supported locale {@code y}? Languages
     *  must be equal. A supported tag without a country matches any country.
     *  For Chinese both sides must resolve to the same script. Otherwise the
     *  countries must be equal, or {@code x} sets neither country nor script. */
    static boolean matches(Locale x, Locale y) {
        if (!x.getLanguage().equals(y.getLanguage())) return false;
        if (y.getCountry().isEmpty()) return true;
        if (y.getLanguage().equals("zh")) {
            // Region beyond the script is ignored for Chinese: "zh-SG" resolves to Hans and
            // matches zh-CN. A bare "zh" also matches zh-CN, because a missing region counts as
            // Hans.
            return script(x).equals(script(y));
        }
        // For an entry with a region such as "pt-BR", a bare "pt" would match, but "pt-PT" and
        // "pt-Latn" would not.
        return y.getCountry().equals(x.getCountry())
            || (x.getCountry().isEmpty() && x.getScript().isEmpty());
    }

    /** A locale's script: the explicit script when set, else "Hant" for TW, HK
     *  and MO and "Hans" for any other region. */
    private static String script(Locale x) {
        // An explicit script wins over the region, so "zh-Hans-TW" resolves to Hans and matches
        // zh-CN.
        if (!x.getScript().isEmpty()) return x.getScript();
        String region = x.getCountry();
        return (region.equals("TW") || region.equals("HK") || region.equals("MO"))
            ? "Hant" : "Hans";
    }
}
