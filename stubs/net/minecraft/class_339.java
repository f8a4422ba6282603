// Stand-in for Minecraft's ClickableWidget (class_339): a box with a label, active and visible flags.
package net.minecraft;

public abstract class class_339 {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_55442() {
        return x + width;
    }

    public int method_55443() {
        return y + height;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    /**
     * Checks only the bounds here, unlike Minecraft's widget, which also requires it to be active
     * and visible.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** A left click on this widget. */
    public abstract void onClick();

    public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
