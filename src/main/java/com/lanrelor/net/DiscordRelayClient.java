/*
 * Builds Discord channel-message requests for each outbound route that passes RelayClientBase's
 * shared checks, and queues them on the base class's ordered sender. For inbound, inboundRoutes
 * picks the usable routes. wantsInbound uses that list to decide whether init starts a poller, and
 * pollOnce calls it each round with the config the poller passes. Each route keeps a cursor in
 * RuntimeStateStore keyed by channel id and token hash, so changing a route's token starts a fresh
 * cursor.
 */
package com.lanrelor.net;

import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends captured lines to every matching Discord route through the channel messages API, and polls
 * each inbound route's channel for messages that start with its inbound prefix.
 */
public final class DiscordRelayClient extends RelayClientBase {
    /**
     * Length cap handed to MessageTransformService when the outbound text is built.
     */
    private static final int MAX_MESSAGE_LENGTH = 2000;

    DiscordRelayClient() {
        super("Discord");
    }

    /** The API base: the system property lanrelor.discord.api, default https://discord.com/api/v10. */
    public static String apiBase() {
        return apiBase("lanrelor.discord.api", "https://discord.com/api/v10");
    }

    @Override
    void sendAsync(ChatMessageRecord record) {
        // The volatile config is read once, so the whole loop uses one config even if init
        // replaces it meanwhile.
        LanreLorConfig cfg = this.config;
        if (!cfg.discord.enabled) {
            return;
        }
        for (LanreLorConfig.DiscordRouteConfig route : cfg.discord.routes) {
            // A route's own non-blank token wins over the shared one; a blank result makes
            // routeAccepts reject the route.
            String token = tokenFor(route.botToken, cfg.discord.botToken);
            String label = "discord:" + route.channelId;
            if (!routeAccepts(route.enabled, route.channelId, token, route.serverPattern, route.includePlayerMessages,
                    route.includeSystemMessages, route.includeSlashCommands, route.includeRegex, route.excludeRegex, record, label)) {
                continue;
            }
            // Text is built per route because prefix, symbol filtering and formatting options
            // differ between routes.
            String text = MessageTransformService.transformForRelay(record, route.relayMoreSaveEnabled,
                route.includeServerPrefix, route.onlyText, route.allowedSymbols, MAX_MESSAGE_LENGTH);
            // Empty text is skipped rather than posted.
            if (text.isEmpty()) {
                continue;
            }
            JsonObject body = new JsonObject();
            body.addProperty("content", text);
            // Only queued here; the sender thread sends requests in the order they were queued and
            // logs any failure instead of throwing.
            sendInOrder(request(apiBase() + "/channels/" + route.channelId + "/messages")
                .header("Authorization", "Bot " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), label);
        }
    }

    @Override
    String failureOf(HttpResponse<String> response) {
        // Any 2xx status is success without reading the body; integer division maps 204 to 2.
        if (response.statusCode() / 100 == 2) {
            return null;
        }
        try {
            // For errors, the JSON body's message field is used when present; an unparsable or
            // non-object body reaches the catch and yields just the status, e.g. "HTTP 502".
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            return root.has("message") ? root.get("message").getAsString() : "HTTP " + response.statusCode();
        } catch (RuntimeException e) {
            return "HTTP " + response.statusCode();
        }
    }

    @Override
    boolean wantsInbound(LanreLorConfig cfg) {
        return !inboundRoutes(cfg).isEmpty();
    }

    private static List<LanreLorConfig.DiscordRouteConfig> inboundRoutes(LanreLorConfig cfg) {
        List<LanreLorConfig.DiscordRouteConfig> routes = new ArrayList<>();
        // A disabled platform yields an empty list, which makes wantsInbound false, so init starts
        // no poller.
        if (!cfg.discord.enabled) {
            return routes;
        }
        for (LanreLorConfig.DiscordRouteConfig route : cfg.discord.routes) {
            // Unlike outbound, inbound also needs inboundEnabled, plus a non-blank channel id and
            // effective token.
            if (route.enabled && route.inboundEnabled && !route.channelId.isBlank()
                    && !tokenFor(route.botToken, cfg.discord.botToken).isBlank()) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * With no cursor yet, the cursor becomes the newest message's id ("0" for an empty channel) and
     * nothing is forwarded, so old history is not replayed. Otherwise the messages after it are
     * handled oldest first, bots' messages skipped, and the cursor moves to the newest.
     */
    @Override
    void pollOnce(LanreLorConfig cfg) throws Exception {
        for (LanreLorConfig.DiscordRouteConfig route : inboundRoutes(cfg)) {
            String token = tokenFor(route.botToken, cfg.discord.botToken);
            // Channel plus token hash gives one cursor per bot per channel without storing the raw
            // token.
            String routeKey = route.channelId + ":" + sha256Hex(token);
            String last = RuntimeStateStore.getDiscordLastMessageId(routeKey);
            // The first poll fetches only one message to seed the cursor; later polls ask for up
            // to 50 after it.
            String query = last.isBlank() ? "?limit=1" : "?after=" + last + "&limit=50";
            HttpResponse<String> response = send(request(apiBase() + "/channels/" + route.channelId + "/messages" + query)
                .header("Authorization", "Bot " + token).GET().build());
            String failure = failureOf(response);
            if (failure != null) {
                // Throwing skips the rest of this round, including later routes; pollLoop logs it
                // and retries after its sleep.
                throw new IllegalStateException("channel messages: " + failure);
            }
            JsonArray messages = JsonParser.parseString(response.body()).getAsJsonArray();
            if (last.isBlank()) {
                // Element 0 is taken as the newest, matching the loop below, which walks the array
                // backwards to go oldest first.
                RuntimeStateStore.setDiscordLastMessageId(routeKey, messages.isEmpty() ? "0" : messages.get(0).getAsJsonObject().get("id").getAsString());
                continue;
            }
            String newest = last;
            // Walking from the last element forwards messages oldest first, so they reach the game
            // chat in order.
            for (int i = messages.size() - 1; i >= 0; i--) {
                JsonObject message = messages.get(i).getAsJsonObject();
                String id = message.get("id").getAsString();
                // Ids are compared numerically because as strings "99" would sort after "100"; the
                // cursor moves before the bot and content checks, so skipped messages still
                // advance it.
                if (new BigInteger(id).compareTo(new BigInteger(newest)) > 0) {
                    newest = id;
                }
                // Skipped bot or content-less messages are already behind the cursor, so they are
                // not fetched again.
                if (isFromBot(message) || !message.has("content")) {
                    continue;
                }
                String content = message.get("content").getAsString();
                if (content.startsWith(route.inboundPrefix)) {
                    // Only the text after the prefix is forwarded; an empty prefix matches every
                    // message and forwards it whole.
                    InboundBridgeService.forwardToMinecraftChat("discord", route.channelId, content.substring(route.inboundPrefix.length()));
                }
            }
            // Skips the store call when no newer message arrived.
            if (!newest.equals(last)) {
                RuntimeStateStore.setDiscordLastMessageId(routeKey, newest);
            }
        }
    }

    private static boolean isFromBot(JsonObject message) {
        JsonElement author = message.get("author");
        // True only when author is an object whose bot field is true; a missing author or bot
        // field counts as not a bot.
        return author != null && author.isJsonObject() && author.getAsJsonObject().has("bot")
            && author.getAsJsonObject().get("bot").getAsBoolean();
    }
}
