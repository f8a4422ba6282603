// Stand-in for Minecraft's Text (class_2561), written from the mod's calls: a styled string with children.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    String method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    default String getString() {
        StringBuilder out = new StringBuilder(method_10851());
        for (class_2561 child : method_10855()) {
            out.append(child.getString());
        }
        return out.toString();
    }

    /** Ordered text: every code point with its effective style (a child's own style over its parents'). */
    default class_5481 method_30937() {
        return visitor -> visit(this, class_2583.field_24360, visitor, new int[]{0});
    }

    private static boolean visit(class_2561 text, class_2583 parentStyle, class_5224 visitor, int[] index) {
        class_2583 style = text.method_10866().method_27702(parentStyle);
        String content = text.method_10851();
        for (int i = 0; i < content.length(); ) {
            int codePoint = content.codePointAt(i);
            if (!visitor.accept(index[0]++, style, codePoint)) {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        for (class_2561 child : text.method_10855()) {
            if (!visit(child, style, visitor, index)) {
                return false;
            }
        }
        return true;
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text);
    }
}
