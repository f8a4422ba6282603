/*
 * Checks translations and bundled guides after start, and overrides from runDir/lanrelor/lang.
 * Keys resolve through LanguageService.tr with positional arguments. The active language follows
 * the config, so each switch is undone, and initialize reads the lang files again.
 */
package com.lanrelor.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;
import com.lanrelor.config.LanreLorConfig;
import com.lanrelor.config.LanreLorConfigManager;
import com.lanrelor.docs.DocsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LanguageAndDocsTest extends GameTestSupport {
    @Test
    void bundledLanguagesAndDocsAreReadyAfterStart() {
        assertEquals("Settings", LanguageService.tr("screen.title.main"));
        // Arguments fill the placeholders in order: "1" and "3" give "Route 1 of 3".
        assertEquals("Route 1 of 3", LanguageService.tr("label.route_index", "1", "3"));
        editConfig(cfg -> cfg.language = "ru_ru");
        assertEquals("Настройки", LanguageService.tr("screen.title.main"));
        editConfig(cfg -> cfg.language = "en_us");

        // After start, the guides exist as files under runDir/lanrelor/docs, in both languages for
        // each bridge.
        Path docs = runDir.resolve("lanrelor").resolve("docs");
        for (String file : List.of("VERSION.txt", "telegram/README_TELEGRAM_EN_US.md", "telegram/README_TELEGRAM_RU_RU.md",
                "discord/README_DISCORD_EN_US.md", "discord/README_DISCORD_RU_RU.md")) {
            assertTrue(Files.isRegularFile(docs.resolve(file)), file);
        }
        // Guide lines come back as display text: the first line is the title, and list items start
        // with a bullet.
        List<String> guide = DocsService.readMarkdownGuideLines("discord", "ru_ru");
        assertEquals("Настройка Discord", guide.get(0));
        assertTrue(guide.contains("• Скопируйте токен бота и включите Message Content intent."), guide.toString());
        assertTrue(DocsService.loadDocsMeta("ru_ru").discordSteps.get(0).startsWith("1. Создайте бота"));
    }

    @Test
    void filesInTheLangFolderOverrideAndAddLanguagesButKeepPlaceholders() throws Exception {
        Path langDir = runDir.resolve("lanrelor").resolve("lang");
        String english = Files.readString(langDir.resolve("en_us.json"));
        Files.writeString(langDir.resolve("en_us.json"), english.replace("\"Chat logs\"", "\"My logs\""));
        // eo_eo defines only two keys, and its route label has one placeholder where English has
        // two.
        Files.writeString(langDir.resolve("eo_eo.json"),
            "{\"state.on\": \"JES\", \"label.route_index\": \"Itinero %s\"}");
        LanreLorConfig config = LanreLorConfigManager.get();
        // Re-reading the lang folder picks up both the edited English file and the new language.
        LanguageService.initialize(config);
        assertEquals("My logs", LanguageService.tr("button.open_logs_viewer"));
        assertTrue(LanguageService.getAvailableLanguages().containsAll(List.of("en_us", "eo_eo", "ru_ru")));

        LanguageService.setActiveLanguage("eo_eo");
        assertEquals("JES", LanguageService.tr("state.on"));
        // One placeholder where English has two: the English text is used instead.
        assertEquals("Route 2 of 5", LanguageService.tr("label.route_index", "2", "5"));
        // state.off is absent from eo_eo, so the English text is given.
        assertEquals("OFF", LanguageService.tr("state.off"));
    }
}
