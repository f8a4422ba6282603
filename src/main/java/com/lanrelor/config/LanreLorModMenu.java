/*
 * Registers LanreLorConfigScreen as the config screen factory and provides saveAndApply, which the
 * settings screens call to push a working config into the manager.
 */
package com.lanrelor.config;

import com.lanrelor.ChatSessionLogger;
import com.lanrelor.lang.LanguageService;
import com.lanrelor.net.TelegramRelay;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.class_437;

public class LanreLorModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return parent -> new LanreLorConfigScreen(parent);
	}

	public static class_437 create(class_437 parent) {
		return new LanreLorConfigScreen(parent);
	}

	public static void saveAndApply(LanreLorConfig config) {
		// Reloads the manager, copies the given config onto its object, then normalizes and saves.
		// It then rebuilds language and Telegram state from the result, and ends the chat session
		// when the mod is disabled.
		LanreLorConfigManager.load();
		LanreLorConfig current = LanreLorConfigManager.get();
		current.copyFrom(config);
		current.normalize();
		LanreLorConfigManager.save();
		LanguageService.initialize(current);
		TelegramRelay.init(current);
		if (!current.isModEnabled()) {
			ChatSessionLogger.endSession();
		}
	}
}
