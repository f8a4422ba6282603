// Stand-in for Minecraft's KeyBinding (class_304): method_1436 is true once per queued press.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {
    private final String id;
    private final int code;
    private final class_11900 category;
    private final AtomicInteger pendingPresses = new AtomicInteger();

    public class_304(String id, class_3675.class_307 type, int code, class_11900 category) {
        this.id = id;
        this.code = code;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    /** Queues one press of the key. */
    public void press() {
        pendingPresses.incrementAndGet();
    }

    public boolean method_1436() {
        return pendingPresses.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
