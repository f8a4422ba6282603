/*
 * Holds the client's settings as one mutable object, with nested Telegram and Discord settings
 * that each keep a list of routes. normalize() is the step to run after loading. It fills null or
 * blank values with defaults, trims text, and then runs three one-time migrations in a fixed
 * order: the global save toggle becomes per-log toggles, global values are pushed into each route,
 * and the top-level legacy Telegram fields are folded into the nested settings. Two Boolean flags
 * record that the first two migrations ran, and the legacy fields are cleared after use.
 * deepCopy() and copyFrom() move whole configs between instances, duplicating nested settings and
 * routes.
 */
package com.lanrelor.config;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class LanreLorConfig {
    /**
     * normalize trims and lowercases this value, and turns null or blank into "auto".
     */
    public String language = "auto";
    /**
     * Boxed so that a value missing from loaded JSON can stay null; normalize and isModEnabled
     * both treat null as enabled.
     */
    public Boolean modEnabled = true;

    /**
     * Global toggle that migrateFileLogFieldsIfNeeded copies into both per-log toggles once, and
     * that migrateRouteFieldsIfNeeded copies into every route's relayMoreSaveEnabled once.
     */
    public boolean moreSaveEnabled = false;
    public boolean logServerMoreSaveEnabled = false;
    public boolean logSingleMoreSaveEnabled = false;
    public boolean logServerCommandsEnabled = false;
    public boolean logSingleCommandsEnabled = false;
    /**
     * Null or false until migrateFileLogFieldsIfNeeded runs, and true afterwards, which stops
     * later runs from overwriting the per-log toggles.
     */
    public Boolean fileLogSettingsMigrated;
    /**
     * GLFW key code; normalize resets any negative value to F6.
     */
    public int openConfigKey = GLFW.GLFW_KEY_F6;

    public boolean logServerChatsEnabled = true;
    public boolean logSingleChatsEnabled = true;

    /**
     * Top-level symbol set; during route migration it fills any route whose own set is null or
     * blank.
     */
    @Deprecated
    public String allowedSymbols = defaultAllowedSymbols();
    /**
     * Set to true by migrateRouteFieldsIfNeeded so that global values are pushed into routes only
     * once.
     */
    public Boolean routeSettingsMigrated;

    /**
     * If loaded JSON sets these to null, normalize recreates them before anything reads their
     * routes.
     */
    public TelegramSettings telegram = new TelegramSettings();
    public DiscordSettings discord = new DiscordSettings();

    // Legacy fields kept for migration only.
    public Boolean telegramEnabled;
    public String botToken;
    public String chatId;
    public Boolean includeSystemMessages;

    /**
     * Can be called repeatedly, because after the first run each migration returns early, either
     * on its flag or on the cleared legacy fields. Order matters: telegram and discord are created
     * and normalized before the route and legacy migrations, which read their route lists and
     * tokens.
     */
    public void normalize() {
        if (language == null || language.isBlank()) {
            language = "auto";
        } else {
            language = language.trim().toLowerCase();
        }
        if (modEnabled == null) {
            modEnabled = true;
        }
        if (openConfigKey < 0) {
            openConfigKey = GLFW.GLFW_KEY_F6;
        }
        if (allowedSymbols == null || allowedSymbols.isBlank()) {
            allowedSymbols = defaultAllowedSymbols();
        }
        // Reads moreSaveEnabled and writes only the top-level per-log toggles, so it does not
        // depend on the settings blocks below.
        migrateFileLogFieldsIfNeeded();
        if (telegram == null) {
            telegram = new TelegramSettings();
        }
        telegram.normalize();
        if (discord == null) {
            discord = new DiscordSettings();
        }
        discord.normalize();
        // Runs after both normalize calls, so the route lists are non-null and hold no null
        // entries. The legacy migration follows it and normalizes telegram again for the route it
        // may add.
        migrateRouteFieldsIfNeeded();
        migrateLegacyFieldsIfNeeded();
    }

    /**
     * Expects telegram and discord to be non-null, as normalize leaves them. Legacy top-level
     * fields are not copied, so a copy has them null. Strings are immutable and shared, while
     * nested settings and routes get new instances.
     */
    public LanreLorConfig deepCopy() {
        LanreLorConfig copy = new LanreLorConfig();
        copy.language = language;
        copy.modEnabled = modEnabled;
        copy.moreSaveEnabled = moreSaveEnabled;
        copy.logServerMoreSaveEnabled = logServerMoreSaveEnabled;
        copy.logSingleMoreSaveEnabled = logSingleMoreSaveEnabled;
        copy.logServerCommandsEnabled = logServerCommandsEnabled;
        copy.logSingleCommandsEnabled = logSingleCommandsEnabled;
        copy.fileLogSettingsMigrated = fileLogSettingsMigrated;
        copy.openConfigKey = openConfigKey;
        copy.logServerChatsEnabled = logServerChatsEnabled;
        copy.logSingleChatsEnabled = logSingleChatsEnabled;
        copy.allowedSymbols = allowedSymbols;
        copy.routeSettingsMigrated = routeSettingsMigrated;
        copy.telegram = telegram.deepCopy();
        copy.discord = discord.deepCopy();
        return copy;
    }

    /**
     * Overwrites this instance in place, so code holding a reference to it sees the new values.
     * Nested settings are deep-copied from other, so later edits to one config do not reach the
     * other. Legacy fields here are left untouched, and other.telegram and other.discord must be
     * non-null.
     */
    public void copyFrom(LanreLorConfig other) {
        this.language = other.language;
        this.modEnabled = other.modEnabled;
        this.moreSaveEnabled = other.moreSaveEnabled;
        this.logServerMoreSaveEnabled = other.logServerMoreSaveEnabled;
        this.logSingleMoreSaveEnabled = other.logSingleMoreSaveEnabled;
        this.logServerCommandsEnabled = other.logServerCommandsEnabled;
        this.logSingleCommandsEnabled = other.logSingleCommandsEnabled;
        this.fileLogSettingsMigrated = other.fileLogSettingsMigrated;
        this.openConfigKey = other.openConfigKey;
        this.logServerChatsEnabled = other.logServerChatsEnabled;
        this.logSingleChatsEnabled = other.logSingleChatsEnabled;
        this.allowedSymbols = other.allowedSymbols;
        this.routeSettingsMigrated = other.routeSettingsMigrated;
        this.telegram = other.telegram.deepCopy();
        this.discord = other.discord.deepCopy();
    }

    /**
     * Example: with the flag null and moreSaveEnabled true, both per-log toggles become true and
     * the flag is set. A later user change to either toggle then survives, because every later
     * call returns at once.
     */
    private void migrateFileLogFieldsIfNeeded() {
        if (fileLogSettingsMigrated != null && fileLogSettingsMigrated) {
            return;
        }
        // Keep legacy behavior during migration: old global toggle become per-log toggles.
        logServerMoreSaveEnabled = moreSaveEnabled;
        logSingleMoreSaveEnabled = moreSaveEnabled;
        fileLogSettingsMigrated = true;
    }

    /**
     * For each non-null route in both lists, the route's relay flag is overwritten with the global
     * moreSaveEnabled. An empty symbol set is filled from the top-level one, and an empty token is
     * filled from the trimmed settings-level token of the same service. The route is then
     * normalized. Example: telegram.botToken "T" and a route with a blank token gives the route
     * the token "T".
     */
    private void migrateRouteFieldsIfNeeded() {
        if (routeSettingsMigrated != null && routeSettingsMigrated) {
            return;
        }

        // Falls back to the built-in set when the top-level one is empty, though normalize has
        // already filled it by this point.
        String baseAllowedSymbols = (allowedSymbols == null || allowedSymbols.isBlank()) ? defaultAllowedSymbols() : allowedSymbols;
        String legacyTelegramToken = telegram != null && telegram.botToken != null ? telegram.botToken.trim() : "";
        String legacyDiscordToken = discord != null && discord.botToken != null ? discord.botToken.trim() : "";

        if (telegram != null && telegram.routes != null) {
            for (TelegramRouteConfig route : telegram.routes) {
                if (route == null) {
                    continue;
                }
                // Assigned unconditionally, so any relay value a route held before migration is
                // replaced.
                route.relayMoreSaveEnabled = moreSaveEnabled;
                if (route.allowedSymbols == null || route.allowedSymbols.isBlank()) {
                    route.allowedSymbols = baseAllowedSymbols;
                }
                if ((route.botToken == null || route.botToken.isBlank()) && !legacyTelegramToken.isBlank()) {
                    route.botToken = legacyTelegramToken;
                }
                route.normalize();
            }
        }
        if (discord != null && discord.routes != null) {
            for (DiscordRouteConfig route : discord.routes) {
                if (route == null) {
                    continue;
                }
                route.relayMoreSaveEnabled = moreSaveEnabled;
                if (route.allowedSymbols == null || route.allowedSymbols.isBlank()) {
                    route.allowedSymbols = baseAllowedSymbols;
                }
                if ((route.botToken == null || route.botToken.isBlank()) && !legacyDiscordToken.isBlank()) {
                    route.botToken = legacyDiscordToken;
                }
                route.normalize();
            }
        }
        // Set even when both lists were empty, so routes added afterwards never receive these
        // global values from this method.
        routeSettingsMigrated = true;
    }

    /**
     * Moves the top-level legacy Telegram fields into telegram, but only when telegram has neither
     * a settings-level token nor any route; otherwise the legacy values are discarded. Either way
     * they end up null, so the next call returns at the first check.
     */
    private void migrateLegacyFieldsIfNeeded() {
        boolean hasLegacyEnabled = telegramEnabled != null;
        boolean hasLegacyToken = botToken != null && !botToken.isBlank();
        boolean hasLegacyChat = chatId != null && !chatId.isBlank();
        boolean hasLegacySystemFlag = includeSystemMessages != null;

        if (!hasLegacyEnabled && !hasLegacyToken && !hasLegacyChat && !hasLegacySystemFlag) {
            return;
        }

        boolean hasModernToken = telegram.botToken != null && !telegram.botToken.isBlank();
        boolean hasModernRoutes = telegram.routes != null && !telegram.routes.isEmpty();
        boolean hasModernData = hasModernToken || hasModernRoutes;

        if (!hasModernData) {
            if (hasLegacyEnabled) {
                telegram.enabled = telegramEnabled;
            }
            if (hasLegacyToken) {
                // The legacy token is trimmed, then also given to every route that has no token of
                // its own.
                telegram.botToken = botToken.trim();
                if (telegram.routes != null) {
                    for (TelegramRouteConfig route : telegram.routes) {
                        if (route != null && (route.botToken == null || route.botToken.isBlank())) {
                            route.botToken = telegram.botToken;
                        }
                    }
                }
            }
            if (hasLegacyChat) {
                // A legacy chat id becomes one catch-all route with pattern "*" that carries
                // player messages. System messages default to on when the legacy flag was null.
                // Example: chatId " 123 " with no flag gives a route with chatId "123" and both
                // message kinds on.
                TelegramRouteConfig legacyRoute = new TelegramRouteConfig();
                legacyRoute.serverPattern = "*";
                legacyRoute.chatId = chatId.trim();
                legacyRoute.includePlayerMessages = true;
                legacyRoute.includeSystemMessages = includeSystemMessages == null || includeSystemMessages;
                if (hasLegacyToken) {
                    legacyRoute.botToken = botToken.trim();
                }

                boolean exists = telegram.routes.stream()
                    .anyMatch(route -> route.chatId.equals(legacyRoute.chatId) && route.serverPattern.equals("*"));
                if (!exists) {
                    telegram.routes.add(legacyRoute);
                }
            }
        }

        // Runs even when nothing was moved, so the Telegram settings end in normalized form either
        // way.
        telegram.normalize();

        telegramEnabled = null;
        botToken = null;
        chatId = null;
        includeSystemMessages = null;
    }

    /**
     * Service-wide Telegram switch and token, plus the list of per-chat routes.
     */
    public static class TelegramSettings {
        public boolean enabled = false;
        public String botToken = "";
        public List<TelegramRouteConfig> routes = new ArrayList<>();

        /**
         * Null values become an empty token and an empty list. Null routes are skipped while
         * normalizing and then removed, so afterwards every entry is non-null.
         */
        public void normalize() {
            if (botToken == null) {
                botToken = "";
            } else {
                botToken = botToken.trim();
            }
            if (routes == null) {
                routes = new ArrayList<>();
            }
            for (TelegramRouteConfig route : routes) {
                if (route != null) {
                    route.normalize();
                }
            }
            // Remove null routes.
            routes.removeIf(route -> route == null);
        }

        /**
         * Expects routes to be non-null and free of null entries, which normalize guarantees; each
         * route is copied through its own deepCopy.
         */
        public TelegramSettings deepCopy() {
            TelegramSettings copy = new TelegramSettings();
            copy.enabled = enabled;
            copy.botToken = botToken;
            for (TelegramRouteConfig route : routes) {
                copy.routes.add(route.deepCopy());
            }
            return copy;
        }
    }

    /**
     * Settings for one Telegram chat destination; this class defines only their defaults,
     * normalization and copying.
     */
    public static class TelegramRouteConfig {
        public boolean enabled = true;
        public String serverPattern = "*";
        public String chatId = "";
        public String botToken = "";
        public boolean includePlayerMessages = true;
        public boolean includeSystemMessages = true;
        public String includeRegex = "";
        public String excludeRegex = "";
        public boolean relayMoreSaveEnabled = false;
        public boolean includeServerPrefix = true;
        public boolean onlyText = false;
        public String allowedSymbols = defaultAllowedSymbols();
        public boolean includeSlashCommands = false;
        public boolean inboundEnabled = false;
        public String inboundPrefix = "!mc ";

        /**
         * serverPattern is trimmed and lowercased, so " MyServer " becomes "myserver", and a blank
         * value becomes "*". allowedSymbols is replaced only when null or blank and is never
         * trimmed, so whitespace characters in the set survive. A non-blank inboundPrefix is
         * trimmed, which also turns the default "!mc " into "!mc"; only a null or blank prefix
         * gets the default with its trailing space.
         */
        public void normalize() {
            if (serverPattern == null || serverPattern.isBlank()) {
                serverPattern = "*";
            } else {
                serverPattern = serverPattern.trim().toLowerCase();
            }
            if (chatId == null) {
                chatId = "";
            } else {
                chatId = chatId.trim();
            }
            if (botToken == null) {
                botToken = "";
            } else {
                botToken = botToken.trim();
            }
            if (includeRegex == null) {
                includeRegex = "";
            } else {
                includeRegex = includeRegex.trim();
            }
            if (excludeRegex == null) {
                excludeRegex = "";
            } else {
                excludeRegex = excludeRegex.trim();
            }
            if (allowedSymbols == null || allowedSymbols.isBlank()) {
                allowedSymbols = defaultAllowedSymbols();
            }
            if (inboundPrefix == null || inboundPrefix.isBlank()) {
                inboundPrefix = "!mc ";
            } else {
                inboundPrefix = inboundPrefix.trim();
            }
        }

        /**
         * Field-by-field copy: any field added to the class must also be listed here, or copies
         * will drop it.
         */
        public TelegramRouteConfig deepCopy() {
            TelegramRouteConfig copy = new TelegramRouteConfig();
            copy.enabled = enabled;
            copy.serverPattern = serverPattern;
            copy.chatId = chatId;
            copy.botToken = botToken;
            copy.includePlayerMessages = includePlayerMessages;
            copy.includeSystemMessages = includeSystemMessages;
            copy.includeRegex = includeRegex;
            copy.excludeRegex = excludeRegex;
            copy.relayMoreSaveEnabled = relayMoreSaveEnabled;
            copy.includeServerPrefix = includeServerPrefix;
            copy.onlyText = onlyText;
            copy.allowedSymbols = allowedSymbols;
            copy.includeSlashCommands = includeSlashCommands;
            copy.inboundEnabled = inboundEnabled;
            copy.inboundPrefix = inboundPrefix;
            return copy;
        }
    }

    /**
     * Discord counterpart of TelegramSettings, with the same normalize and deepCopy rules.
     */
    public static class DiscordSettings {
        public boolean enabled = false;
        public String botToken = "";
        public List<DiscordRouteConfig> routes = new ArrayList<>();

        public void normalize() {
            if (botToken == null) {
                botToken = "";
            } else {
                botToken = botToken.trim();
            }
            if (routes == null) {
                routes = new ArrayList<>();
            }
            for (DiscordRouteConfig route : routes) {
                if (route != null) {
                    route.normalize();
                }
            }
            routes.removeIf(route -> route == null);
        }

        public DiscordSettings deepCopy() {
            DiscordSettings copy = new DiscordSettings();
            copy.enabled = enabled;
            copy.botToken = botToken;
            for (DiscordRouteConfig route : routes) {
                copy.routes.add(route.deepCopy());
            }
            return copy;
        }
    }

    /**
     * Same fields and normalization as TelegramRouteConfig, except that channelId takes the place
     * of chatId.
     */
    public static class DiscordRouteConfig {
        public boolean enabled = true;
        public String serverPattern = "*";
        public String channelId = "";
        public String botToken = "";
        public boolean includePlayerMessages = true;
        public boolean includeSystemMessages = true;
        public String includeRegex = "";
        public String excludeRegex = "";
        public boolean relayMoreSaveEnabled = false;
        public boolean includeServerPrefix = true;
        public boolean onlyText = false;
        public String allowedSymbols = defaultAllowedSymbols();
        public boolean includeSlashCommands = false;
        public boolean inboundEnabled = false;
        public String inboundPrefix = "!mc ";

        public void normalize() {
            if (serverPattern == null || serverPattern.isBlank()) {
                serverPattern = "*";
            } else {
                serverPattern = serverPattern.trim().toLowerCase();
            }
            if (channelId == null) {
                channelId = "";
            } else {
                channelId = channelId.trim();
            }
            if (botToken == null) {
                botToken = "";
            } else {
                botToken = botToken.trim();
            }
            if (includeRegex == null) {
                includeRegex = "";
            } else {
                includeRegex = includeRegex.trim();
            }
            if (excludeRegex == null) {
                excludeRegex = "";
            } else {
                excludeRegex = excludeRegex.trim();
            }
            if (allowedSymbols == null || allowedSymbols.isBlank()) {
                allowedSymbols = defaultAllowedSymbols();
            }
            if (inboundPrefix == null || inboundPrefix.isBlank()) {
                inboundPrefix = "!mc ";
            } else {
                inboundPrefix = inboundPrefix.trim();
            }
        }

        /**
         * As with the Telegram route, each new field must be listed here to survive copying.
         */
        public DiscordRouteConfig deepCopy() {
            DiscordRouteConfig copy = new DiscordRouteConfig();
            copy.enabled = enabled;
            copy.serverPattern = serverPattern;
            copy.channelId = channelId;
            copy.botToken = botToken;
            copy.includePlayerMessages = includePlayerMessages;
            copy.includeSystemMessages = includeSystemMessages;
            copy.includeRegex = includeRegex;
            copy.excludeRegex = excludeRegex;
            copy.relayMoreSaveEnabled = relayMoreSaveEnabled;
            copy.includeServerPrefix = includeServerPrefix;
            copy.onlyText = onlyText;
            copy.allowedSymbols = allowedSymbols;
            copy.includeSlashCommands = includeSlashCommands;
            copy.inboundEnabled = inboundEnabled;
            copy.inboundPrefix = inboundPrefix;
            return copy;
        }
    }

    /**
     * Built-in symbol set used by the field initializers, and as the fallback wherever a symbol
     * set is null or blank.
     */
    private static String defaultAllowedSymbols() {
        return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ.,!?;:'\"-_=+()[]{}<>/\\\\|@#$%^&*`~№\n\r\t";
    }

    /**
     * Null counts as enabled, so only an explicit false turns the mod off.
     */
    public boolean isModEnabled() {
        return modEnabled == null || modEnabled;
    }
}
