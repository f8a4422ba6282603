// Stand-in for Minecraft's ButtonWidget (class_4185) and its builder: a press runs onPress.
package net.minecraft;

public class class_4185 extends class_339 {
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    private final class_4241 onPress;
    public final class_7919 tooltip;

    private class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7919 tooltip) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.tooltip = tooltip;
    }

    public static class_7845 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7845(message, onPress);
    }

    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public void onClick() {
        method_25306();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Records the label in brackets at the widget's corner, unlike Minecraft, which draws the
        // button sprite with the label centred in it.
        context.texts.add(new class_332.Drawn("[" + method_25369().getString() + "]" + (field_22763 ? "" : " (inactive)"), x, y, -1));
    }

    public static final class class_7845 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private class_7919 tooltip;

        private class_7845(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7845 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7845 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, tooltip);
        }
    }
}
