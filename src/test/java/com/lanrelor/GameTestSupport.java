package com.lanrelor;

import com.lanrelor.config.LanreLorConfig;
import com.lanrelor.config.LanreLorConfigManager;
import com.lanrelor.config.LanreLorModMenu;
import com.terraformersmc.modmenu.api.ModMenuApi;

import devhost.DevHost;
import devhost.FabricLauncher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7591;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod as Fabric does, from fabric.mod.json, on a stand-in client whose run directory
 * is a temp folder. The mod keeps its state in statics, so each test class runs in its own JVM
 * (see the Surefire setup) and starts the game once.
 */
public abstract class GameTestSupport {
    @TempDir
    protected static Path runDir;
    protected static class_310 client;
    protected static List<ModMenuApi> modMenu;

    @BeforeAll
    static void startGame() {
        client = new class_310(runDir.toFile());
        class_310.setInstance(client);
        modMenu = FabricLauncher.launchClient();
    }

    protected static void tick() {
        client.tick();
    }

    /** Edits a copy of the config and saves it the way the settings screens do. */
    protected static void editConfig(Consumer<LanreLorConfig> edit) {
        LanreLorConfig copy = LanreLorConfigManager.get().deepCopy();
        edit.accept(copy);
        LanreLorModMenu.saveAndApply(copy);
    }

    /** A chat line reaching the chat HUD, as the game adds it. */
    protected static void chat(class_2561 text, class_7591 indicator) {
        client.chatHud.method_44811(text, null, indicator);
    }

    protected static void chat(String text) {
        chat(class_2561.method_43470(text), null);
    }

    /** Ticks the client until the condition holds, for at most ten seconds. */
    protected static boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < end) {
            client.tick();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts the open screen draws, in order: its widgets' labels, then its own texts. */
    protected static List<String> drawn() {
        class_332 context = new class_332();
        client.field_1755.method_25394(context, -1, -1, 0f);
        return context.texts.stream().map(class_332.Drawn::text).toList();
    }

    /** Presses the open screen's button whose label holds the text; returns the screen open then. */
    protected static class_437 click(String label) {
        assertTrue(DevHost.click(client.field_1755, label), label);
        return client.field_1755;
    }

    protected static List<Path> files(String folder) throws IOException {
        try (Stream<Path> stream = Files.list(runDir.resolve("lanrelor").resolve(folder))) {
            return stream.sorted().toList();
        }
    }
}
