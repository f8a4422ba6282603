// Stand-in for Minecraft's Style (class_2583): immutable colour and flags; null means "inherit".
package net.minecraft;

/**
 * Holds only a colour and five flags, without the click and hover events, insertion or font of
 * Minecraft's Style. It has no equals or hashCode, so styles with equal values differ by identity,
 * unlike Minecraft.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public class_5251 method_10973() {
        return color;
    }

    public boolean method_10984() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean method_10966() {
        return Boolean.TRUE.equals(italic);
    }

    public boolean method_10965() {
        return Boolean.TRUE.equals(underlined);
    }

    public boolean method_10986() {
        return Boolean.TRUE.equals(strikethrough);
    }

    public boolean method_10987() {
        return Boolean.TRUE.equals(obfuscated);
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10982(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10978(Boolean value) {
        return new class_2583(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_30938(Boolean value) {
        return new class_2583(color, bold, italic, value, strikethrough, obfuscated);
    }

    public class_2583 method_36140(Boolean value) {
        return new class_2583(color, bold, italic, underlined, value, obfuscated);
    }

    public class_2583 method_36141(Boolean value) {
        return new class_2583(color, bold, italic, underlined, strikethrough, value);
    }

    /** This style with every unset value taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        return new class_2583(
            color != null ? color : parent.color,
            bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined,
            strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated);
    }

    Boolean rawFlag(String name) {
        return switch (name) {
            case "bold" -> bold;
            case "italic" -> italic;
            case "underlined" -> underlined;
            case "strikethrough" -> strikethrough;
            default -> obfuscated;
        };
    }
}
