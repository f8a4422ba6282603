/*
 * Hooks the start of class_338's method_44811 and turns each chat line into a ChatMessageRecord.
 * The record carries the plain and tagged text, the system flag, the current server key, the
 * indicator name and a slash-command flag. ChatMessageDeduplicator can stop a record there.
 * Otherwise ChatSessionLogger writes it and TelegramRelay.sendAsync receives it.
 */
package com.lanrelor.mixin;

import com.lanrelor.ChatSessionLogger;
import com.lanrelor.LanreLorClient;
import com.lanrelor.chat.ChatMessageClassifier;
import com.lanrelor.chat.ChatMessageDeduplicator;
import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.chat.ChatTextFormatter;
import com.lanrelor.net.TelegramRelay;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures every line added to the chat HUD: one record per line, de-duplicated, then written to
 * the session log and handed to the relays. A failure is logged and never reaches the game.
 */
@Mixin(class_338.class)
public class ChatHudCaptureMixin {
    /**
     * HEAD runs this hook before the method's own body, and since the callback is never cancelled,
     * the game still adds the line as usual.
     */
    @Inject(method = "method_44811", at = @At("HEAD"))
    private void lanrelor$onAddMessage(class_2561 message, class_7469 signature, class_7591 indicator, CallbackInfo ci) {
        try {
            // Computed once because it feeds both the record and the slash-command test below.
            String plainText = ChatTextFormatter.toPlainText(message);
            // The last argument trims leading whitespace first, so "  /spawn" still counts as
            // command-like.
            ChatMessageRecord record = new ChatMessageRecord(
                plainText,
                ChatTextFormatter.toLegacyText(message),
                ChatMessageClassifier.isSystem(indicator),
                ChatSessionLogger.getCurrentServerKey(),
                ChatMessageClassifier.indicatorName(indicator),
                plainText.trim().startsWith("/")
            );
            // Dedup runs before logging, so a skipped line reaches neither the log nor the relays;
            // the capture test sends "hello" twice and finds it written once.
            if (ChatMessageDeduplicator.shouldSkip(record)) {
                return;
            }
            ChatSessionLogger.logMessage(record);
            // Runs only after logMessage returns, so if logging throws, nothing is relayed for
            // that line.
            TelegramRelay.sendAsync(record);
        } catch (Exception e) {
            // Catches Exception but not Error, so formatting, logging or relay failures end here
            // instead of breaking the game's own method.
            LanreLorClient.LOGGER.warn("Failed to capture chat line", e);
        }
    }
}
