/*
 * Checks start-up and session handling on the client that GameTestSupport launches. Start must
 * create the mod's folders and the three config files, with the language resolved to en_us.
 * Joining a single-player world must write one session file whose header names the type and
 * source, and leaving must close it with an ended line.
 */
package com.lanrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.config.LanreLorConfigManager;

import devhost.DevHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartAndSessionTest extends GameTestSupport {
    @Test
    void startMakesFoldersConfigFilesAndResolvesTheLanguage() throws Exception {
        // Data folders sit under lanrelor in the temp run directory, while config files go under
        // config/lanrelor.
        for (String folder : List.of("server_chats", "single_chats", "lang", "docs", "runtime")) {
            assertTrue(Files.isDirectory(runDir.resolve("lanrelor").resolve(folder)), folder);
        }
        Path configDir = runDir.resolve("config").resolve("lanrelor");
        for (String file : List.of("main.json", "telegram.json", "discord.json")) {
            assertTrue(Files.isRegularFile(configDir.resolve(file)), file);
        }
        assertEquals("en_us", LanreLorConfigManager.get().language);
        // Checks the saved file on disk as well as the in-memory value.
        assertTrue(Files.readString(configDir.resolve("main.json")).contains("\"language\": \"en_us\""));
    }

    @Test
    void joiningAWorldOpensASessionAndLeavingClosesIt() throws Exception {
        DevHost.joinSingle(client);
        List<Path> sessions = files("single_chats");
        assertEquals(1, sessions.size());
        String header = Files.readString(sessions.get(0));
        assertTrue(header.startsWith("=== LanreLor session started at "), header);
        assertTrue(header.contains("Type: singleplayer\nSource: singleplayer\n"), header);
        assertFalse(header.contains("session ended"));

        // Passing null here leaves the world; the ended line must then be appended to the same
        // file, not written to a new one.
        client.method_1481(null);
        assertTrue(Files.readString(sessions.get(0)).contains("=== LanreLor session ended at "));
        assertFalse(ChatSessionLogger.hasActiveSession());
    }
}
