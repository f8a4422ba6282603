/*
 * Immutable snapshot of one chat message whose constructor swaps missing values for defaults, so
 * readers never get null text, key or indicator name.
 */
package com.lanrelor.chat;

public record ChatMessageRecord(
        String plainText,
        String formattedText,
        boolean systemMessage,
        String serverKey,
        String indicatorName,
        boolean slashCommandLike
) {
    public ChatMessageRecord {
        plainText = plainText == null ? "" : plainText;
        // Runs after the plainText line, so a null formattedText copies the already-defaulted
        // plainText and ends up "" at worst.
        formattedText = formattedText == null ? plainText : formattedText;
        serverKey = (serverKey == null || serverKey.isBlank()) ? "singleplayer" : serverKey;
        indicatorName = indicatorName == null ? "" : indicatorName;
    }

    public String getTextForFile(boolean moreSaveEnabled) {
        return moreSaveEnabled ? formattedText : plainText;
    }
}
