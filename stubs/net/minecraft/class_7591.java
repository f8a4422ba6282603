// Stand-in for Minecraft's MessageIndicator (class_7591): a logged name, and the two fixed
// instances for system and single-player messages.
package net.minecraft;

public final class class_7591 {
    private static final class_7591 SYSTEM = new class_7591("System");
    private static final class_7591 SINGLE_PLAYER = new class_7591("Single-Player");

    private final String loggedName;

    public class_7591(String loggedName) {
        this.loggedName = loggedName;
    }

    public static class_7591 method_44751() {
        return SYSTEM;
    }

    public static class_7591 method_53461() {
        return SINGLE_PLAYER;
    }

    public String comp_902() {
        return loggedName;
    }
}
