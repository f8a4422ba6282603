package com.lanrelor.config;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.GameTestSupport;

import devhost.DevHost;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

class ScreenNavigationTest extends GameTestSupport {
    private static class_437 click(String label) {
        assertTrue(DevHost.click(client.field_1755, label), label);
        return client.field_1755;
    }

    private static String drawn(class_437 screen) {
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0f);
        return context.texts.toString();
    }

    @Test
    void helpAndDocsScreensOpenFromTheirButtons() {
        KeyBindingHelper.REGISTERED.get(0).press();
        tick();
        class_437 main = assertInstanceOf(LanreLorConfigScreen.class, client.field_1755);

        assertInstanceOf(LanreLorHelpScreen.class, click("Help"));
        assertTrue(drawn(client.field_1755).contains("LanreLor writes every chat line"));
        assertSame(main, click("Back"));

        class_437 telegram = assertInstanceOf(TelegramSettingsScreen.class, click("Telegram"));
        assertInstanceOf(TelegramDocsScreen.class, click("Telegram setup"));
        assertTrue(drawn(client.field_1755).contains("1. Make a bot with @BotFather"));
        assertSame(telegram, click("Back"));
        assertSame(main, click("Back"));

        assertInstanceOf(DiscordSettingsScreen.class, click("Discord"));
        assertInstanceOf(DiscordDocsScreen.class, click("Discord setup"));
    }
}
