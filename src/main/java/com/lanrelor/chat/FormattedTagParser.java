/*
 * Parses a line with brace tags back into a class_2561 made of styled child parts. The scan goes
 * character by character. A recognized {tag} first flushes the pending text with the current
 * style, then changes that style. An unknown or unclosed brace is kept as literal text. Formatting
 * accumulates until {reset}.
 */
package com.lanrelor.chat;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

public final class FormattedTagParser {
    private FormattedTagParser() {
    }

    public static class_2561 parse(String line) {
        if (line == null || line.isEmpty()) {
            return class_2561.method_43473();
        }

        class_5250 root = class_2561.method_43473();
        StringBuilder segment = new StringBuilder();
        class_2583 current = class_2583.field_24360;

        // The index is advanced by hand: by one for a literal character, or past the closing brace
        // for a tag.
        for (int i = 0; i < line.length(); ) {
            char ch = line.charAt(i);
            if (ch == '{') {
                int end = line.indexOf('}', i + 1);
                // end > i holds only when a '}' follows. Otherwise indexOf gives -1 and the '{' is
                // copied literally. In "{x{bold}y", the token "x{bold" is unknown, so "{x" stays
                // as text and {bold} then applies to y.
                if (end > i) {
                    String token = line.substring(i + 1, end);
                    class_2583 next = applyToken(current, token);
                    if (next != null) {
                        // Flushing before switching keeps the collected text in the style it was
                        // written with.
                        appendSegment(root, segment, current);
                        current = next;
                        i = end + 1;
                        continue;
                    }
                }
            }
            segment.append(ch);
            i++;
        }

        // Emits whatever text follows the last tag.
        appendSegment(root, segment, current);

        return root;
    }

    private static void appendSegment(class_5250 root, StringBuilder segment, class_2583 style) {
        if (segment.length() == 0) {
            return;
        }
        // Each run becomes a separate child of root. Clearing the builder afterwards starts the
        // next run empty.
        root.method_10852(class_2561.method_43470(segment.toString()).method_10862(style));
        segment.setLength(0);
    }

    private static class_2583 applyToken(class_2583 current, String tokenRaw) {
        // Returning null tells parse the braces are not a tag, so "{}" and "{ }" are copied as
        // text.
        if (tokenRaw == null || tokenRaw.isBlank()) {
            return null;
        }

        // Tags ignore case and surrounding spaces, so "{ Bold }" works like {bold}.
        String token = tokenRaw.trim().toLowerCase(Locale.ROOT);

        switch (token) {
            case "reset":
                // Reset drops all accumulated formatting, while every other tag adds to the
                // current style.
                return class_2583.field_24360;
            case "bold":
                return current.method_10982(true);
            case "italic":
                return current.method_10978(true);
            case "underlined":
                return current.method_30938(true);
            case "strikethrough":
                return current.method_36140(true);
            case "obfuscated":
                return current.method_36141(true);
            default:
                // Only a '#' with six more characters is tried. For example {#ff5555} sets color
                // 0xFF5555, while {#fff} or {#zzzzzz} return null and stay literal.
                if (token.startsWith("#") && token.length() == 7) {
                    try {
                        int rgb = Integer.parseInt(token.substring(1), 16);
                        return current.method_27703(class_5251.method_27717(rgb));
                    } catch (Exception ignored) {
                        return null;
                    }
                }
                return null;
        }
    }
}
