/*
 * Decides whether a chat message is system output by looking only at its class_7591 indicator. It
 * also returns that indicator's name, with a null indicator or name mapped to an empty string.
 */
package com.lanrelor.chat;

import java.util.Locale;

import net.minecraft.class_7591;

/**
 * Классифицирует сообщения чата только по индикатору,
 * а не по тексту вида "[Система]".
 */
public final class ChatMessageClassifier {
    private ChatMessageClassifier() {
    }

    public static boolean isSystem(class_7591 indicator) {
        if (indicator == null) {
            return false;
        }
        // Compared by identity, so only the exact values returned by these two static calls match
        // here. Any other indicator falls through to the name check below.
        if (indicator == class_7591.method_44751() || indicator == class_7591.method_53461()) {
            return true;
        }
        String name = indicator.comp_902();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        return normalized.contains("system");
    }

    public static String indicatorName(class_7591 indicator) {
        if (indicator == null) {
            return "";
        }
        String name = indicator.comp_902();
        return name == null ? "" : name;
    }
}
