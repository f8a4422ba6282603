/*
 * Runs the Discord bridge against BotApiStub on loopback. Outbound lines from the route's server
 * must reach the channel, cut to 2000 characters, and inbound prefixed user messages must reach
 * the game once. The stub and its delivered list live for the whole class, so a test checks only
 * what arrives after the size it found first.
 */
package com.lanrelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;
import com.lanrelor.config.LanreLorConfig;

import devhost.BotApiStub;
import devhost.DevHost;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscordRelayTest extends GameTestSupport {
    private static final String CHANNEL = "22222222";
    private static BotApiStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new BotApiStub(0);
        stub.start();
        // The base URL carries /api/v10, the path prefix the stub answers on.
        System.setProperty("lanrelor.discord.api", "http://127.0.0.1:" + stub.port() + "/api/v10");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    private static void useRoute(boolean inbound) {
        editConfig(cfg -> {
            cfg.discord.enabled = true;
            LanreLorConfig.DiscordRouteConfig route = new LanreLorConfig.DiscordRouteConfig();
            route.serverPattern = "play.example.org:25565";
            route.channelId = CHANNEL;
            route.botToken = "abc";
            route.inboundEnabled = inbound;
            cfg.discord.routes = List.of(route);
        });
    }

    @Test
    void linesFromTheRoutesServerReachTheChannelCutTo2000() throws Exception {
        useRoute(false);
        int before = stub.delivered.size();
        DevHost.joinServer(client, "other.example.org:25565");
        chat("not for discord");
        DevHost.joinServer(client, "play.example.org:25565");
        chat("hello");
        String longLine = "x".repeat(2500);
        chat(longLine);
        assertTrue(tickUntil(() -> stub.delivered.size() >= before + 2));
        List<String> delivered = stub.delivered.subList(before, stub.delivered.size());

        assertEquals("discord " + CHANNEL + ": [play.example.org:25565] hello", delivered.get(0));
        String cut = delivered.get(1).substring(("discord " + CHANNEL + ": ").length());
        assertEquals(2000, cut.length());
        // The 25-character prefix "[play.example.org:25565] ", 1972 x's and "..." make exactly
        // 2000.
        assertEquals("[play.example.org:25565] " + "x".repeat(2000 - 28) + "...", cut);
        // The line chatted on other.example.org was never sent.
        assertEquals(2, delivered.size());
    }

    @Test
    void prefixedUserMessagesReachTheGameOnceAfterTheFirstPoll() throws Exception {
        DevHost.joinServer(client, "play.example.org:25565");
        // This message is added before the route is enabled, so it counts as history: the first
        // poll only records the newest ID and relays nothing.
        stub.addDiscordMessage(CHANNEL, "!mc old history", false);
        useRoute(true);
        // The state key joins the channel ID with the token's SHA-256 hex.
        String routeKey = CHANNEL + ":" + RelayClientBase.sha256Hex("abc");
        assertTrue(tickUntil(() -> !RuntimeStateStore.getDiscordLastMessageId(routeKey).isBlank()));

        // A message whose author is a bot is not relayed, even with the prefix.
        stub.addDiscordMessage(CHANNEL, "!mc from a bot", true);
        String newest = stub.addDiscordMessage(CHANNEL, "!mc hi", false).get("id").getAsString();
        List<String> sent = client.method_1562().sent;
        assertTrue(tickUntil(() -> sent.contains("hi")));
        // Waiting 2.5 seconds lets more polls run; the list must still hold "hi" only once.
        Thread.sleep(2500);
        tick();
        assertEquals(List.of("hi"), sent);
        assertEquals(newest, RuntimeStateStore.getDiscordLastMessageId(routeKey));
    }
}
