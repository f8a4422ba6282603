package com.lanrelor.net;

import com.lanrelor.LanreLorClient;
import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the Telegram and Discord relay clients share: one background sender per platform, so the
 * game thread never waits on the network and messages keep their order; the inbound poller
 * thread, replaced on every init; the outbound route checks; and token hashing.
 */
abstract class RelayClientBase {
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build();
    private static final long POLL_INTERVAL_MS = 2000L;

    private final String platform;
    private final ExecutorService sender;
    private volatile Thread poller;
    protected volatile LanreLorConfig config = new LanreLorConfig();

    RelayClientBase(String platform) {
        this.platform = platform;
        this.sender = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "LanreLor " + platform + " sender");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Keeps the config and starts a fresh poller when inbound is wanted. A running poller is
     * always stopped first, so init on every save never stacks pollers.
     */
    synchronized void init(LanreLorConfig cfg) {
        this.config = cfg;
        Thread old = this.poller;
        this.poller = null;
        if (old != null) {
            old.interrupt();
        }
        if (!wantsInbound(cfg)) {
            return;
        }
        Thread thread = new Thread(this::pollLoop, "LanreLor " + platform + " poller");
        thread.setDaemon(true);
        this.poller = thread;
        thread.start();
    }

    abstract void sendAsync(ChatMessageRecord record);

    abstract boolean wantsInbound(LanreLorConfig cfg);

    abstract void pollOnce(LanreLorConfig cfg) throws Exception;

    /** The reason a send failed, or null when the answer is a success. */
    abstract String failureOf(HttpResponse<String> response);

    private void pollLoop() {
        while (this.poller == Thread.currentThread()) {
            try {
                pollOnce(this.config);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                LanreLorClient.LOGGER.warn("{} inbound poll failed: {}", platform, e.toString());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void sendInOrder(HttpRequest request, String routeLabel) {
        this.sender.execute(() -> {
            try {
                String failure = failureOf(send(request));
                if (failure != null) {
                    LanreLorClient.LOGGER.warn("{} relay to [{}] failed: {}", platform, routeLabel, failure);
                }
            } catch (Exception e) {
                LanreLorClient.LOGGER.warn("{} relay to [{}] failed: {}", platform, routeLabel, e.toString());
            }
        });
    }

    static HttpResponse<String> send(HttpRequest request) throws Exception {
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(10));
    }

    /** A base URL from a system property, without a trailing slash. */
    static String apiBase(String property, String fallback) {
        String base = System.getProperty(property, fallback).trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** The route's own token, else the platform settings' token; "" when both are blank. */
    static String tokenFor(String routeToken, String settingsToken) {
        if (routeToken != null && !routeToken.isBlank()) {
            return routeToken.trim();
        }
        return settingsToken == null ? "" : settingsToken.trim();
    }

    /** The outbound checks every route passes before its text is built. */
    static boolean routeAccepts(boolean enabled, String destination, String token, String serverPattern,
                                boolean includePlayers, boolean includeSystem, boolean includeSlashCommands,
                                String includeRegex, String excludeRegex, ChatMessageRecord record, String routeLabel) {
        return enabled
            && destination != null && !destination.isBlank()
            && !token.isBlank()
            && RelayRouteMatcher.serverMatches(serverPattern, record.serverKey())
            && RelayRouteMatcher.allowsMessageType(includePlayers, includeSystem, record.systemMessage())
            && (!record.slashCommandLike() || includeSlashCommands)
            && RelayRouteMatcher.passesRegexFilters(includeRegex, excludeRegex, record.plainText(), routeLabel);
    }

    static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
