// Stand-in for the Bypass markdown library (not served by any registry): turns basic markdown (headings, lists, **bold**, *italic*, [links](url), paragraphs and hard line breaks) into spans.
package in.uncod.android.bypass;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bypass {
    private static final Pattern HEADING = Pattern.compile("\\s{0,3}(#{1,6})\\s+(.*?)(?:\\s+#+)?\\s*");
    private static final Pattern LIST_ITEM = Pattern.compile("\\s*(?:[-*+]|\\d+\\.)\\s+(.*)");
    // Groups: 1 **bold**, 2 __bold__, 3 *italic*, 4 _italic_, 5 and 6 [text](url).
    private static final Pattern INLINE = Pattern.compile(
            "\\*\\*(.+?)\\*\\*|(?<!\\w)__(.+?)__(?!\\w)|\\*(.+?)\\*|(?<!\\w)_(.+?)_(?!\\w)|\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

    private enum Block { NONE, TEXT, LIST }

    /**
     * Blocks are split by blank lines and rendered "\n\n" apart. Lines of one paragraph are joined
     * by a space, or by "\n" when the line ends with two spaces.
     */
    public CharSequence markdownToSpannable(String markdown) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (markdown == null)
            return out;
        Block previous = Block.NONE;
        boolean hardBreak = false;
        // Only headings, list items and paragraphs are recognised here, so blockquotes and fenced
        // or indented code are shown as ordinary trimmed text, unlike the library, which renders
        // them as their own blocks.
        for (String line : markdown.replace("\r\n", "\n").split("\n")) {
            Matcher heading = HEADING.matcher(line);
            Matcher item = LIST_ITEM.matcher(line);
            if (line.trim().isEmpty()) {
                previous = Block.NONE;
            } else if (heading.matches()) {
                separate(out, "\n\n");
                int start = out.length();
                out.append(inline(heading.group(2)));
                float size = Math.max(1f, 1.6f - 0.15f * heading.group(1).length());
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(size), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                previous = Block.NONE;
            } else if (item.matches()) {
                separate(out, previous == Block.NONE ? "\n\n" : "\n");
                out.append("\u2022 ").append(inline(item.group(1)));
                previous = Block.LIST;
            } else {
                separate(out, previous == Block.NONE ? "\n\n" : previous == Block.LIST || hardBreak ? "\n" : " ");
                out.append(inline(line.trim()));
                previous = Block.TEXT;
            }
            hardBreak = line.endsWith("  ");
        }
        return out;
    }

    private static void separate(SpannableStringBuilder out, String separator) {
        if (out.length() > 0)
            out.append(separator);
    }

    /**
     * Inline code in backticks gets no span and its backticks stay in the text, unlike the
     * library, which renders it in a monospace face.
     */
    private static CharSequence inline(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher matcher = INLINE.matcher(text);
        int last = 0;
        while (matcher.find()) {
            out.append(text, last, matcher.start());
            int start = out.length();
            if (matcher.group(5) != null) {
                out.append(inline(matcher.group(5)));
                out.setSpan(new URLSpan(matcher.group(6)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                boolean bold = matcher.group(1) != null || matcher.group(2) != null;
                String inner = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2)
                        : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                out.append(inline(inner));
                out.setSpan(new StyleSpan(bold ? Typeface.BOLD : Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            last = matcher.end();
        }
        out.append(text, last, text.length());
        return out;
    }
}
