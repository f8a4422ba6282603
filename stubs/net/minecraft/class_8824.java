// Stand-in for Minecraft's TextCodecs (class_8824): field_46597 converts texts to and from JSON
// {"text", "color": "#RRGGBB", "bold", "italic", "underlined", "strikethrough", "obfuscated", "extra": [...]}.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class class_8824 {
    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
            // Only JsonOps is supported, unlike Minecraft's codec, which encodes and decodes with
            // any DynamicOps, NBT included.
            if (ops != JsonOps.INSTANCE || input == null) {
                return DataResult.error("Unsupported input");
            }
            return DataResult.success((T) encode(input));
        }

        @Override
        public <T> DataResult<class_2561> parse(DynamicOps<T> ops, T input) {
            if (ops != JsonOps.INSTANCE || !(input instanceof JsonElement json)) {
                return DataResult.error("Unsupported input");
            }
            try {
                return DataResult.success(decode(json));
            } catch (RuntimeException e) {
                return DataResult.error("Not a text component: " + e.getMessage());
            }
        }
    };

    private class_8824() {
    }

    private static JsonObject encode(class_2561 text) {
        JsonObject json = new JsonObject();
        // Always writes the object form, unlike Minecraft's codec, which writes a bare string for
        // plain text with an empty style and no children.
        json.addProperty("text", text.method_10851());
        class_2583 style = text.method_10866();
        if (style.method_10973() != null) {
            json.addProperty("color", String.format("#%06X", style.method_10973().method_27716()));
        }
        for (String flag : FLAGS) {
            Boolean value = style.rawFlag(flag);
            if (value != null) {
                json.addProperty(flag, value);
            }
        }
        if (!text.method_10855().isEmpty()) {
            JsonArray extra = new JsonArray();
            text.method_10855().forEach(child -> extra.add(encode(child)));
            json.add("extra", extra);
        }
        return json;
    }

    private static class_2561 decode(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return class_2561.method_43470(json.getAsString());
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) {
                throw new IllegalArgumentException("empty array");
            }
            class_5250 root = class_2561.method_43473();
            array.forEach(element -> root.method_10852(decode(element)));
            return root;
        }
        // Requires a text key, unlike Minecraft's codec, which also decodes other contents, such
        // as translate keys.
        if (!json.isJsonObject() || !json.getAsJsonObject().has("text")) {
            throw new IllegalArgumentException("no text");
        }
        JsonObject object = json.getAsJsonObject();
        class_5250 text = class_2561.method_43470(object.get("text").getAsString());
        class_2583 style = class_2583.field_24360;
        if (object.has("color")) {
            String color = object.get("color").getAsString();
            // Only #RRGGBB is accepted, unlike Minecraft's codec, which also reads colour names
            // such as red.
            if (!color.matches("#[0-9a-fA-F]{6}")) {
                throw new IllegalArgumentException("bad color " + color);
            }
            style = style.method_27703(class_5251.method_27717(Integer.parseInt(color.substring(1), 16)));
        }
        for (String flag : FLAGS) {
            if (object.has(flag)) {
                boolean value = object.get(flag).getAsBoolean();
                style = switch (flag) {
                    case "bold" -> style.method_10982(value);
                    case "italic" -> style.method_10978(value);
                    case "underlined" -> style.method_30938(value);
                    case "strikethrough" -> style.method_36140(value);
                    default -> style.method_36141(value);
                };
            }
        }
        text.method_10862(style);
        if (object.has("extra")) {
            object.getAsJsonArray("extra").forEach(element -> text.method_10852(decode(element)));
        }
        return text;
    }
}
