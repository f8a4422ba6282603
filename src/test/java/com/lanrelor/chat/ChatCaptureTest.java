/*
 * Feeds lines into the chat HUD while on a server and reads back the session file to see what
 * capture keeps. With logServerMoreSaveEnabled on, styled text is written in tag form, and the
 * repeated "hello" is written once. "/spawn" is dropped while command logging is off. After the
 * settings change, styling is dropped and "/home" is kept.
 */
package com.lanrelor.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.lanrelor.GameTestSupport;
import com.mojang.serialization.JsonOps;

import devhost.DevHost;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_8824;

import org.junit.jupiter.api.Test;

class ChatCaptureTest extends GameTestSupport {
    /**
     * Decodes a chat component from its JSON form; orElseThrow fails the test if the JSON does not
     * decode.
     */
    private static class_2561 styled(String json) {
        return class_8824.field_46597.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().orElseThrow();
    }

    @Test
    void chatLinesReachingTheHudAreWrittenToTheServerSessionFile() throws Exception {
        DevHost.joinServer(client, "play.example.org:25565");
        editConfig(cfg -> cfg.logServerMoreSaveEnabled = true);
        chat(styled("{\"text\":\"hi\",\"color\":\"#FF5555\",\"bold\":true}"), null);
        chat("hello");
        chat("hello");
        chat("/spawn");
        editConfig(cfg -> {
            cfg.logServerMoreSaveEnabled = false;
            cfg.logServerCommandsEnabled = true;
        });
        chat(styled("{\"text\":\"plain now\",\"italic\":true}"), null);
        chat("/home");
        // Leaving first ends the session, so the file is complete before it is read.
        client.method_1481(null);

        List<String> lines = Files.readAllLines(files("server_chats").get(0));
        // Only lines starting with "[" are chat lines, each led by an [hh:mm:ss] stamp, which
        // leaves header and end lines out.
        List<String> chatLines = lines.stream().filter(line -> line.startsWith("[")).toList();
        assertEquals(4, chatLines.size(), String.join("\n", lines));
        String stamp = "\\[\\d\\d:\\d\\d:\\d\\d\\] ";
        // Red bold text comes out as a colour tag and a bold tag, then a reset.
        assertTrue(chatLines.get(0).matches(stamp + "\\{#FF5555\\}\\{bold\\}hi\\{reset\\}"), chatLines.get(0));
        assertTrue(chatLines.get(1).matches(stamp + "hello"), chatLines.get(1));
        assertTrue(chatLines.get(2).matches(stamp + "plain now"), chatLines.get(2));
        assertTrue(chatLines.get(3).matches(stamp + "/home"), chatLines.get(3));
    }
}
