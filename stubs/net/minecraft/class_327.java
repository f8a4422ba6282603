// Stand-in for Minecraft's TextRenderer (class_327): a fixed-width font, 6 px a code point, lines 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    /**
     * Widths here are the code point count times 6 px, unlike Minecraft, whose renderer adds up
     * each glyph's own advance from the loaded font.
     */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public String method_27523(String text, int width) {
        int max = Math.max(0, width / 6);
        if (text.codePointCount(0, text.length()) <= max) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, max));
    }

    /** Wraps to the width, breaking after a space where one fits; each part keeps its style. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<int[]> points = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        text.method_30937().accept((index, style, codePoint) -> {
            points.add(new int[]{codePoint});
            styles.add(style);
            return true;
        });
        int perLine = Math.max(1, width / 6);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        while (start < points.size()) {
            int end = Math.min(points.size(), start + perLine);
            if (end < points.size()) {
                for (int i = end; i > start; i--) {
                    if (points.get(i - 1)[0] == ' ') {
                        end = i;
                        break;
                    }
                }
            }
            int from = start;
            int to = end;
            lines.add(visitor -> {
                for (int i = from; i < to; i++) {
                    if (!visitor.accept(i - from, styles.get(i), points.get(i)[0])) {
                        return false;
                    }
                }
                return true;
            });
            start = end;
        }
        if (lines.isEmpty()) {
            lines.add(visitor -> true);
        }
        return lines;
    }
}
