// Stand-in for Minecraft's Util (class_156): a millisecond clock, and the OS, which has no desktop
// here: opening a path logs it.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {
    }

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static class_158 method_668() {
        return OS;
    }

    public static final class class_158 {
        /** Every path that the OS was asked to open, in order. */
        public final List<Path> opened = new CopyOnWriteArrayList<>();

        public void method_60932(Path path) {
            opened.add(path);
            System.out.println("[open] " + path.toAbsolutePath());
        }

        public void method_672(File file) {
            method_60932(file.toPath());
        }
    }
}
