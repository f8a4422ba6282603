/*
 * Binds a key (F6 by default) through KeyBindingHelper and, at the end of every client tick,
 * drains that key's queued presses to open LanreLorConfigScreen over the screen currently shown.
 * register must run before any press is seen, since it sets openConfigKeyBinding and then hooks
 * onClientTick; the registered flag makes later calls do nothing. openSettings does nothing while
 * the current screen is a class_408 or one of the listed com.lanrelor.config screens, so pressing
 * the key there does not stack a second config screen.
 */
package com.lanrelor.input;

import com.lanrelor.config.ChatLogsViewerScreen;
import com.lanrelor.config.LanreLorConfigScreen;
import com.lanrelor.config.DiscordDocsScreen;
import com.lanrelor.config.DiscordHowItWorksScreen;
import com.lanrelor.config.DiscordRoutesScreen;
import com.lanrelor.config.DiscordSettingsScreen;
import com.lanrelor.config.LanguageSelectScreen;
import com.lanrelor.config.TelegramDocsScreen;
import com.lanrelor.config.TelegramHowItWorksScreen;
import com.lanrelor.config.TelegramRoutesScreen;
import com.lanrelor.config.TelegramSettingsScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Registers one key binding and handles its presses on each client tick by opening
 * LanreLorConfigScreen.
 */
public final class LanreLorHotkeyHandler {
    private static final String KEY_ID = "key.lanrelor.open_config";
    private static final class_304.class_11900 KEY_CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("lanrelor", "lanrelor"));
    private static class_304 openConfigKeyBinding;
    /**
     * Set on the first register call, so a repeat call neither registers a duplicate binding nor
     * adds a second tick listener.
     */
    private static boolean registered;

    private LanreLorHotkeyHandler() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The returned binding is kept because onClientTick polls it every tick; it is built from
        // KEY_ID, F6 and KEY_CATEGORY.
        openConfigKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304(
                KEY_ID,
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_F6,
                KEY_CATEGORY
        ));
        // Hooked only after the binding is stored, so the listener never runs before
        // openConfigKeyBinding is set through this path.
        ClientTickEvents.END_CLIENT_TICK.register(LanreLorHotkeyHandler::onClientTick);
    }

    private static void onClientTick(class_310 client) {
        // With no client or no binding there is nothing to poll, so the tick is skipped.
        if (client == null || openConfigKeyBinding == null) {
            return;
        }
        // Loops until method_1436 returns false, so all presses queued since the last tick are
        // handled now. Once the first press opens a LanreLorConfigScreen, the rest hit the guard
        // in openSettings.
        while (openConfigKeyBinding.method_1436()) {
            openSettings(client);
        }
    }

    private static void openSettings(class_310 client) {
        class_437 current = client.field_1755;
        // Each listed type blocks the press, so the open screen stays as it is rather than being
        // replaced.
        if (current instanceof class_408
                || current instanceof LanreLorConfigScreen
                || current instanceof TelegramRoutesScreen
                || current instanceof TelegramSettingsScreen
                || current instanceof DiscordSettingsScreen
                || current instanceof DiscordRoutesScreen
                || current instanceof LanguageSelectScreen
                || current instanceof ChatLogsViewerScreen
                || current instanceof TelegramDocsScreen
                || current instanceof DiscordDocsScreen
                || current instanceof TelegramHowItWorksScreen
                || current instanceof DiscordHowItWorksScreen) {
            return;
        }
        // The screen that was showing, which may be null, goes to the constructor and the new
        // screen is set through method_1507.
        client.method_1507(new LanreLorConfigScreen(current));
    }
}
