// Stand-in for Minecraft's DrawContext (class_332): records the texts and tooltips it is asked to
// draw, with position and colour, so they can be printed; fills, gradients and scissors draw nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record Drawn(String text, int x, int y, int color) {
    }

    public final List<Drawn> texts = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        texts.add(new Drawn(text.getString(), centerX - renderer.method_1727(text.getString()) / 2, y, color));
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        texts.add(new Drawn(text.getString(), x, y, color));
    }

    public void method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        texts.add(new Drawn(text.plainText(), x, y, color));
    }

    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        lines.forEach(line -> tooltips.add(line.getString()));
    }
}
