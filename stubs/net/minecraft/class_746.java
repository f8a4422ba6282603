// Stand-in for Minecraft's ClientPlayerEntity (class_746): the player and its network handler.
package net.minecraft;

public class class_746 {
    public class_634 field_3944;

    public class_746(class_634 handler) {
        this.field_3944 = handler;
    }
}
