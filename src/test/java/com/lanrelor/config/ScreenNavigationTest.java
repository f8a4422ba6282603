/*
 * Walks the config screens by their buttons. The first registered key binding, pressed and then
 * ticked, opens the main screen; each Help, Telegram, Discord and setup button opens its own
 * screen; and Back returns to the parent.
 */
package com.lanrelor.config;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class ScreenNavigationTest extends GameTestSupport {
    @Test
    void helpAndDocsScreensOpenFromTheirButtons() {
        KeyBindingHelper.REGISTERED.get(0).press();
        tick();
        class_437 main = assertInstanceOf(LanreLorConfigScreen.class, client.field_1755);

        assertInstanceOf(LanreLorHelpScreen.class, click("Help"));
        assertTrue(drawn().toString().contains("LanreLor writes every chat line"));
        // assertSame checks that Back restores the very parent object, not a rebuilt screen of the
        // same type.
        assertSame(main, click("Back"));

        class_437 telegram = assertInstanceOf(TelegramSettingsScreen.class, click("Telegram"));
        assertInstanceOf(TelegramDocsScreen.class, click("Telegram setup"));
        assertTrue(drawn().toString().contains("1. Make a bot with @BotFather"));
        assertSame(telegram, click("Back"));
        assertSame(main, click("Back"));

        assertInstanceOf(DiscordSettingsScreen.class, click("Discord"));
        assertInstanceOf(DiscordDocsScreen.class, click("Discord setup"));
    }
}
