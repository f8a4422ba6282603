/*
 * Builds the single line sent to relays from a chat record, and provides the code-point whitelist
 * filter it uses. transformForRelay takes the record's file text, optionally keeps only
 * whitelisted characters, optionally prefixes the lowercased server key in brackets, trims the
 * result and truncates it to maxLength with an ellipsis. An empty result means there is nothing to
 * send.
 */
package com.lanrelor.net;

import com.lanrelor.chat.ChatMessageRecord;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MessageTransformService {
    private MessageTransformService() {
    }

    public static String transformForRelay(ChatMessageRecord message,
                                           boolean moreSaveEnabled,
                                           boolean includeServerPrefix,
                                           boolean onlyText,
                                           String allowedSymbols,
                                           int maxLength) {
        if (message == null) {
            return "";
        }

        String text = message.getTextForFile(moreSaveEnabled);
        if (onlyText) {
            // With onlyText set and a null or empty symbol set, every character is removed, so the
            // method returns "".
            text = whitelistFilter(text, allowedSymbols);
        }

        // With no text left there is nothing to relay, so no bare server prefix is sent either.
        if (includeServerPrefix && text != null && !text.isBlank()) {
            String server = normalize(message.serverKey());
            text = "[" + server + "] " + text;
        }

        text = text == null ? "" : text.trim();
        if (text.isEmpty()) {
            return "";
        }

        // A maxLength of zero or less disables truncation. With maxLength 10, a 15-char text
        // becomes its first 7 chars plus "...", while maxLength 2 yields just "..." (3 chars).
        if (maxLength > 0 && text.length() > maxLength) {
            return text.substring(0, Math.max(0, maxLength - 3)) + "...";
        }
        return text;
    }

    public static String whitelistFilter(String input, String allowedSymbols) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (allowedSymbols == null || allowedSymbols.isEmpty()) {
            return "";
        }

        Set<Integer> allowed = new HashSet<>();
        // Compared by code point, so a character outside the BMP counts as one symbol and is kept
        // or dropped whole.
        allowedSymbols.codePoints().forEach(allowed::add);

        StringBuilder out = new StringBuilder(input.length());
        input.codePoints().forEach(cp -> {
            if (allowed.contains(cp)) {
                out.appendCodePoint(cp);
            }
        });
        return out.toString();
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            // A missing or blank server key produces the prefix "[unknown_server]".
            return "unknown_server";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
