/*
 * Runs the Telegram bridge against BotApiStub on loopback. It checks which chat lines reach the
 * route's chat, which bot updates reach the game, what the runtime state file holds, and how the
 * routes screen finds a chat ID. The stub is shared by the class, so outbound checks look only
 * past the delivered count taken at the start, and flush marks the point up to which sending is
 * done.
 */
package com.lanrelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;
import com.lanrelor.config.LanreLorConfig;
import com.lanrelor.config.LanreLorConfigManager;
import com.lanrelor.config.TelegramSettingsScreen;

import devhost.BotApiStub;
import devhost.DevHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_7591;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TelegramRelayTest extends GameTestSupport {
    private static BotApiStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new BotApiStub(0);
        stub.start();
        // The base URL has no path; the stub answers /bot<token>/<method> under it.
        System.setProperty("lanrelor.telegram.api", "http://127.0.0.1:" + stub.port());
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /**
     * Sets up one route for any example.org subdomain, dropping system messages and any line
     * matching "secret".
     */
    private static void useRoute(boolean inbound) {
        editConfig(cfg -> {
            cfg.telegram.enabled = true;
            LanreLorConfig.TelegramRouteConfig route = new LanreLorConfig.TelegramRouteConfig();
            route.serverPattern = "*.example.org";
            route.chatId = "-100";
            route.botToken = "123:abc";
            route.includeSystemMessages = false;
            route.excludeRegex = "secret";
            route.inboundEnabled = inbound;
            cfg.telegram.routes = List.of(route);
        });
    }

    /** Sends a line that the route takes and waits for it: every line sent before it has been handled. */
    private static void flush(String marker) throws Exception {
        chat(marker);
        assertTrue(tickUntil(() -> stub.delivered.contains("telegram -100: [play.example.org:25565] " + marker)));
    }

    @Test
    void matchingLinesReachTheRoutesChat() throws Exception {
        useRoute(false);
        int before = stub.delivered.size();
        DevHost.joinServer(client, "play.example.org:25565");
        chat("hello");
        chat(class_2561.method_43470("server restarts soon"), class_7591.method_44751());
        chat("my secret password");
        DevHost.joinServer(client, "other.net:25565");
        chat("from another server");
        DevHost.joinServer(client, "play.example.org:25565");
        flush("marker one");

        // Only two lines arrive: the system message is dropped, the secret line is excluded, and
        // the line from other.net matches no route.
        assertEquals(List.of("telegram -100: [play.example.org:25565] hello",
            "telegram -100: [play.example.org:25565] marker one"), stub.delivered.subList(before, stub.delivered.size()));
    }

    @Test
    void prefixedMessagesInTheRoutesChatReachTheGameOnce() throws Exception {
        useRoute(true);
        DevHost.joinServer(client, "play.example.org:25565");
        // Three updates are queued: a prefixed one in the route's chat, a prefixed one in another
        // chat, and an unprefixed one; only the first may reach the game.
        stub.queueTelegram("-100", "!mc hi");
        stub.queueTelegram("-200", "!mc elsewhere");
        stub.queueTelegram("-100", "no prefix");
        List<String> sent = client.method_1562().sent;
        assertTrue(tickUntil(() -> sent.contains("hi")));
        assertTrue(tickUntil(() -> Files.exists(runDir.resolve("lanrelor/runtime/bridge_state.json"))));
        // After 2.5 seconds more polls have run, and the same update must not be sent again.
        Thread.sleep(2500);
        tick();
        assertEquals(List.of("hi"), sent);

        String state = Files.readString(runDir.resolve("lanrelor/runtime/bridge_state.json"));
        // The state file keys the stored update position by the token's SHA-256 hex and never
        // holds the token itself.
        assertTrue(state.contains("\"" + RelayClientBase.sha256Hex("123:abc") + "\": 3"), state);
        assertFalse(state.contains("123:abc"));
        // The server's echo of "hi" is not relayed back out.
        flush("marker two");
        assertTrue(stub.delivered.stream().noneMatch(line -> line.contains("<Player> hi")), stub.delivered.toString());
    }

    @Test
    void theRoutesScreenFillsTheChatIdFromTheBotsUpdates() throws Exception {
        useRoute(false);
        // An update from chat -777 is waiting, and Find chat fills that ID into the route on show.
        stub.queueTelegram("-777", "hello bot");
        client.method_1507(new TelegramSettingsScreen(null));
        click("Telegram routes");
        click("Find chat");
        assertTrue(tickUntil(() -> "-777".equals(LanreLorConfigManager.get().telegram.routes.get(0).chatId)));
    }
}
