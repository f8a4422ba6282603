/*
 * Fabric client entry point that prepares the LanreLor folders and docs under the run directory,
 * then loads the config. A missing, blank or "auto" language is replaced with a detected code and
 * saved before the language service starts. After that it initializes the language service, the
 * Telegram relay and the hotkeys.
 */
package com.lanrelor;

import com.lanrelor.config.LanreLorConfig;
import com.lanrelor.config.LanreLorConfigManager;
import com.lanrelor.docs.DocsService;
import com.lanrelor.input.LanreLorHotkeyHandler;
import com.lanrelor.lang.LanguageService;
import com.lanrelor.net.TelegramRelay;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanreLorClient implements ClientModInitializer {
    public static final String MOD_ID = "lanrelor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        Path runDir = resolveRunDir();
        ChatSessionLogger.ensureBaseFolders(runDir);
        DocsService.initialize(runDir);

        LanreLorConfig config = LanreLorConfigManager.load();
        // Resolving before LanguageService.initialize hands it a concrete code, and saving stores
        // that code so later starts skip detection.
        if (config.language == null || config.language.isBlank() || "auto".equalsIgnoreCase(config.language.trim())) {
            config.language = LanguageService.resolveAutoLanguageCode();
            LanreLorConfigManager.save();
        }
        LanguageService.initialize(config);
        TelegramRelay.init(config);
        LanreLorHotkeyHandler.register();

        LOGGER.info("LanreLor initialized");
    }

    private static Path resolveRunDir() {
        class_310 client = class_310.method_1551();
        // Falls back to the working directory when method_1551 returns no client.
        return client != null ? client.field_1697.toPath() : Path.of(".");
    }
}
