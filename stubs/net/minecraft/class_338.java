// Stand-in for Minecraft's ChatHud (class_338): keeps and prints each line it is given. The
// mixins that name method_44811 run at its HEAD and TAIL.
package net.minecraft;

import devhost.MixinWeaver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<class_2561> lines = new CopyOnWriteArrayList<>();

    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        MixinWeaver.inject(this, "method_44811", "HEAD", message, signature, indicator);
        lines.add(message);
        System.out.println("[chat] " + message.getString());
        MixinWeaver.inject(this, "method_44811", "TAIL", message, signature, indicator);
    }
}
