// Stand-in for Minecraft's LanguageManager (class_1076).
package net.minecraft;

public class class_1076 {
    private final class_315 options;

    public class_1076(class_315 options) {
        this.options = options;
    }

    /**
     * Reads the options' language on each call; Minecraft's manager keeps its own code, which
     * changes only on a resource reload.
     */
    public String method_4669() {
        return options.field_1883;
    }
}
