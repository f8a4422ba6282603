/*
 * Fans each chat record out to the Telegram and Discord clients using one shared config. init
 * normalizes the given config, stores the result of deepCopy and passes it to both clients.
 * sendAsync gates each message on non-blank text, the master switch and the inbound loop guard
 * before handing it to both.
 */
package com.lanrelor.net;

import com.lanrelor.LanreLorClient;
import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;

public final class RelayDispatcher {
    private static final TelegramRelayClient TELEGRAM = new TelegramRelayClient();
    private static final DiscordRelayClient DISCORD = new DiscordRelayClient();
    /**
     * Declared volatile so a config replaced by init is seen by the threads calling sendAsync; it
     * starts as a default config, so it is not null before init.
     */
    private static volatile LanreLorConfig config = new LanreLorConfig();

    private RelayDispatcher() {
    }

    public static void init(LanreLorConfig cfg) {
        if (cfg == null) {
            config = new LanreLorConfig();
        } else {
            cfg.normalize();
            config = cfg.deepCopy();
        }

        TELEGRAM.init(config);
        DISCORD.init(config);
    }

    public static void sendAsync(ChatMessageRecord message) {
        if (message == null || message.plainText().isBlank()) {
            return;
        }

        // Read once into a local variable, so every check below uses the same config even if init
        // replaces it meanwhile.
        LanreLorConfig cfg = config;
        if (cfg == null || !cfg.isModEnabled()) {
            LanreLorClient.LOGGER.debug("Relay skipped: master switch is OFF");
            return;
        }

        if (InboundBridgeService.shouldSkipOutbound(message.plainText())) {
            LanreLorClient.LOGGER.debug("Relay skipped: inbound bridge loop guard matched");
            return;
        }

        TELEGRAM.sendAsync(message);
        DISCORD.sendAsync(message);
    }
}
