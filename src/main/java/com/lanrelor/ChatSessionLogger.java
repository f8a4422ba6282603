/*
 * Writes chat lines into per-session text files under a lanrelor folder in the client run
 * directory, keeping one file per source: singleplayer, or a normalized server address. logMessage
 * is the main path: it checks the config switches, works out the current context through
 * resolveCurrentContext, and opens or rotates a file through startSessionForCurrentWorld. It then
 * appends a timestamped line. The static sessionFile and sessionServerKey are the shared state,
 * and every public method is synchronized on the class so both fields change together. endSession
 * writes a footer and resets both fields.
 */
package com.lanrelor;

import com.lanrelor.chat.ChatMessageRecord;
import com.lanrelor.config.LanreLorConfig;
import com.lanrelor.config.LanreLorConfigManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

public final class ChatSessionLogger {
    /**
     * Millisecond precision keeps two sessions started within the same second from sharing one
     * file name.
     */
    private static final DateTimeFormatter FILE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss_SSS");
    private static final DateTimeFormatter LINE_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Null means no session is open; hasActiveSession, logMessage and endSession all branch on
     * this.
     */
    private static Path sessionFile;
    /**
     * Source key of the open file, compared in logMessage to detect a switch to another server;
     * endSession puts it back to "singleplayer".
     */
    private static String sessionServerKey = "singleplayer";

    private ChatSessionLogger() {
    }

