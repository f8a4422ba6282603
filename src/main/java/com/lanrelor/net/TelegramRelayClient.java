/*
 * Builds Bot API sendMessage requests for each outbound route that passes RelayClientBase's shared
 * checks, and queues them on the ordered sender thread. Inbound routes are grouped by effective
 * token, so a single getUpdates call per bot serves all of its chats. pollOnce asks each bot for
 * updates past its stored cursor, and forwardIfRouted hands each prefixed message to the first
 * route whose chat matches. The cursor is saved after each update, so an exception partway through
 * a batch does not replay updates already forwarded.
 */
package com.lanrelor.net;

import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends captured lines to every matching Telegram route through the Bot API, and polls getUpdates
 * for messages that start with a route's inbound prefix.
 */
public final class TelegramRelayClient extends RelayClientBase {
    /**
     * Length cap passed to MessageTransformService for outbound text.
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;

    TelegramRelayClient() {
        super("Telegram");
    }

    /** The Bot API base: the system property lanrelor.telegram.api, default https://api.telegram.org. */
    public static String apiBase() {
        return apiBase("lanrelor.telegram.api", "https://api.telegram.org");
    }

    @Override
    void sendAsync(ChatMessageRecord record) {
        // One read of the volatile config, so a single call uses one consistent config.
        LanreLorConfig cfg = this.config;
        if (!cfg.telegram.enabled) {
            return;
        }
        for (LanreLorConfig.TelegramRouteConfig route : cfg.telegram.routes) {
            String token = tokenFor(route.botToken, cfg.telegram.botToken);
            // The log label uses the chat id, never the token, which sits only in the request URL.
            String label = "telegram:" + route.chatId;
            if (!routeAccepts(route.enabled, route.chatId, token, route.serverPattern, route.includePlayerMessages,
                    route.includeSystemMessages, route.includeSlashCommands, route.includeRegex, route.excludeRegex, record, label)) {
                continue;
            }
            String text = MessageTransformService.transformForRelay(record, route.relayMoreSaveEnabled,
                route.includeServerPrefix, route.onlyText, route.allowedSymbols, MAX_MESSAGE_LENGTH);
            if (text.isEmpty()) {
                continue;
            }
            JsonObject body = new JsonObject();
            body.addProperty("chat_id", route.chatId);
            body.addProperty("text", text);
            // The token goes in the URL path, as the Bot API expects; the request is only queued
            // here and sent on the sender thread.
            sendInOrder(request(apiBase() + "/bot" + token + "/sendMessage")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), label);
        }
    }

    @Override
    String failureOf(HttpResponse<String> response) {
        // Unlike the Discord client, the body is parsed even on success; a body that is not a JSON
        // object yields just the status.
        JsonObject root;
        try {
            root = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            return "HTTP " + response.statusCode();
        }
        // Success needs both a 2xx status and ok true, so a 200 with ok false still fails with its
        // description.
        boolean ok = root.has("ok") && root.get("ok").getAsBoolean();
        if (response.statusCode() / 100 == 2 && ok) {
            return null;
        }
        return root.has("description") ? root.get("description").getAsString() : "HTTP " + response.statusCode();
    }

    @Override
    boolean wantsInbound(LanreLorConfig cfg) {
        return !inboundRoutesByToken(cfg).isEmpty();
    }

    private static Map<String, List<LanreLorConfig.TelegramRouteConfig>> inboundRoutesByToken(LanreLorConfig cfg) {
        // LinkedHashMap keeps tokens in route order, so bots are polled in config order.
        Map<String, List<LanreLorConfig.TelegramRouteConfig>> byToken = new LinkedHashMap<>();
        if (!cfg.telegram.enabled) {
            return byToken;
        }
        for (LanreLorConfig.TelegramRouteConfig route : cfg.telegram.routes) {
            String token = tokenFor(route.botToken, cfg.telegram.botToken);
            if (route.enabled && route.inboundEnabled && !route.chatId.isBlank() && !token.isBlank()) {
                // Routes sharing a token share one list and so one getUpdates call.
                byToken.computeIfAbsent(token, key -> new ArrayList<>()).add(route);
            }
        }
        return byToken;
    }

    /**
     * One getUpdates call per distinct token. The cursor is stored under the token's SHA-256, so
     * no raw token reaches bridge_state.json, and moves past each update read.
     */
    @Override
    void pollOnce(LanreLorConfig cfg) throws Exception {
        for (Map.Entry<String, List<LanreLorConfig.TelegramRouteConfig>> entry : inboundRoutesByToken(cfg).entrySet()) {
            String tokenHash = sha256Hex(entry.getKey());
            long last = RuntimeStateStore.getTelegramLastUpdate(tokenHash);
            // offset is last + 1 so the API leaves out updates already handled; timeout=0 returns
            // at once, leaving the pacing to pollLoop's sleep.
            HttpResponse<String> response = send(request(apiBase() + "/bot" + entry.getKey() + "/getUpdates?offset=" + (last + 1) + "&timeout=0").GET().build());
            String failure = failureOf(response);
            if (failure != null) {
                // Throwing skips the remaining tokens this round; pollLoop logs it and tries again
                // after its sleep.
                throw new IllegalStateException("getUpdates: " + failure);
            }
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("result")) {
                JsonObject update = element.getAsJsonObject();
                long updateId = update.get("update_id").getAsLong();
                // Updates at or below the cursor are ignored even if the server returns them.
                if (updateId <= last) {
                    continue;
                }
                // Channel posts come under channel_post rather than message; other update kinds
                // give null, which forwardIfRouted ignores.
                forwardIfRouted(update.has("message") ? update.get("message") : update.get("channel_post"), entry.getValue());
                last = updateId;
                // Saved per update, not per batch; if forwarding this update throws, the cursor
                // stays put and the update is read again next round.
                RuntimeStateStore.setTelegramLastUpdate(tokenHash, last);
            }
        }
    }

    private static void forwardIfRouted(JsonElement messageElement, List<LanreLorConfig.TelegramRouteConfig> routes) {
        if (messageElement == null || !messageElement.isJsonObject()) {
            return;
        }
        JsonObject message = messageElement.getAsJsonObject();
        // Updates without text, such as photos, are dropped here, but their update id still
        // advances the cursor.
        if (!message.has("text") || !message.has("chat")) {
            return;
        }
        // The chat id is read as a string so it can be compared with the configured chatId text,
        // e.g. a numeric -100123 matches "-100123".
        String chatId = message.getAsJsonObject("chat").get("id").getAsString();
        String text = message.get("text").getAsString();
        for (LanreLorConfig.TelegramRouteConfig route : routes) {
            // The first matching route wins and the method returns, so two routes on one chat
            // never forward the same message twice.
            if (route.chatId.equals(chatId) && text.startsWith(route.inboundPrefix)) {
                InboundBridgeService.forwardToMinecraftChat("telegram", chatId, text.substring(route.inboundPrefix.length()));
                return;
            }
        }
    }
}
