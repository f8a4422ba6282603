/*
 * Checks that a single legacy config/lanrelor.json is split, on first start, into main.json,
 * telegram.json and discord.json under config/lanrelor. The test writes the legacy file into the
 * temporary run folder, installs a client rooted there, launches, and reads each split file back
 * through read. It then saves an edited copy through the mod menu path and checks that the
 * migrated route is neither lost nor doubled.
 */
package com.lanrelor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import devhost.FabricLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMigrationTest {
    @TempDir
    Path runDir;

    /**
     * Parses one split file under runDir/config/lanrelor; if the file is absent, Files.readString
     * throws and the test fails.
     */
    private JsonObject read(String name) throws Exception {
        return JsonParser.parseString(Files.readString(runDir.resolve("config/lanrelor").resolve(name))).getAsJsonObject();
    }

    @Test
    void theLegacyConfigIsMigratedToSplitFilesOnFirstStart() throws Exception {
        Files.createDirectories(runDir.resolve("config"));
        Files.writeString(runDir.resolve("config/lanrelor.json"), "{\"language\": \"ru_ru\", \"moreSaveEnabled\": true,"
            + " \"telegramEnabled\": true, \"botToken\": \" 123:abc \", \"chatId\": \"-100\", \"includeSystemMessages\": false}");
        // The client rooted at runDir is installed before launching, so the launch runs against
        // the folder that holds the legacy file written above.
        class_310.setInstance(new class_310(runDir.toFile()));
        FabricLauncher.launchClient();

        JsonObject main = read("main.json");
        assertEquals("ru_ru", main.get("language").getAsString());
        // The one legacy moreSaveEnabled flag becomes both the server flag and the single-player
        // flag.
        assertTrue(main.get("logServerMoreSaveEnabled").getAsBoolean() && main.get("logSingleMoreSaveEnabled").getAsBoolean());
        assertFalse(main.has("chatId") || main.has("botToken") || main.has("telegramEnabled"));

        JsonObject telegram = read("telegram.json");
        assertTrue(telegram.get("enabled").getAsBoolean());
        // The legacy token " 123:abc " comes back trimmed.
        assertEquals("123:abc", telegram.get("botToken").getAsString());
        assertEquals(1, telegram.getAsJsonArray("routes").size());
        JsonObject route = telegram.getAsJsonArray("routes").get(0).getAsJsonObject();
        assertEquals("-100", route.get("chatId").getAsString());
        assertEquals("123:abc", route.get("botToken").getAsString());
        // The migrated route gets the match-all pattern "*" and keeps the legacy
        // includeSystemMessages value of false.
        assertEquals("*", route.get("serverPattern").getAsString());
        assertFalse(route.get("includeSystemMessages").getAsBoolean());
        assertTrue(read("discord.json").getAsJsonArray("routes").isEmpty());

        // Saving again keeps the one migrated route: the legacy values do not come back.
        LanreLorConfig copy = LanreLorConfigManager.get().deepCopy();
        copy.logServerMoreSaveEnabled = false;
        LanreLorModMenu.saveAndApply(copy);
        assertEquals(1, read("telegram.json").getAsJsonArray("routes").size());
        assertFalse(read("main.json").get("logServerMoreSaveEnabled").getAsBoolean());
    }
}
