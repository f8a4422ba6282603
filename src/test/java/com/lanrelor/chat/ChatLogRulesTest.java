/*
 * Checks which session file a line lands in, or whether any file is written, as the context and
 * settings change. The tests share one started game. leaveAndRestore therefore leaves the world
 * after each test and turns the master switch and server logging back on, so one test's state does
 * not reach the next.
 */
package com.lanrelor.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.ChatSessionLogger;
import com.lanrelor.GameTestSupport;

import devhost.DevHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2535;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChatLogRulesTest extends GameTestSupport {
    @AfterEach
    void leaveAndRestore() {
        // Leaving first closes any open session before the settings are reset.
        client.method_1481(null);
        editConfig(cfg -> {
            cfg.modEnabled = true;
            cfg.logServerChatsEnabled = true;
        });
    }

    private static String content(Path file) throws Exception {
        return Files.readString(file);
    }

    @Test
    void singlePlayerLinesGoToSingleChats() throws Exception {
        DevHost.joinSingle(client);
        chat("alone here");
        List<Path> single = files("single_chats");
        assertEquals(1, single.size());
        // The "] " prefix matches the end of the timestamp, so this finds a logged chat line
        // rather than header text.
        assertTrue(content(single.get(0)).contains("] alone here"));
    }

    @Test
    void aNewServerRotatesTheFile() throws Exception {
        DevHost.joinServer(client, "one.example.org");
        chat("first server");
        // The connection moves to another server without a world change.
        client.serverEntry = new class_642("Server", "two.example.org");
        // With the player now on a connection to a second server, the next captured line is
        // expected to end the first file and open another.
        client.field_1724 = new class_746(new class_634(client, new class_2535(false, "/two.example.org"), client.serverEntry, "Player"));
        chat("second server");

        // Session file names start with the server address and an underscore, so each server's
        // file is found by that prefix.
        Path one = files("server_chats").stream().filter(p -> p.getFileName().toString().startsWith("one.example.org_")).findFirst().orElseThrow();
        Path two = files("server_chats").stream().filter(p -> p.getFileName().toString().startsWith("two.example.org_")).findFirst().orElseThrow();
        // The first file must hold its own line and an ended marker, showing that the switch
        // closed it instead of appending to it.
        assertTrue(content(one).contains("] first server") && content(one).contains("session ended"));
        assertTrue(content(two).contains("Source: two.example.org") && content(two).contains("] second server"));
        assertFalse(content(one).contains("second server"));
    }

    @Test
    void masterSwitchOffEndsTheSessionAndWritesNothing() throws Exception {
        DevHost.joinServer(client, "master.example.org");
        Path file = files("server_chats").stream().filter(p -> p.getFileName().toString().startsWith("master.")).findFirst().orElseThrow();
        // Turning the master switch off through a save must end the active session at once, before
        // any further chat.
        editConfig(cfg -> cfg.modEnabled = false);
        assertFalse(ChatSessionLogger.hasActiveSession());
        chat("not logged");
        assertFalse(content(file).contains("not logged"));
        assertTrue(content(file).contains("session ended"));
        // Exactly one file for this server shows that the discarded line did not open a new
        // session.
        assertEquals(1, files("server_chats").stream().filter(p -> p.getFileName().toString().startsWith("master.")).count());
    }

    @Test
    void loggingOffForAContextWritesNothing() throws Exception {
        // Server logging is switched off before joining, so no session starts for this server at
        // all.
        editConfig(cfg -> cfg.logServerChatsEnabled = false);
        DevHost.joinServer(client, "quiet.example.org");
        chat("unlogged line");
        assertFalse(ChatSessionLogger.hasActiveSession());
        // Checks that no file with this server's prefix exists at all, not merely that one is
        // empty.
        assertTrue(files("server_chats").stream().noneMatch(p -> p.getFileName().toString().startsWith("quiet.")));
    }
}
