/*
 * parseAddress is the one parser behind two callers: address, which returns the canonical
 * host:port text, and addressError, which classifies the parsed host. room canonicalizes room
 * codes on its own. valid combines the address check with the room check for the chosen mode. env
 * relies on valid, so a stored but invalid configuration reaches the launch environment only as
 * off entries.
 */
package dev.daltavik.android;

import java.util.Arrays;
import java.util.List;

/**
 * Validates and formats link-play host addresses, room codes and the
 * launch environment derived from them.
 */
final class LinkPlayConfig {
    private LinkPlayConfig() {
    }

    /**
     * Used when the input has no colon.
     */
    static final int PORT = 47600;
    private static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /**
     * Pairs the canonical host:port text with the host packed into a long, first octet in the
     * highest bits, for range checks.
     */
    private static final class Address {
        final String endpoint;
        final long ip;

        Address(String endpoint, long ip) {
            this.endpoint = endpoint;
            this.ip = ip;
        }
    }

    /**
     * Returns -1 for empty input, any non-digit or a value above max. Checking inside the loop
     * keeps n at most max*10+9. Example: "300" with max 255 goes 3, 30, 300 and returns -1.
     */
    private static int decimal(String s, int max) {
        if (s.isEmpty()) return -1;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            n = n * 10 + c - '0';
            if (n > max) return -1;
        }
        return n;
    }

    private static Address parseAddress(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // Only the first colon splits, and everything after it must be digits, so a second colon
        // fails. An empty port or port 0 is rejected.
        int colon = s.indexOf(':');
        String host = colon < 0 ? s : s.substring(0, colon);
        int port = colon < 0 ? PORT : decimal(s.substring(colon + 1), 65535);
        if (port <= 0) return null;

        // localhost is the only name accepted. Its value has first octet 127, so it passes the
        // local check.
        if ("localhost".equals(host)) {
            return new Address("localhost:" + port, 0x7F000001L);
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." splits into four with an empty last
        // octet, which decimal rejects.
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4) return null;
        StringBuilder canonical = new StringBuilder();
        long ip = 0L;
        for (int i = 0; i < octets.length; i++) {
            if (octets[i].length() > 3) return null;
            int value = decimal(octets[i], 255);
            if (value < 0) return null;
            ip = (ip << 8) | value;
            if (i != 0) canonical.append('.');
            canonical.append(value);
        }
        return new Address(canonical + ":" + port, ip);
    }

    static String address(String raw) {
        Address parsed = parseAddress(raw);
        return parsed == null ? null : parsed.endpoint;
    }

    static String addressError(String raw, boolean internet) {
        Address host = parseAddress(raw);
        if (host == null) return "请输入 IPv4 地址，可附带 :端口（1–65535）。";
        long ip = host.ip;
        // Unusable means all zero bits, all one bits, or top four bits 1110 (first octet 224 to
        // 239). A first octet of 0 is also refused.
        boolean usable = ip != 0 && ip != 0xFFFFFFFFL && (ip >>> 28) != 0xE;
        if (!usable || (ip >>> 24) == 0) {
            return "请输入有效的主机地址（不能是未指定、广播或组播地址）。";
        }
        // LAN mode accepts first octet 127 or 10, or one of three fixed prefixes compared at 12
        // and 16 bits. Internet mode accepts any usable address.
        boolean lan = (ip >>> 24) == 127 || (ip >>> 24) == 10
                || (ip >>> 20) == 2753 || (ip >>> 16) == 49320 || (ip >>> 16) == 43518;
        if (!internet && !lan) return "请开启「互联网 / Tailscale」，并为该地址填写主机的房间码。";
        return null;
    }

    static String room(String raw) {
        if (raw == null) return null;
        StringBuilder canonical = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '-' || c == ' ') continue;
            if (c >= 'a' && c <= 'z') c -= 32;
            if (c == 'O') c = '0';
            else if (c == 'I' || c == 'L') c = '1';
            // A seventeenth character stops the scan at once. Example: "ab12 cd34-ef56-gh78"
            // yields AB12CD34EF56GH78.
            if (B32.indexOf(c) < 0 || canonical.length() == 16) return null;
            canonical.append(c);
        }
        return canonical.length() == 16 ? canonical.toString() : null;
    }

    /** True when the chosen visitor configuration is complete and parseable. */
    static boolean valid(String raw, boolean internet, String roomCode) {
        return addressError(raw, internet) == null
                && (!internet || room(roomCode) != null);
    }

    /**
     * Generates launch environment entries; a disabled or incomplete
     * configuration yields explicit "off" values.
     */
    static List<String> env(boolean visit, String addressInput, boolean internet,
                            String roomCode) {
        // Once valid passes, address is not null. The room entry is filled only in internet mode,
        // so a LAN join sends an empty room.
        if (visit && valid(addressInput, internet, roomCode)) {
            String room = room(roomCode);
            return Arrays.asList(
                    "DM_COOP=join:" + address(addressInput),
                    "DM_COOP_INTERNET=" + (internet ? "1" : "0"),
                    "DM_COOP_ROOM=" + (internet ? room : ""));
        }
        return Arrays.asList("DM_COOP=off", "DM_COOP_INTERNET=0", "DM_COOP_ROOM=");
    }
}
