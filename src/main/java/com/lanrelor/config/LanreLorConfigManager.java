/*
 * Loads, caches and saves the single shared LanreLorConfig, splitting it on disk into main,
 * Telegram and Discord parts. Each split file maps to a private holder class: from() copies values
 * out of the config for writing, and applyTo() copies parsed values back in. The legacy single
 * file is instead parsed straight into LanreLorConfig. get() loads lazily, load() reads once and
 * then saves, and save() normalizes the config before writing all three files.
 */
package com.lanrelor.config;

import com.lanrelor.LanreLorClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

/**
 * Owns the single shared config and its files main.json, telegram.json and discord.json under
 * config/lanrelor in the run directory. All public methods are synchronized on the class.
 */
public final class LanreLorConfigManager {
    /**
     * Pretty printing writes the JSON indented across lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Cached shared instance, null until load or save creates it. Callers get this same object, so
     * their edits reach disk on the next save.
     */
    private static LanreLorConfig config;

    private LanreLorConfigManager() {
    }

    /**
     * Loads once and caches the result. The split files win if any one of them exists. Otherwise
     * the legacy config/lanrelor.json is read, and failing that defaults are used. The result is
     * normalized and written back in split form, so a legacy file is converted on first start and
     * a split file that failed to parse is replaced with defaults.
     */
    public static synchronized LanreLorConfig load() {
        // Later calls never touch the disk, so edits made to the files while running are not read
        // back.
        if (config != null) {
            return config;
        }

        Path configDir = getSplitConfigDir();
        Path mainPath = configDir.resolve("main.json");
        Path telegramPath = configDir.resolve("telegram.json");
        Path discordPath = configDir.resolve("discord.json");
        Path legacyPath = getLegacyConfigPath();

        try {
            Files.createDirectories(configDir);

            if (hasAnySplitConfig(mainPath, telegramPath, discordPath)) {
                config = loadFromSplit(mainPath, telegramPath, discordPath);
                LanreLorClient.LOGGER.info(
                        "Loaded split config files from {} (main={}, telegram={}, discord={})",
                        configDir.toAbsolutePath(),
                        Files.exists(mainPath),
                        Files.exists(telegramPath),
                        Files.exists(discordPath)
                );
            } else if (Files.exists(legacyPath)) {
                config = loadFromLegacy(legacyPath);
                LanreLorClient.LOGGER.info("Migrated legacy config {} to split files in {}", legacyPath.toAbsolutePath(), configDir.toAbsolutePath());
            } else {
                config = new LanreLorConfig();
                LanreLorClient.LOGGER.info("Using default config (no existing files found) in {}", configDir.toAbsolutePath());
            }
        } catch (Exception e) {
            LanreLorClient.LOGGER.error("Failed to load config", e);
            config = new LanreLorConfig();
        }

        config.normalize();
        // save is synchronized on the same class; Java monitors are reentrant, so calling it while
        // holding the lock does not block.
        save();
        return config;
    }

    /**
     * Creates defaults if nothing was loaded, so calling save before load writes a default config,
     * and later load calls return it without reading the disk. Normalizing first applies the
     * migrations before writing. I/O errors are logged rather than thrown, and files written
     * before a failure keep their new content.
     */
    public static synchronized void save() {
        if (config == null) {
            config = new LanreLorConfig();
        }
        config.normalize();

        Path configDir = getSplitConfigDir();
        try {
            Files.createDirectories(configDir);
            writeJson(configDir.resolve("main.json"), MainConfigFile.from(config));
            writeJson(configDir.resolve("telegram.json"), TelegramConfigFile.from(config.telegram));
            writeJson(configDir.resolve("discord.json"), DiscordConfigFile.from(config.discord));
        } catch (IOException e) {
            LanreLorClient.LOGGER.error("Failed to save config", e);
        }
    }

