/*
 * Checks the chat-log viewer and the how-it-works guide screen. Log files are written straight
 * into runDir/lanrelor/server_chats, then the viewer is opened from the main screen and its drawn
 * text is read. The guide is read in English, and again after the config language changes.
 */
package com.lanrelor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.minecraft.class_156;

import org.junit.jupiter.api.Test;

class ViewerAndGuidesTest extends GameTestSupport {
    @Test
    void theViewerShowsTheNewestLogWithItsFormattingAndRefreshes() throws Exception {
        Path folder = runDir.resolve("lanrelor").resolve("server_chats");
        Path older = Files.writeString(folder.resolve("old.example.org_1.txt"), "[10:00:00] old line\n");
        // Setting the older file a minute back fixes the newest-first order, whatever the write
        // timing.
        Files.setLastModifiedTime(older, FileTime.fromMillis(System.currentTimeMillis() - 60_000));
        // The session header lines must be hidden, and three markups, brace tags, a JSON text
        // component and section-sign codes, must each show as plain text.
        Path newer = Files.writeString(folder.resolve("new.example.org_2.txt"), String.join("\n",
            "=== LanreLor session started at now ===", "Type: server", "Source: new.example.org",
            "[12:00:00] {#FF5555}{bold}styled{reset} tail",
            "[12:00:01] {\"text\":\"from json\",\"color\":\"#55FF55\"}",
            "[12:00:02] \u00a7cred \u00a7lbold", ""));

        client.method_1507(new LanreLorConfigScreen(null));
        click("Chat logs");
        List<String> texts = drawn();
        assertTrue(texts.indexOf("new.example.org_2.txt") < texts.indexOf("old.example.org_1.txt"), texts.toString());
        assertTrue(texts.containsAll(List.of("[12:00:00] styled tail", "[12:00:01] from json", "[12:00:02] red bold")), texts.toString());
        assertFalse(texts.stream().anyMatch(t -> t.startsWith("Type:") || t.startsWith("===")));

        Files.writeString(newer, "[12:00:03] later\n", StandardOpenOption.APPEND);
        // The line appended to the open file must show up within some ticks, without reopening the
        // viewer.
        assertTrue(tickUntil(() -> drawn().contains("[12:00:03] later")));

        click("Single-player logs");
        assertTrue(drawn().contains("No log files yet"));
        click("Open LanreLor folder");
        List<Path> opened = class_156.method_668().opened;
        // The last path handed to the platform opener is the LanreLor folder itself.
        assertEquals(runDir.resolve("lanrelor"), opened.get(opened.size() - 1));
    }

    @Test
    void theHowItWorksScreenShowsTheGuideInTheActiveLanguage() {
        client.method_1507(new TelegramSettingsScreen(null));
        click("How it works");
        List<String> texts = drawn();
        assertTrue(texts.containsAll(List.of("Telegram: how it works", "Telegram setup",
            "• Open @BotFather in Telegram and send `/newbot`.")), texts.toString());
        editConfig(cfg -> cfg.language = "ru_ru");
        // Setting the current screen again redraws it in the new language.
        client.method_1507(client.field_1755);
        assertTrue(drawn().contains("Настройка Telegram"));
    }
}
