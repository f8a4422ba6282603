// Stand-in for Minecraft's OrderedText (class_5481): visits code points with their styles.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);

    /** The plain string of the visited code points (used by the stand-in draw context). */
    default String plainText() {
        StringBuilder out = new StringBuilder();
        accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
