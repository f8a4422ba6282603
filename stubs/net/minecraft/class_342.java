// Stand-in for Minecraft's TextFieldWidget (class_342): text cut to a max length (default 32), a
// change listener, and typing only while editable.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> listener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
    }

    public void method_1852(String value) {
        String next = value == null ? "" : value;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        boolean changed = !next.equals(text);
        text = next;
        if (changed && listener != null) {
            listener.accept(next);
        }
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    /** A player typing: replaces the text, as set does, while the field is editable. */
    public boolean type(String value) {
        if (!editable) {
            return false;
        }
        method_1852(value);
        return true;
    }

    @Override
    public void onClick() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.texts.add(new class_332.Drawn("{" + text + "}" + (editable ? "" : " (locked)"), x, y, -1));
    }
}
