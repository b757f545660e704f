package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader producing {@code Map<String,Object>} / {@code List<Object>} /
 * {@link String} / {@link Number} / {@link Boolean} / {@code null}, with no dependency.
 *
 * <p>Depth-capped, since the input may be untrusted. Numbers without a fraction or exponent come
 * back as {@code Long}, the rest as {@code Double}.
 */
final class Json {
    /** Nesting cap; fails deep nesting fast. */
    private static final int MAX_DEPTH = 64;

    private final String src;
    private int p;

    private Json(String src) {
        this.src = src;
    }

    /**
     * Parses one complete JSON value (surrounding whitespace allowed, anything else is an error).
     *
     * @throws IllegalArgumentException on malformed input (message carries the offset)
     */
    static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON");
        Json r = new Json(text);
        r.ws();
        Object v = r.value(0);
        r.ws();
        // Rejects trailing input, e.g. "1 2" fails at offset 2 instead of returning 1.
        if (r.p != r.src.length()) throw r.err("text after the value");
        return v;
    }

    /** A parse exception pinned to the current offset. */
    private IllegalArgumentException err(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + p);
    }

    /** Skips JSON whitespace (space, tab, LF, CR). */
    private void ws() {
        while (p < src.length() && " \t\r\n".indexOf(src.charAt(p)) >= 0) p++;
    }

    /** One value of any type; {@code d} counts nesting for the depth cap. */
    private Object value(int d) {
        // The top value is depth 0 and each container adds one; deeper input throws here before
        // recursing further, bounding stack use.
        if (d > MAX_DEPTH) throw err("too deep");
        if (p >= src.length()) throw err("unexpected end");
        char c = src.charAt(p);
        if (c == '{') return object(d);
        if (c == '[') return array(d);
        if (c == '"') return string();
        // Literals match by prefix, so "trueX" reads true and then fails on the 'X' in the caller.
        if (src.startsWith("true", p)) {
            p += 4;
            return Boolean.TRUE;
        }
        if (src.startsWith("false", p)) {
            p += 5;
            return Boolean.FALSE;
        }
        if (src.startsWith("null", p)) {
            p += 4;
            return null;
        }
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw err("unexpected '" + c + "'");
    }

    /** {@code { "key": value, ... }} — duplicate keys keep the last, like a map. */
    private Map<String, Object> object(int d) {
        // LinkedHashMap keeps keys in input order; a duplicate key overwrites the value but keeps
        // its first position.
        Map<String, Object> out = new LinkedHashMap<>();
        p++; // '{'
        ws();
        if (p < src.length() && src.charAt(p) == '}') {
            p++;
            return out;
        }
        while (true) {
            // Reached again after each ','; requiring a key here makes a trailing comma like
            // {"a":1,} fail with "expected a key".
            ws();
            if (p >= src.length() || src.charAt(p) != '"') throw err("expected a key");
            String key = string();
            ws();
            if (p >= src.length() || src.charAt(p) != ':') throw err("expected ':'");
            p++;
            ws();
            out.put(key, value(d + 1));
            ws();
            if (p >= src.length()) throw err("unexpected end");
            char c = src.charAt(p++);
            if (c == '}') return out;
            if (c != ',') throw err("expected ',' or '}'");
        }
    }

    /** {@code [ value, ... ]}. */
    private List<Object> array(int d) {
        List<Object> out = new ArrayList<>();
        p++; // '['
        ws();
        if (p < src.length() && src.charAt(p) == ']') {
            p++;
            return out;
        }
        while (true) {
            ws();
            // After a ',' a value is required, so [1,] fails on the ']'.
            out.add(value(d + 1));
            ws();
            if (p >= src.length()) throw err("unexpected end");
            char c = src.charAt(p++);
            if (c == ']') return out;
            if (c != ',') throw err("expected ',' or ']'");
        }
    }

    /** {@code "..."} with the standard escapes; each {@code \\u} escape yields one char. */
    private String string() {
        StringBuilder b = new StringBuilder();
        p++; // opening quote
        while (true) {
            if (p >= src.length()) throw err("unclosed string");
            char c = src.charAt(p++);
            if (c == '"') return b.toString();
            // Unescaped characters are copied as they are, control characters included.
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (p >= src.length()) throw err("unclosed string");
            switch (src.charAt(p++)) {
                case '"': b.append('"'); break;
                case '\\': b.append('\\'); break;
                case '/': b.append('/'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (p + 4 > src.length()) throw err("short \\u escape");
                    try {
                        b.append((char) Integer.parseInt(src.substring(p, p + 4), 16));
                    } catch (NumberFormatException e) {
                        throw err("bad \\u escape");
                    }
                    p += 4;
                    break;
                default: throw err("bad escape");
            }
        }
    }

    /** Number scan; integrals parse as {@link Long}, the rest as {@link Double}. */
    private Object number() {
        int start = p;
        boolean frac = false;
        while (p < src.length()) {
            char c = src.charAt(p);
            // The scan accepts signs anywhere in the token; a token such as "1-2" is then rejected
            // by the parse below as "bad number".
            if ((c >= '0' && c <= '9') || c == '-' || c == '+') p++;
            else if (c == '.' || c == 'e' || c == 'E') {
                p++;
                frac = true;
            } else break;
        }
        String token = src.substring(start, p);
        try {
            // An integer beyond the long range throws here and is reported as "bad number" rather
            // than widened to Double.
            return frac ? (Object) Double.parseDouble(token) : Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw err("bad number " + token);
        }
    }

    /** {@code m.get(key)} as a String, {@code null} when absent or not a string. */
    static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** {@code m.get(key)} truthiness for booleans; everything else is {@code false}. */
    static boolean bool(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    /** {@code m.get(key)} as a long, {@code 0} when absent or not a number. */
    static long num(Map<?, ?> m, String key) {
        Object v = m.get(key);
        // longValue truncates, so 2.9 reads as 2.
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }
}
