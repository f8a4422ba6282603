// Stand-in for Minecraft's GameOptions (class_315): the game's language option.
package net.minecraft;

public class class_315 {
    public String field_1883 = "en_us";
}
