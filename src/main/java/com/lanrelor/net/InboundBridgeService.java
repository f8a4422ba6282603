/*
 * Injects messages from an external platform into game chat and remembers them briefly so the
 * outbound relay can drop echoes of them. forwardToMinecraftChat trims the text, moves onto the
 * client thread through execute, records the payload in the shared recent-message deque and then
 * sends it as the player. shouldSkipOutbound, called by RelayDispatcher, checks outgoing text
 * against that deque. Both paths lock the deque itself before reading or changing it.
 */
package com.lanrelor.net;

import com.lanrelor.LanreLorClient;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import net.minecraft.class_310;

public final class InboundBridgeService {
    /**
     * Entries older than 20 000 ms are purged, and at most 100 are kept, with the oldest removed
     * first.
     */
    private static final long LOOP_GUARD_TTL_MS = 20_000L;
    private static final int LOOP_GUARD_MAX = 100;
    // Recently injected inbound messages, used to avoid relaying them back out.
    private static final Deque<Entry> RECENT_INBOUND = new ArrayDeque<>();

    private InboundBridgeService() {
    }

    public static void forwardToMinecraftChat(String platform, String sourceId, String text) {
        String payload = text == null ? "" : text.trim();
        if (payload.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        client.execute(() -> {
            // Checked inside the task, because the world or player may be gone by the time it
            // runs; in that case the message is dropped, not queued.
            if (client.field_1724 == null || client.field_1687 == null || client.field_1724.field_3944 == null) {
                LanreLorClient.LOGGER.debug("Inbound {} message skipped: no active world/player", platform);
                return;
            }

            // Recorded before the send, so any relay of the resulting chat line already finds it,
            // and it stays recorded even if the send throws.
            markRecent(payload);
            try {
                client.field_1724.field_3944.method_45729(payload);
                LanreLorClient.LOGGER.info("Inbound message sent to game chat [{}:{}]", normalize(platform), sourceId);
            } catch (Exception e) {
                LanreLorClient.LOGGER.warn("Failed to send inbound {} message to game chat", normalize(platform), e);
            }
        });
    }

    public static boolean shouldSkipOutbound(String plainText) {
        String candidate = plainText == null ? "" : plainText.trim();
        if (candidate.isEmpty()) {
            return false;
        }

        long now = System.currentTimeMillis();
        synchronized (RECENT_INBOUND) {
            purge(now);
            for (Entry entry : RECENT_INBOUND) {
                // This is a substring match, not equality: an outgoing line such as "<player>
                // hello" is skipped while "hello" is still recorded.
                if (!entry.text.isBlank() && candidate.contains(entry.text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void markRecent(String message) {
        long now = System.currentTimeMillis();
        synchronized (RECENT_INBOUND) {
            purge(now);
            RECENT_INBOUND.addLast(new Entry(message, now));
            while (RECENT_INBOUND.size() > LOOP_GUARD_MAX) {
                RECENT_INBOUND.removeFirst();
            }
        }
    }

    private static void purge(long now) {
        // Only the head is checked, since entries are appended in call order, so the first fresh
        // entry ends the purge; at now = 30 000 an entry stamped 9 000 (age 21 000) is removed,
        // while one stamped 10 000 (age exactly 20 000) is kept.
        while (!RECENT_INBOUND.isEmpty() && now - RECENT_INBOUND.peekFirst().timestamp > LOOP_GUARD_TTL_MS) {
            RECENT_INBOUND.removeFirst();
        }
    }

    private static String normalize(String platform) {
        if (platform == null || platform.isBlank()) {
            return "external";
        }
        return platform.trim().toUpperCase(Locale.ROOT);
    }

    private record Entry(String text, long timestamp) {
    }
}