    /**
     * Returns without opening a file when there is no client or world, when the multiplayer
     * context is not ready, when the master switch is off, or when logging is off for this
     * context; in the last two cases an open session is ended first.
     */
    public static synchronized void startSessionForCurrentWorld() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) {
            LanreLorClient.LOGGER.debug("Chat session start skipped: client or world is null");
            return;
        }

        // With no remote connection and no known server address the key could only fall back to
        // unknown_server, so this returns and lets a later call start the file once the address is
        // known.
        if (shouldDeferMultiplayerStart(client)) {
            LanreLorClient.LOGGER.debug("Chat session start deferred: multiplayer server context is not ready yet");
            return;
        }

        SessionContext context = resolveCurrentContext(client);
        LanreLorConfig config = LanreLorConfigManager.get();
        if (config != null && !config.isModEnabled()) {
            if (sessionFile != null) {
                endSession();
            }
            LanreLorClient.LOGGER.debug("Chat session start skipped: master switch is OFF");
            return;
        }
        if (!isLoggingEnabled(config, context)) {
            if (sessionFile != null) {
                endSession();
            }
            sessionServerKey = context.serverKey;
            LanreLorClient.LOGGER.info("Chat session skipped: logging disabled for {} context ({})",
                context.singleplayer ? "singleplayer" : "server",
                context.serverKey);
            return;
        }

        ensureBaseFolders(client.field_1697.toPath());
        // The previous file gets its footer before sessionFile is replaced; this must run before
        // the next line, because endSession resets sessionServerKey.
        endSession();

        sessionServerKey = context.serverKey;
        Path baseDir = getBaseDir(client.field_1697.toPath()).resolve(context.folderName);
        try {
            Files.createDirectories(baseDir);

            // Example: key "play.example.net" gives the prefix "play.example.net" and a file named
            // play.example.net_<timestamp>.txt in server_chats.
            String fileName = context.filePrefix + "_" + LocalDateTime.now().format(FILE_FORMAT) + ".txt";
            // The path is set before the header write, so if that write fails later appends still
            // target it and CREATE makes the file.
            sessionFile = baseDir.resolve(fileName);

            Files.writeString(
                sessionFile,
                "=== LanreLor session started at " + LocalDateTime.now() + " ===\n"
                    + "Type: " + (context.singleplayer ? "singleplayer" : "server") + "\n"
                    + "Source: " + context.serverKey + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            LanreLorClient.LOGGER.info("Chat session file created: {}", sessionFile.toAbsolutePath());
        } catch (IOException e) {
            LanreLorClient.LOGGER.error("Failed to create session log file in {}", baseDir.toAbsolutePath(), e);
        }
    }

    /**
     * Calling this with no open session does nothing, so callers may call it without checking.
     */
    public static synchronized void endSession() {
        if (sessionFile == null) {
            return;
        }

        try {
            Files.writeString(
                sessionFile,
                "=== LanreLor session ended at " + LocalDateTime.now() + " ===\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            LanreLorClient.LOGGER.error("Failed to close session log file", e);
        } finally {
            // Running in finally means the state is cleared even if the footer write fails, so a
            // broken path is never reused.
            sessionFile = null;
            sessionServerKey = "singleplayer";
        }
    }

    public static synchronized void logMessage(ChatMessageRecord message) {
        if (message == null) {
            return;
        }

        LanreLorConfig config = LanreLorConfigManager.get();
        // A null config counts as enabled here and in isLoggingEnabled.
        if (config != null && !config.isModEnabled()) {
            if (sessionFile != null) {
                endSession();
            }
            LanreLorClient.LOGGER.debug("Chat line skipped: master switch is OFF");
            return;
        }

        class_310 client = class_310.method_1551();
        SessionContext current = null;
        // Without a client or world, current stays null and the open file's stored key is used
        // further down.
        if (client != null && client.field_1687 != null) {
            current = resolveCurrentContext(client);
            if (!isLoggingEnabled(config, current)) {
                if (sessionFile != null) {
                    endSession();
                }
                sessionServerKey = current.serverKey;
                return;
            }
        }

        // A file is opened lazily on the first message, or rotated when the key changes, e.g. from
        // "singleplayer" to "play.example.net".
        if (sessionFile == null) {
            startSessionForCurrentWorld();
        } else if (current != null && !current.serverKey.equals(sessionServerKey)) {
            LanreLorClient.LOGGER.info("Chat session source changed {} -> {}, rotating file", sessionServerKey, current.serverKey);
            startSessionForCurrentWorld();
        }

        // startSessionForCurrentWorld may have deferred, skipped or failed on I/O, so the file can
        // still be null here.
        if (sessionFile == null) {
            return;
        }

        // Rebuilds a context from the stored key: only the exact key "singleplayer" counts as
        // singleplayer; the helper checks below read nothing but that flag.
        SessionContext effectiveContext = current != null
            ? current
            : new SessionContext("singleplayer".equals(sessionServerKey), sessionServerKey, sanitizeFilePart(sessionServerKey), "single_chats");

        if (isSlashCommandDisabled(config, effectiveContext, message)) {
            return;
        }

        // The flag decides which text getTextForFile returns; a null or blank result writes
        // nothing.
        boolean moreSave = isMoreSaveEnabled(config, effectiveContext);
        String line = message.getTextForFile(moreSave);
        if (line == null || line.isBlank()) {
            return;
        }
        // Example: text "hello" at 14:03:27 becomes "[14:03:27] hello" plus the platform line
        // separator, while the header and footer use "\n".
        String output = "[" + LocalDateTime.now().format(LINE_FORMAT) + "] " + line + System.lineSeparator();

        try {
            Files.writeString(
                sessionFile,
                output,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            LanreLorClient.LOGGER.error("Failed to write chat line", e);
        }
    }

    /**
     * Prefers the live context; the stored key is returned only while a file is open, and
     * otherwise the result is "singleplayer".
     */
    public static synchronized String getCurrentServerKey() {
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 != null) {
            return resolveCurrentContext(client).serverKey;
        }
        if (sessionFile != null && sessionServerKey != null && !sessionServerKey.isBlank()) {
            return sessionServerKey;
        }
        return "singleplayer";
    }

    public static synchronized boolean hasActiveSession() {
        return sessionFile != null;
    }

    /**
     * Directories that already exist are left as they are; a failure is logged and not thrown, so
     * callers continue either way.
     */
    public static synchronized void ensureBaseFolders(Path runDir) {
        Path root = getBaseDir(runDir);
        try {
            Files.createDirectories(root.resolve("server_chats"));
            Files.createDirectories(root.resolve("single_chats"));
            Files.createDirectories(root.resolve("lang"));
            Files.createDirectories(root.resolve("docs"));
            Files.createDirectories(root.resolve("runtime"));
        } catch (IOException e) {
            LanreLorClient.LOGGER.error("Failed to create LanreLor base folders in {}", root.toAbsolutePath(), e);
        }
    }

    /**
     * Singleplayer needs method_1542 or method_1496 to be true and no remote connection; any
     * server entry with an address, or any non-local connection, forces server mode.
     */
    private static SessionContext resolveCurrentContext(class_310 client) {
        class_634 networkHandler = client.method_1562();
        class_2535 connection = networkHandler != null ? networkHandler.method_48296() : null;
        boolean hasRemoteConnection = connection != null && !connection.method_10756();

        class_642 serverFromHandler = networkHandler != null ? networkHandler.method_45734() : null;
        class_642 serverFromClient = client.method_1558();
        boolean hasKnownServerEntry = hasAddress(serverFromHandler) || hasAddress(serverFromClient);

        boolean singleplayer = (client.method_1542() || client.method_1496()) && !hasRemoteConnection;
        if (hasKnownServerEntry || hasRemoteConnection) {
            singleplayer = false;
        }

        String serverKey = singleplayer ? "singleplayer" : resolveServerKey(client, networkHandler, connection);
        String filePrefix = sanitizeFilePart(serverKey);
        String folder = singleplayer ? "single_chats" : "server_chats";
        return new SessionContext(singleplayer, serverKey, filePrefix, folder);
    }

    /**
     * Tries the handler's server entry, then the client's entry, then the connection string, and
     * falls back to unknown_server.
     */
    private static String resolveServerKey(class_310 client, class_634 networkHandler, class_2535 connection) {
        class_642 fromHandler = networkHandler != null ? networkHandler.method_45734() : null;
        if (hasAddress(fromHandler)) {
            return normalizeServerAddress(fromHandler.field_3761);
        }

        class_642 fromClient = client.method_1558();
        if (hasAddress(fromClient)) {
            return normalizeServerAddress(fromClient.field_3761);
        }

        if (connection != null) {
            String fromConnection = connection.method_52909(false);
            if (fromConnection != null && !fromConnection.isBlank()) {
                return normalizeServerAddress(fromConnection);
            }
        }

        return "unknown_server";
    }

    /**
     * Example: " /Play.Example.NET " becomes "play.example.net"; input that is blank before or
     * after stripping gives unknown_server.
     */
    private static String normalizeServerAddress(String address) {
        if (address == null || address.isBlank()) {
            return "unknown_server";
        }

        String normalized = address.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized.isBlank() ? "unknown_server" : normalized;
    }

    /**
     * Characters outside a-z, 0-9, '.', '_' and '-' become '_', and runs of '_' collapse to one;
     * e.g. "play.example.net:25565" gives "play.example.net_25565".
     */
    private static String sanitizeFilePart(String value) {
        String sanitized = (value == null ? "" : value.trim())
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9._-]", "_")
            .replaceAll("_+", "_");
        if (sanitized.isBlank()) {
            return "unknown_server";
        }
        return sanitized;
    }

    private static Path getBaseDir(Path runDir) {
        // A null run directory falls back to the working directory.
        Path safeRunDir = runDir == null ? Path.of(".") : runDir;
        return safeRunDir.resolve("lanrelor");
    }

    /**
     * True only when neither singleplayer flag is set and there is neither a remote connection nor
     * a known server address.
     */
    private static boolean shouldDeferMultiplayerStart(class_310 client) {
        if (client.method_1542() || client.method_1496()) {
            return false;
        }

        class_634 networkHandler = client.method_1562();
        class_2535 connection = networkHandler != null ? networkHandler.method_48296() : null;
        class_642 fromHandler = networkHandler != null ? networkHandler.method_45734() : null;
        class_642 fromClient = client.method_1558();

        boolean hasRemoteConnection = connection != null && !connection.method_10756();
        boolean hasKnownServer = hasAddress(fromHandler) || hasAddress(fromClient);
        return !hasRemoteConnection && !hasKnownServer;
    }

    private static boolean hasAddress(class_642 serverInfo) {
        return serverInfo != null && serverInfo.field_3761 != null && !serverInfo.field_3761.isBlank();
    }

    /**
     * Unlike isMoreSaveEnabled, missing config or context defaults to logging on.
     */
    private static boolean isLoggingEnabled(LanreLorConfig config, SessionContext context) {
        if (config == null || context == null) {
            return true;
        }
        if (!config.isModEnabled()) {
            return false;
        }
        return context.singleplayer ? config.logSingleChatsEnabled : config.logServerChatsEnabled;
    }

    private static boolean isMoreSaveEnabled(LanreLorConfig config, SessionContext context) {
        if (config == null || context == null) {
            return false;
        }
        return context.singleplayer ? config.logSingleMoreSaveEnabled : config.logServerMoreSaveEnabled;
    }

    /**
     * Only messages that slashCommandLike marks can be suppressed, and never when config is
     * missing.
     */
    private static boolean isSlashCommandDisabled(LanreLorConfig config, SessionContext context, ChatMessageRecord message) {
        if (config == null || context == null || message == null) {
            return false;
        }
        if (!message.slashCommandLike()) {
            return false;
        }
        return context.singleplayer ? !config.logSingleCommandsEnabled : !config.logServerCommandsEnabled;
    }

    private record SessionContext(boolean singleplayer, String serverKey, String filePrefix, String folderName) {
    }
}
