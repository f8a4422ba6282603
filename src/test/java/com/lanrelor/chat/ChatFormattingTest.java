/*
 * Unit checks, with no game started, of how chat components become text and how system lines are
 * told apart. toLegacyText tags each run with its effective style, and FormattedTagParser reads
 * that form back to the same string. isSystem judges by the indicator alone.
 */
package com.lanrelor.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5251;
import net.minecraft.class_7591;

import org.junit.jupiter.api.Test;

class ChatFormattingTest {
    @Test
    void tagsFollowTheEffectiveStyleAndParseBackToTheSameText() {
        class_2561 text = class_2561.method_43470("Red ")
            .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(0xFF5555)))
            .method_10852(class_2561.method_43470("bold").method_10862(class_2583.field_24360.method_10982(true)))
            .method_10852(class_2561.method_43470(" red"));
        String tagged = ChatTextFormatter.toLegacyText(text);
        // Each run closes with {reset} and reopens with the inherited colour, so " red" gets
        // {#FF5555} again although it sets no style itself.
        assertEquals("{#FF5555}Red {reset}{#FF5555}{bold}bold{reset}{#FF5555} red{reset}", tagged);
        assertEquals("Red bold red", ChatTextFormatter.toPlainText(text));

        class_2561 parsed = FormattedTagParser.parse(tagged);
        assertEquals(tagged, ChatTextFormatter.toLegacyText(parsed));
        // Unknown tags and a malformed colour such as {#12} survive a parse and re-format as
        // literal text.
        assertEquals("{unknown}text {#12}", ChatTextFormatter.toLegacyText(FormattedTagParser.parse("{unknown}text {#12}")));
    }

    @Test
    void systemMessagesAreToldByTheirIndicatorOnly() {
        assertTrue(ChatMessageClassifier.isSystem(class_7591.method_44751()));
        assertTrue(ChatMessageClassifier.isSystem(class_7591.method_53461()));
        assertTrue(ChatMessageClassifier.isSystem(new class_7591("Modified-System")));
        assertFalse(ChatMessageClassifier.isSystem(new class_7591("Chat")));
        // A null indicator, which the plain chat helper in GameTestSupport passes, counts as not
        // system.
        assertFalse(ChatMessageClassifier.isSystem(null));
    }
}
