/*
 * Persists polling positions across restarts: the last Telegram update number per token hash and
 * the last Discord message id per route key, stored as pretty-printed JSON at
 * lanrelor/runtime/bridge_state.json under the run directory. Each public accessor is synchronized
 * on the class and loads the file lazily on first use. Each setter then writes the whole state
 * back. Any load failure falls back to empty state instead of throwing.
 */
package com.lanrelor.net;

import com.lanrelor.LanreLorClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;

public final class RuntimeStateStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * This stays null until first access and is touched only from the synchronized public methods.
     */
    private static BridgeState state;

    private RuntimeStateStore() {
    }

    public static synchronized long getTelegramLastUpdate(String tokenHash) {
        ensureLoaded();
        // An unknown token hash returns 0.
        return state.telegramLastUpdateByTokenHash.getOrDefault(tokenHash, 0L);
    }

    public static synchronized void setTelegramLastUpdate(String tokenHash, long value) {
        ensureLoaded();
        state.telegramLastUpdateByTokenHash.put(tokenHash, value);
        // Saves on every set, and a failed write is only logged, so the in-memory value stays
        // ahead of the file until a later save succeeds.
        save();
    }

    public static synchronized String getDiscordLastMessageId(String routeKey) {
        ensureLoaded();
        return state.discordLastMessageIdByRouteKey.getOrDefault(routeKey, "");
    }

    public static synchronized void setDiscordLastMessageId(String routeKey, String value) {
        ensureLoaded();
        // Null is stored as "", the same value an unknown key reads as.
        state.discordLastMessageIdByRouteKey.put(routeKey, value == null ? "" : value);
        save();
    }

    private static void ensureLoaded() {
        if (state != null) {
            return;
        }

        Path path = getStatePath();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                BridgeState loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), BridgeState.class);
                // Gson returns null for an empty file, which is replaced by fresh state here.
                state = loaded == null ? new BridgeState() : loaded;
            } else {
                state = new BridgeState();
            }
        } catch (Exception e) {
            LanreLorClient.LOGGER.warn("Failed to load runtime bridge state", e);
            state = new BridgeState();
        }

        // JSON that sets a map to null would leave that field null, so normalize restores an empty
        // map before any accessor uses it.
        state.normalize();
    }

    private static void save() {
        if (state == null) {
            return;
        }

        state.normalize();
        Path path = getStatePath();
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LanreLorClient.LOGGER.warn("Failed to save runtime bridge state", e);
        }
    }

    private static Path getStatePath() {
        class_310 client = class_310.method_1551();
        // Falls back to the process working directory when no client instance exists.
        Path runDir = client != null ? client.field_1697.toPath() : Path.of(".");
        return runDir.resolve("lanrelor").resolve("runtime").resolve("bridge_state.json");
    }

    private static final class BridgeState {
        Map<String, Long> telegramLastUpdateByTokenHash = new HashMap<>();
        Map<String, String> discordLastMessageIdByRouteKey = new HashMap<>();

        void normalize() {
            if (telegramLastUpdateByTokenHash == null) {
                telegramLastUpdateByTokenHash = new HashMap<>();
            }
            if (discordLastMessageIdByRouteKey == null) {
                discordLastMessageIdByRouteKey = new HashMap<>();
            }
        }
    }
}
