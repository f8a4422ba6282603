/*
 * Turns a class_2561 text into plain text or into a string carrying brace tags such as {bold} and
 * {#RRGGBB}, the same tag names FormattedTagParser accepts. toLegacyText walks the text one code
 * point at a time, writes tags only where the style changes, and closes an open style with
 * {reset}. If that walk throws, it falls back to a JSON encoding through class_8824.field_46597,
 * and then to getString.
 */
package com.lanrelor.chat;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5251;
import net.minecraft.class_8824;

public final class ChatTextFormatter {
    private ChatTextFormatter() {
    }

    public static String toPlainText(class_2561 text) {
        if (text == null) {
            return "";
        }
        return text.getString();
    }

    public static String toLegacyText(class_2561 text) {
        if (text == null) {
            return "";
        }

        try {
            StringBuilder builder = new StringBuilder();
            // A one-element array lets the lambda update the last seen style. It starts from
            // class_2583.field_24360, so the first character is compared against that baseline.
            class_2583[] previous = new class_2583[]{class_2583.field_24360};

            text.method_30937().accept((index, style, codePoint) -> {
                // Tags are written only at style boundaries. After an unstyled run, two bold
                // characters followed by a plain one give "{bold}ab{reset}c".
                if (!styleEquals(previous[0], style)) {
                    appendStyleTransition(builder, previous[0], style);
                    previous[0] = style;
                }
                builder.appendCodePoint(codePoint);
                return true;
            });

            // Closes a trailing styled run so the string never ends with formatting still open. An
            // unstyled ending adds nothing.
            if (!isStyleEmpty(previous[0])) {
                builder.append("{reset}");
            }

            return builder.toString();
        } catch (Exception e) {
            // Any failure during the walk yields the JSON form instead of returning partially
            // tagged text.
            return toJsonText(text);
        }
    }

    private static String toJsonText(class_2561 text) {
        try {
            JsonElement json = class_8824.field_46597.encodeStart(JsonOps.INSTANCE, text).result().orElse(null);
            // A failed encoding or an empty result falls back to plain text.
            return json == null ? text.getString() : json.toString();
        } catch (Exception ignored) {
            return text.getString();
        }
    }

    private static void appendStyleTransition(StringBuilder out, class_2583 previous, class_2583 next) {
        // Tags are never nested. Every change away from a non-empty style resets first and then
        // re-emits the whole new style, so bold followed by bold+italic gives
        // {bold}x{reset}{bold}{italic}y.
        if (!isStyleEmpty(previous)) {
            out.append("{reset}");
        }
        if (isStyleEmpty(next)) {
            return;
        }
        appendStyleTags(out, next);
    }

    private static void appendStyleTags(StringBuilder out, class_2583 style) {
        class_5251 color = style.method_10973();
        if (color != null) {
            appendHexColorTag(out, color.method_27716());
        }
        if (style.method_10987()) {
            out.append("{obfuscated}");
        }
        if (style.method_10984()) {
            out.append("{bold}");
        }
        if (style.method_10986()) {
            out.append("{strikethrough}");
        }
        if (style.method_10965()) {
            out.append("{underlined}");
        }
        if (style.method_10966()) {
            out.append("{italic}");
        }
    }

    private static void appendHexColorTag(StringBuilder out, int rgb) {
        // Keeps the low 24 bits and pads them to six upper-case hex digits, so 0x00AA00 gives
        // {#00AA00}.
        String hex = String.format("%06X", rgb & 0x00FFFFFF);
        out.append("{#").append(hex).append("}");
    }

    private static boolean isStyleEmpty(class_2583 style) {
        // A null style counts as empty, as does one with no color and none of the five flags set.
        // No other style property is examined.
        return style == null
                || (
                style.method_10973() == null
                        && !style.method_10987()
                        && !style.method_10984()
                        && !style.method_10986()
                        && !style.method_10965()
                        && !style.method_10966()
        );
    }

    /**
     * Compares only the properties this class can turn into tags, so a difference in any other
     * style property causes no transition.
     */
    private static boolean styleEquals(class_2583 first, class_2583 second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return colorEquals(first.method_10973(), second.method_10973())
                && first.method_10987() == second.method_10987()
                && first.method_10984() == second.method_10984()
                && first.method_10986() == second.method_10986()
                && first.method_10965() == second.method_10965()
                && first.method_10966() == second.method_10966();
    }

    private static boolean colorEquals(class_5251 first, class_5251 second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Two colors are equal when their method_27716 values match, even if they are different
        // instances.
        return first.method_27716() == second.method_27716();
    }
}
