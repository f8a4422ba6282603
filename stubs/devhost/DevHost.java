// The dev host: does what Minecraft and Fabric do for the mod, and no more. It makes the stand-in
// client for a run directory, starts the mod from fabric.mod.json, runs the client thread at 20
// ticks a second and takes the player's actions as console lines (see README.md).
package devhost;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11909;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7591;
import net.minecraft.class_8824;

public final class DevHost {
    private final class_310 client;
    private final List<ModMenuApi> modMenu;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();

    private DevHost(class_310 client, List<ModMenuApi> modMenu) {
        this.client = client;
        this.modMenu = modMenu;
    }

    public static void main(String[] args) throws Exception {
        File runDir = new File(args.length > 0 ? args[0] : "run");
        runDir.mkdirs();
        class_310 client = new class_310(runDir);
        class_310.setInstance(client);
        DevHost host = new DevHost(client, FabricLauncher.launchClient());
        System.out.println("[host] ready, run directory " + runDir.getAbsolutePath());

        Thread clientThread = new Thread(host::runClient, "Render thread");
        clientThread.start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (host.running.get() && (line = in.readLine()) != null) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    host.lines.add(command);
                }
            }
        }
        host.lines.add("quit");
        clientThread.join();
        System.exit(0);
    }

    private void runClient() {
        while (running.get()) {
            long start = System.nanoTime();
            // One console line a tick, on the client thread, so each sees the last one's effects.
            String line = lines.poll();
            if (line != null) {
                handle(line);
            }
            client.tick();
            // A tick that runs late only skips the sleep, so missed ticks are never made up,
            // whereas Minecraft's tick counter runs several ticks in one frame to catch up.
            long sleepMs = 50 - (System.nanoTime() - start) / 1_000_000L;
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void handle(String line) {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        try {
            switch (parts[0]) {
                case "join" -> {
                    if (rest.startsWith("server ")) {
                        joinServer(client, rest.substring(7).trim());
                    } else {
                        joinSingle(client);
                    }
                }
                case "leave" -> client.method_1481(null);
                case "chat" -> client.chatHud.method_44811(class_2561.method_43470(rest), null, null);
                case "system" -> client.chatHud.method_44811(class_2561.method_43470(rest), null, class_7591.method_44751());
                case "json" -> client.chatHud.method_44811(class_8824.field_46597.parse(JsonOps.INSTANCE, JsonParser.parseString(rest))
                    .result().orElseThrow(() -> new IllegalArgumentException("not a text component")), null, null);
                // Every registered binding is pressed at once, not just the one bound to a key as
                // a real key press would do.
                case "key" -> KeyBindingHelper.REGISTERED.forEach(class_304::press);
                case "modmenu" -> modMenu.forEach(api -> client.method_1507(api.getModConfigScreenFactory().create(client.field_1755)));
                case "screen" -> printScreen(client.field_1755);
                case "click" -> click(client.field_1755, rest);
                case "type" -> {
                    String[] typed = rest.split(" ", 2);
                    class_342 field = textFields(client.field_1755).get(Integer.parseInt(typed[0]));
                    if (!field.type(typed.length > 1 ? typed[1] : "")) {
                        System.out.println("[host] that field is not editable");
                    }
                }
                case "mouse" -> {
                    String[] xy = rest.split(" ");
                    client.field_1755.method_25402(new class_11909(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])), false);
                }
                case "scroll" -> {
                    String[] xya = rest.split(" ");
                    client.field_1755.method_25401(Double.parseDouble(xya[0]), Double.parseDouble(xya[1]), 0, Double.parseDouble(xya[2]));
                }
                case "esc" -> client.field_1755.method_25419();
                case "clipboard" -> client.field_1774.method_1455(rest);
                case "lang" -> client.field_1690.field_1883 = rest.trim();
                case "quit" -> {
                    if (client.field_1687 != null) {
                        client.method_1481(null);
                    }
                    running.set(false);
                }
                default -> System.out.println("[host] unknown command: " + line);
            }
        } catch (RuntimeException e) {
            System.out.println("[host] " + line + " failed: " + e);
        }
    }

    /** Enters a server world as the game does: player and handler, server entry, remote connection. */
    public static void joinServer(class_310 client, String address) {
        client.integratedServer = false;
        client.serverEntry = new class_642("Server", address);
        client.field_1724 = new class_746(new class_634(client, new class_2535(false, "/" + address), client.serverEntry, "Player"));
        client.method_1481(new class_638());
    }

    /** Enters a single-player world: player and handler on a local connection, local flags set. */
    public static void joinSingle(class_310 client) {
        client.integratedServer = true;
        client.serverEntry = null;
        client.field_1724 = new class_746(new class_634(client, new class_2535(true, "local"), null, "Player"));
        client.method_1481(new class_638());
    }

    private static void printScreen(class_437 screen) {
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0f);
        System.out.println("[screen] " + screen.getClass().getSimpleName());
        context.texts.forEach(text -> System.out.println("  " + text.text()));
        List<class_342> fields = textFields(screen);
        for (int i = 0; i < fields.size(); i++) {
            System.out.println("  field " + i + ": " + fields.get(i).method_1882());
        }
    }

    private static List<class_342> textFields(class_437 screen) {
        return screen.widgets().stream().filter(w -> w.field_22764 && w instanceof class_342).map(w -> (class_342) w).toList();
    }

    /** Presses the visible, active button whose label holds the text, by a click at its centre. */
    public static boolean click(class_437 screen, String labelPart) {
        for (class_339 widget : screen.widgets()) {
            if (widget instanceof class_4185 button && button.field_22764 && button.field_22763
                    && button.method_25369().getString().contains(labelPart)) {
                // Only the press is sent; Minecraft's mouse handler also sends a release when the
                // button goes up.
                return screen.method_25402(new class_11909(button.x + button.width / 2.0, button.y + button.height / 2.0), false);
            }
        }
        System.out.println("[host] no active button holds: " + labelPart);
        return false;
    }
}
