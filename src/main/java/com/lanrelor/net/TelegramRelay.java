/*
 * Forwards init and sendAsync straight to RelayDispatcher, so its callers reach both the Telegram
 * and Discord clients.
 */
package com.lanrelor.net;

import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;

public final class TelegramRelay {
    private TelegramRelay() {
    }

    public static void init(LanreLorConfig cfg) {
        RelayDispatcher.init(cfg);
    }

    public static void sendAsync(ChatMessageRecord message) {
        RelayDispatcher.sendAsync(message);
    }
}