    /**
     * Returns the cached instance once loaded; otherwise it goes through load.
     */
    public static synchronized LanreLorConfig get() {
        return config == null ? load() : config;
    }

    private static boolean hasAnySplitConfig(Path mainPath, Path telegramPath, Path discordPath) {
        return Files.exists(mainPath) || Files.exists(telegramPath) || Files.exists(discordPath);
    }

    private static LanreLorConfig loadFromSplit(Path mainPath, Path telegramPath, Path discordPath) {
        // A missing or unparsable file leaves that part at the defaults of a new LanreLorConfig.
        LanreLorConfig loaded = new LanreLorConfig();

        MainConfigFile main = readJson(mainPath, MainConfigFile.class);
        if (main != null) {
            main.applyTo(loaded);
        }

        TelegramConfigFile telegram = readJson(telegramPath, TelegramConfigFile.class);
        if (telegram != null) {
            // applyTo puts the parsed route list in place as is, so entries may still be null
            // here; the later normalize removes them.
            telegram.applyTo(loaded.telegram);
        }

        DiscordConfigFile discord = readJson(discordPath, DiscordConfigFile.class);
        if (discord != null) {
            discord.applyTo(loaded.discord);
        }

        return loaded;
    }

    private static LanreLorConfig loadFromLegacy(Path legacyPath) {
        // Read straight into LanreLorConfig so the legacy top-level fields are filled and later
        // migrated by normalize().
        LanreLorConfig loaded = readJson(legacyPath, LanreLorConfig.class);
        return loaded == null ? new LanreLorConfig() : loaded;
    }

