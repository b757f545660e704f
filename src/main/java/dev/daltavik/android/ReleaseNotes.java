package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the markdown subset of release notes: headings, paragraphs, bullet
 * and numbered lists and images as blocks; bold, italics, links and code
 * inline. */
final class ReleaseNotes {

    enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER, IMAGE }

    enum Style { BOLD, ITALIC, CODE, LINK }

    /** One source block. {@code url} is set only for images, which render a
     * network picture rather than text. */
    static final class Block {
        final Kind kind;
        /**
         * Level 1 to 6 for headings, list depth 0 to 4 for items, and 0 otherwise.
         */
        final int level;
        /**
         * Only numbered items have a label: the number with its delimiter.
         */
        final String label;
        final String text;
        final List<Span> spans;
        final String url;

        Block(Kind kind, int level, String label, String text, List<Span> spans) {
            this(kind, level, label, text, spans, null);
        }

        Block(Kind kind, int level, String label, String text, List<Span> spans,
              String url) {
            this.kind = kind;
            this.level = level;
            this.label = label;
            this.text = text;
            this.spans = spans;
            this.url = url;
        }
    }

    static final class Span {
        final Style style;
        /** Range in the block's text; [start, end). */
        final int start, end;
        final String url;

        Span(Style style, int start, int end, String url) {
            this.style = style;
            this.start = start;
            this.end = end;
            this.url = url;
        }

        @Override
        public String toString() {
            return style + "[" + start + "," + end + ")" + (url == null ? "" : url);
        }
    }

    /**
     * Matched against the trimmed line. The lazy title drops trailing spaces and closing hashes:
     * "## Title ##" gives level 2 and "Title". A space is required after the hashes, so "#Title"
     * becomes a paragraph.
     */
    private static final Pattern HEADING =
            Pattern.compile("(#{1,6})\\s+(.*?)\\s*#*\\s*");
    private static final Pattern BULLET = Pattern.compile("(\\s*)[-*+]\\s+(.*)");
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d{1,9})([.)])\\s+(.*)");
    private static final Pattern IMG_TAG = Pattern.compile("(?is)<img\\b[^>]*>");
    /**
     * Three or more of one character, with optional spaces between, as in "- - -" or "***".
     * Checked before BULLET, so "* * *" is a rule, not an item.
     */
    private static final Pattern RULE = Pattern.compile("\\s*([-*_])(\\s*\\1){2,}\\s*");

    private static final int MAX = 20_000;

    private ReleaseNotes() { }

    /** Parse a release body. A new item, a heading, a rule or a blank line ends
     * the previous block; any other line continues it. */
    static List<Block> parse(String raw) {
        var blocks = new ArrayList<Block>();
        if (raw == null) return blocks;
        // The cut is made before line endings are normalised, so "\r" counts towards the limit.
        // Markup cut in half is parsed as whatever remains.
        if (raw.length() > MAX) raw = raw.substring(0, MAX);
        // "\r\n" is replaced before a lone "\r", so a CRLF pair becomes one newline rather than
        // two. Two newlines would read as a blank line and split the block.
        raw = raw.replace("\r\n", "\n").replace('\r', '\n');
        // HTML comments are dropped, also an unclosed one at the end.
        raw = raw.replaceAll("(?s)<!--.*?(-->|$)", "");
        // Done on the whole text before splitting, since one tag may span several lines.
        raw = htmlImages(raw);
        var lines = raw.split("\n", -1);
        Kind pending = null;       // kind accumulating in the buffer
        int pendingLevel = 0;
        String pendingLabel = null;
        StringBuilder buffer = null;
        for (var line : lines) {
            if (line.trim().isEmpty() || RULE.matcher(line).matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, buffer);
                pending = null;
                buffer = null;
                continue;
            }
            Matcher heading = HEADING.matcher(line.trim());
            // A heading marker indented four or more spaces is not a heading, and the line falls
            // through to the list and continuation checks. Only spaces count towards this indent.
            if (heading.matches() && indent(line) < 4) {
                flush(blocks, pending, pendingLevel, pendingLabel, buffer);
                // A heading is emitted at once and never left pending, so the line after it starts
                // a new block instead of joining the heading.
                flush(blocks, Kind.HEADING, heading.group(1).length(), null,
                        new StringBuilder(heading.group(2)));
                pending = null;
                buffer = null;
                continue;
            }
            Matcher bullet = BULLET.matcher(line);
            if (bullet.matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, buffer);
                pending = Kind.BULLET;
                // Two columns make one level, a tab counts as four, and the depth is capped at 4:
                // "    - x" has depth 2.
                pendingLevel = depth(bullet.group(1));
                pendingLabel = null;
                buffer = new StringBuilder(bullet.group(2));
                continue;
            }
            Matcher number = NUMBER.matcher(line);
            if (number.matches()) {
                flush(blocks, pending, pendingLevel, pendingLabel, buffer);
                pending = Kind.NUMBER;
                pendingLevel = depth(number.group(1));
                // The label keeps its delimiter, so "2) x" is shown as "2)". Items are never
                // renumbered.
                pendingLabel = number.group(2) + number.group(3);
                buffer = new StringBuilder(number.group(4));
                continue;
            }
            // Any other line continues the open block.
            if (buffer != null) {
                // Continuation lines are trimmed and joined with one space, so "- a" followed by "
                // b" gives the item text "a b".
                buffer.append(' ').append(line.trim());
                continue;
            }
            pending = Kind.PARAGRAPH;
            pendingLevel = 0;
            pendingLabel = null;
            buffer = new StringBuilder(line.trim());
        }
        flush(blocks, pending, pendingLevel, pendingLabel, buffer);
        return blocks;
    }

    /** Rewrite {@code <img>} tags as markdown images so the picture does not
     * reach the inline pass as raw HTML and show its attributes. */
    private static String htmlImages(String raw) {
        Matcher m = IMG_TAG.matcher(raw);
        var out = new StringBuilder();
        while (m.find()) {
            String tag = m.group();
            String src = attr(tag, "src");
            String alt = attr(tag, "alt");
            String md = "";
            // A tag without a src is replaced by nothing.
            if (src != null) {
                md = "![" + (alt == null
                        ? "" : alt.replaceAll("[\\[\\]\n]", " ")) + "]("
                        // Markdown targets end at an unescaped ")", so an
                        // unencoded one inside the URL would cut it short.
                        + src.replace(")", "%29").replace(" ", "%20") + ")";
            }
            // Without quoting, appendReplacement would read a "$" or "\" in the built markdown as
            // a group reference or an escape.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(md));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String attr(String tag, String name) {
        Matcher m = Pattern.compile(
                "(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
                .matcher(tag);
        if (!m.find()) return null;
        String v = m.group(1) != null ? m.group(1)
                : (m.group(2) != null ? m.group(2) : m.group(3));
        // Only these two entities are decoded; others stay as written.
        return v.trim().replace("&amp;", "&").replace("&quot;", "\"");
    }

    /** Leading indentation: four or more spaces make markdown a code block. */
    private static int indent(String line) {
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') n++;
        return n;
    }

    private static int depth(String indent) {
        return Math.min(4, indent.replace("\t", "    ").length() / 2);
    }

    private static void flush(List<Block> blocks, Kind kind, int level,
                              String label, StringBuilder buffer) {
        if (kind == null || buffer == null) return;
        StringBuilder text = new StringBuilder();
        var spans = new ArrayList<Span>();
        var images = new ArrayList<String[]>();
        inline(buffer.toString().trim(), text, spans, images);
        String body = text.toString().trim();
        // An empty list item still shows its marker, unless it held only pictures.
        boolean listItem = kind == Kind.BULLET || kind == Kind.NUMBER;
        if (!body.isEmpty() || (listItem && images.isEmpty()))
            blocks.add(new Block(kind, level, label, body, spans));
        // Pictures follow the block they came from.
        for (String[] hit : images)
            blocks.add(new Block(Kind.IMAGE, 0, null, hit[1], new ArrayList<>(),
                    hit[0]));
    }

    // Inline spans. The source text and the plain text diverge as markup is
    // stripped, so every span is recorded against the plain output.

    /** Parse inline markup into {@code out} and the style ranges. */
    static void inline(String raw, StringBuilder out, List<Span> spans) {
        // Images found through this entry point are discarded.
        inline(raw, out, spans, new ArrayList<>());
    }

    private static void inline(String raw, StringBuilder out, List<Span> spans,
                               List<String[]> images) {
        int i = 0;
        final int n = raw.length();
        while (i < n) {
            char c = raw.charAt(i);
            // Only the listed punctuation can be escaped. A backslash before anything else stays
            // in the text.
            if (c == '\\' && i + 1 < n
                    && "\\`*_[]()#+-.!<>".indexOf(raw.charAt(i + 1)) >= 0) {
                out.append(raw.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '`') {
                int run = run(raw, i, '`');
                // The close must be a run of the same length, with at least one character between.
                // Code content is copied verbatim, with no escapes or styles.
                int close = raw.indexOf(raw.substring(i, i + run), i + run);
                while (close >= 0 && run(raw, close, '`') != run)
                    close = raw.indexOf(raw.substring(i, i + run), close + run(raw, close, '`'));
                if (close > i + run) {
                    int start = out.length();
                    out.append(raw, i + run, close);
                    spans.add(new Span(Style.CODE, start, out.length(), null));
                    i = close + run;
                    continue;
                }
                // The whole unmatched run is copied at once, so a shorter run inside it is not
                // read as a new opener.
                out.append(raw, i, i + run);
                i += run;
                continue;
            }
            if (c == '!' && i + 1 < n && raw.charAt(i + 1) == '[') {
                int[] link = link(raw, i + 1);
                if (link != null) {
                    // A picture is lifted out rather than kept in the text:
                    // the text reads on either side of where it appeared.
                    String target = raw.substring(link[1], link[2]).trim();
                    if (target.startsWith("<") && target.endsWith(">")
                            && target.length() > 2)
                        target = target.substring(1, target.length() - 1);
                    // Anything but a https URL is dropped, picture and all.
                    if (target.startsWith("https://") && target.length() > 8) {
                        // The alt text keeps its words but not its styles.
                        var alt = new StringBuilder();
                        // The alt is parsed into throwaway lists, so its spans and any image
                        // nested in it are discarded.
                        inline(raw.substring(i + 2, link[0]), alt, new ArrayList<>(),
                                new ArrayList<>());
                        images.add(new String[]{target, alt.toString().trim()});
                    }
                    // The source is skipped even when the picture is dropped, so a refused image
                    // leaves no text behind.
                    i = link[3];
                    continue;
                }
            }
            if (c == '[') {
                int[] link = link(raw, i);
                if (link != null) {
                    int start = out.length();
                    // Inner spans are added before the enclosing LINK span. Pictures inside link
                    // text are lifted into this block's image list.
                    inline(raw.substring(i + 1, link[0]), out, spans, images);
                    spans.add(new Span(Style.LINK, start, out.length(),
                            raw.substring(link[1], link[2]).trim()));
                    i = link[3];
                    continue;
                }
            }
            if (c == '*' || c == '_') {
                // The doubled marker is tried first, so "**a**" is bold rather than an italic
                // wrapped around "*a*".
                if (i + 1 < n && raw.charAt(i + 1) == c && opens(raw, i, 2)) {
                    int close = closing(raw, i + 2, String.valueOf(c) + c);
                    if (close > i + 2) {
                        int start = out.length();
                        inline(raw.substring(i + 2, close), out, spans, images);
                        spans.add(new Span(Style.BOLD, start, out.length(), null));
                        i = close + 2;
                        continue;
                    }
                }
                if (opens(raw, i, 1)) {
                    int close = closing(raw, i + 1, String.valueOf(c));
                    if (close > i + 1) {
                        int start = out.length();
                        inline(raw.substring(i + 1, close), out, spans, images);
                        spans.add(new Span(Style.ITALIC, start, out.length(), null));
                        i = close + 1;
                        continue;
                    }
                }
            }
            // A marker that neither opens nor closes is kept as a literal character.
            out.append(c);
            i++;
        }
    }

    private static int run(String s, int i, char c) {
        int n = i;
        while (n < s.length() && s.charAt(n) == c) n++;
        return n - i;
    }

    private static boolean opens(String s, int i, int len) {
        int after = i + len;
        if (after >= s.length() || Character.isWhitespace(s.charAt(after)))
            return false;
        // "_" does not open inside a word.
        if (s.charAt(i) == '_' && i > 0
                && Character.isLetterOrDigit(s.charAt(i - 1))) return false;
        return true;
    }

    /** Find the matching close for an emphasis run: a close preceded by
     * whitespace does not close, and {@code _} does not close before a letter
     * or digit. */
    private static int closing(String s, int from, String delim) {
        char c = delim.charAt(0);
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\') { i++; continue; }
            if (ch == '`') {
                // Code is opaque: do not match a marker inside a span.
                int run = run(s, i, '`');
                int close = s.indexOf(s.substring(i, i + run), i + run);
                // Jumps to the last tick of the span, and the loop's increment steps past it.
                if (close > i) { i = close + run - 1; continue; }
            }
            if (!s.startsWith(delim, i)) continue;
            int after = i + delim.length();
            // A single marker must not swallow half of a doubled one.
            if (delim.length() == 1 && after < s.length() && s.charAt(after) == c) {
                i = after;
                continue;
            }
            // The from index is always at least 1, so i - 1 is in range.
            if (Character.isWhitespace(s.charAt(i - 1))) continue;
            if (c == '_' && after < s.length()
                    && Character.isLetterOrDigit(s.charAt(after))) continue;
            return i;
        }
        return -1;
    }

    /** Parse a link starting at the {@code [} index. Returns
     * {text end, url start, url end, after} or null. */
    private static int[] link(String s, int at) {
        // Nested brackets are counted, so "[a [b] c](u)" has the text "a [b] c".
        int depth = 0;
        for (int i = at; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') { i++; continue; }
            if (c == '[') depth++;
            else if (c == ']' && --depth == 0) {
                // The "(" must follow the "]" directly, so "[a] (u)" is not a link.
                if (i + 1 >= s.length() || s.charAt(i + 1) != '(') return null;
                // Without a closing paren it is not a link.
                int close = s.indexOf(')', i + 2);
                if (close < 0) return null;
                int urlEnd = close;
                // A space followed by a quote starts a title. Only the text before it is the
                // target, and the title is cut off.
                int titleAt = s.indexOf(" \"", i + 2);
                if (titleAt > 0 && titleAt < close) urlEnd = titleAt;
                // Example: "[ab](u)" at index 0 gives {3, 5, 6, 7}.
                return new int[]{i, i + 2, urlEnd, close + 1};
            }
        }
        // With no matching "]", the caller keeps "[" as plain text.
        return null;
    }

    /** Flatten markup for callers that only want text. */
    static String plain(List<Block> blocks) {
        var sb = new StringBuilder();
        for (var b : blocks) {
            if (sb.length() > 0) sb.append('\n');
            if (b.kind == Kind.IMAGE) {
                sb.append("[image: ").append(b.text).append(']');
                continue;
            }
            if (b.kind == Kind.BULLET || b.kind == Kind.NUMBER)
                sb.append("  ".repeat(b.level))
                  .append(b.kind == Kind.BULLET ? "• " : b.label + " ");
            sb.append(b.text);
        }
        return sb.toString();
    }
}
