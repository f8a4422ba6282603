// Stand-in for Minecraft's MutableText (class_5250): content, style and appended children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_10852(class_2561 child) {
        siblings.add(child);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style == null ? class_2583.field_24360 : style;
        return this;
    }

    @Override
    public String method_10851() {
        return content;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    /**
     * Plain string here; Minecraft's toString instead shows content, siblings and style in a debug
     * form.
     */
    @Override
    public String toString() {
        return getString();
    }
}