    /**
     * Returns null both when the file is missing and when reading or parsing fails, logging only
     * the latter. Gson also returns null for empty content, which callers treat the same way.
     */
    private static <T> T readJson(Path path, Class<T> type) {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            LanreLorClient.LOGGER.warn("Failed to parse config file {}", path.toAbsolutePath(), e);
            return null;
        }
    }

    /**
     * Files.writeString with no options creates or truncates the file, so each save replaces the
     * whole content.
     */
    private static void writeJson(Path path, Object data) throws IOException {
        Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
    }

    private static Path getLegacyConfigPath() {
        return getRunDir().resolve("config").resolve("lanrelor.json");
    }

    private static Path getSplitConfigDir() {
        return getRunDir().resolve("config").resolve("lanrelor");
    }

    /**
     * Uses the directory held in class_310.method_1551().field_1697 when method_1551 returns
     * non-null, otherwise the process working directory. Config paths are resolved against it on
     * every call.
     */
    private static Path getRunDir() {
        return class_310.method_1551() != null
                ? class_310.method_1551().field_1697.toPath()
                : Path.of(".");
    }

    /**
     * Mirrors the top-level config fields written to main.json. telegram, discord and the legacy
     * Telegram fields have no counterpart, so they are never written here. Gson builds it with the
     * no-argument constructor, so these initializers supply the values for keys missing from the
     * file.
     */
    private static final class MainConfigFile {
        String language = "auto";
        Boolean modEnabled = true;
        boolean moreSaveEnabled = false;
        boolean logServerMoreSaveEnabled = false;
        boolean logSingleMoreSaveEnabled = false;
        boolean logServerCommandsEnabled = false;
        boolean logSingleCommandsEnabled = false;
        Boolean fileLogSettingsMigrated;
        int openConfigKey = GLFW.GLFW_KEY_F6;
        boolean logServerChatsEnabled = true;
        boolean logSingleChatsEnabled = true;
        /**
         * Empty by default, unlike the config field; applyTo ignores a blank value, so the config
         * keeps its built-in set.
         */
        String allowedSymbols = "";
        Boolean routeSettingsMigrated;

        static MainConfigFile from(LanreLorConfig config) {
            MainConfigFile file = new MainConfigFile();
            file.language = config.language;
            file.modEnabled = config.modEnabled;
            file.moreSaveEnabled = config.moreSaveEnabled;
            file.logServerMoreSaveEnabled = config.logServerMoreSaveEnabled;
            file.logSingleMoreSaveEnabled = config.logSingleMoreSaveEnabled;
            file.logServerCommandsEnabled = config.logServerCommandsEnabled;
            file.logSingleCommandsEnabled = config.logSingleCommandsEnabled;
            file.fileLogSettingsMigrated = config.fileLogSettingsMigrated;
            file.openConfigKey = config.openConfigKey;
            file.logServerChatsEnabled = config.logServerChatsEnabled;
            file.logSingleChatsEnabled = config.logSingleChatsEnabled;
            file.allowedSymbols = config.allowedSymbols;
            file.routeSettingsMigrated = config.routeSettingsMigrated;
            return file;
        }

        void applyTo(LanreLorConfig config) {
            config.language = language;
            // A null from JSON becomes true here rather than staying null.
            config.modEnabled = modEnabled == null || modEnabled;
            config.moreSaveEnabled = moreSaveEnabled;
            config.logServerMoreSaveEnabled = logServerMoreSaveEnabled;
            config.logSingleMoreSaveEnabled = logSingleMoreSaveEnabled;
            config.logServerCommandsEnabled = logServerCommandsEnabled;
            config.logSingleCommandsEnabled = logSingleCommandsEnabled;
            // Migration flags are copied as read, so a file without them leaves them null and
            // normalize runs those migrations.
            config.fileLogSettingsMigrated = fileLogSettingsMigrated;
            config.openConfigKey = openConfigKey;
            config.logServerChatsEnabled = logServerChatsEnabled;
            config.logSingleChatsEnabled = logSingleChatsEnabled;
            if (allowedSymbols != null && !allowedSymbols.isBlank()) {
                config.allowedSymbols = allowedSymbols;
            }
            config.routeSettingsMigrated = routeSettingsMigrated;
        }
    }

    /**
     * Holder for telegram.json; routes are written with all their TelegramRouteConfig fields.
     */
    private static final class TelegramConfigFile {
        boolean enabled = false;
        String botToken = "";
        ArrayList<LanreLorConfig.TelegramRouteConfig> routes = new ArrayList<>();

        static TelegramConfigFile from(LanreLorConfig.TelegramSettings settings) {
            TelegramConfigFile file = new TelegramConfigFile();
            if (settings == null) {
                return file;
            }
            file.enabled = settings.enabled;
            file.botToken = settings.botToken;
            // A new list is made, but the route objects are shared with the config; here the
            // holder is only serialized.
            file.routes = new ArrayList<>(settings.routes);
            return file;
        }

        void applyTo(LanreLorConfig.TelegramSettings settings) {
            settings.enabled = enabled;
            settings.botToken = botToken == null ? "" : botToken;
            // A null list becomes empty; otherwise the parsed list is used directly, and
            // config.normalize later normalizes its entries and drops nulls.
            settings.routes = routes == null ? new ArrayList<>() : routes;
        }
    }

    /**
     * Discord counterpart with the same copy and null rules as the Telegram holder.
     */
    private static final class DiscordConfigFile {
        boolean enabled = false;
        String botToken = "";
        ArrayList<LanreLorConfig.DiscordRouteConfig> routes = new ArrayList<>();

        static DiscordConfigFile from(LanreLorConfig.DiscordSettings settings) {
            DiscordConfigFile file = new DiscordConfigFile();
            if (settings == null) {
                return file;
            }
            file.enabled = settings.enabled;
            file.botToken = settings.botToken;
            file.routes = new ArrayList<>(settings.routes);
            return file;
        }

        void applyTo(LanreLorConfig.DiscordSettings settings) {
            settings.enabled = enabled;
            settings.botToken = botToken == null ? "" : botToken;
            settings.routes = routes == null ? new ArrayList<>() : routes;
        }
    }
}
