package com.lanrelor.chat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Отбрасывает повторы одного и того же сообщения в короткое окно.
 */
public final class ChatMessageDeduplicator {
    private static final long DEDUPE_TTL_MS = 350L;
    private static final int DEDUPE_MAX_SIZE = 80;

    private static final Deque<Entry> RECENT_MESSAGES = new ArrayDeque<>();

    private ChatMessageDeduplicator() {
    }

    public static boolean shouldSkip(ChatMessageRecord message) {
        if (message == null) {
            return true;
        }

        long now = System.currentTimeMillis();
        String key = message.serverKey()
                + "\u0000" + message.systemMessage()
                + "\u0000" + message.indicatorName()
                + "\u0000" + message.plainText();

        synchronized (RECENT_MESSAGES) {
            while (!RECENT_MESSAGES.isEmpty() && now - RECENT_MESSAGES.peekFirst().timestampMs > DEDUPE_TTL_MS) {
                RECENT_MESSAGES.removeFirst();
            }

            Iterator<Entry> iterator = RECENT_MESSAGES.iterator();
            while (iterator.hasNext()) {
                Entry seen = iterator.next();
                if (seen.key.equals(key)) {
                    return true;
                }
            }

            RECENT_MESSAGES.addLast(new Entry(key, now));
            while (RECENT_MESSAGES.size() > DEDUPE_MAX_SIZE) {
                RECENT_MESSAGES.removeFirst();
            }

            return false;
        }
    }

    private record Entry(String key, long timestampMs) {
    }
}
