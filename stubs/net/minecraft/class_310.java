// Stand-in for Minecraft's MinecraftClient (class_310): the run directory, world, player, screen,
// options, keyboard and chat HUD, a task queue run on the client thread each tick, and the world
// switch (method_1481), around which the mixins that name it run.
package net.minecraft;

import devhost.MixinWeaver;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static volatile class_310 instance;

    public final File field_1697;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public final class_338 chatHud = new class_338();
    private final class_1076 languageManager = new class_1076(field_1690);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** The server entry being played on, and whether the world is the integrated (local) server. */
    public class_642 serverEntry;
    public boolean integratedServer;

    public class_310(File runDirectory) {
        this.field_1697 = runDirectory;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public static void setInstance(class_310 client) {
        instance = client;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : field_1724.field_3944;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public boolean method_1542() {
        return integratedServer;
    }

    public boolean method_1496() {
        return integratedServer;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen != null) {
            screen.method_25423(this, 854, 480);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void method_1481(class_638 world) {
        MixinWeaver.inject(this, "method_1481", "HEAD", world);
        field_1687 = world;
        MixinWeaver.inject(this, "method_1481", "TAIL", world);
    }

    /** One client tick: queued tasks, the open screen's tick, then END_CLIENT_TICK. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
