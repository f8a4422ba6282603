// Stand-in for Minecraft's Screen (class_437): holds its widgets, is initialised with the client
// and a GUI size, draws its visible widgets and presses the one under a click.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 title;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    private final List<class_339> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Called by class_310.method_1507 when the screen is opened. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        // Clears and rebuilds the widgets on every call, unlike Minecraft, which runs init only
        // once and later repositions the widgets.
        method_41843();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        widgets.clear();
        method_25426();
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<class_339> widgets() {
        return widgets;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22764) {
                widget.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22764 && widget.field_22763 && widget.isMouseOver(click.comp_4798(), click.comp_4799())) {
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Always false here; Minecraft passes the scroll to the child under the mouse.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25393() {
    }

    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }
}
