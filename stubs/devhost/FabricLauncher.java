// Stand-in for Fabric Loader's start of a client mod: reads fabric.mod.json from the classpath and
// calls its `client` entrypoints' onInitializeClient(), keeping its `modmenu` entrypoints.
package devhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

/**
 * Reads only the first fabric.mod.json on the classpath and only its `client` and `modmenu`
 * entrypoints, unlike Fabric Loader, which also runs `main` entrypoints of every mod; each value
 * must be a class with a no-argument constructor, and no `Class::member` form is accepted.
 */
public final class FabricLauncher {
    private FabricLauncher() {
    }

    /** Calls every `client` entrypoint and returns the `modmenu` ones. */
    public static List<ModMenuApi> launchClient() {
        JsonObject entrypoints = readModJson().getAsJsonObject("entrypoints");
        for (ClientModInitializer initializer : create(entrypoints, "client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }
        return create(entrypoints, "modmenu", ModMenuApi.class);
    }

    private static <T> List<T> create(JsonObject entrypoints, String kind, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (entrypoints == null || !entrypoints.has(kind)) {
            return out;
        }
        for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
            String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
            try {
                out.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + className, e);
            }
        }
        return out;
    }

    private static JsonObject readModJson() {
        try (InputStreamReader reader = new InputStreamReader(
                FabricLauncher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
    }
}
