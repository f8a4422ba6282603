/*
 * Unit checks of route matching and relay text shaping, with no game running. They cover server
 * patterns, include and exclude regexes, and how transformForRelay filters, prefixes and cuts a
 * record.
 */
package com.lanrelor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelor.chat.ChatMessageRecord;

import org.junit.jupiter.api.Test;

class RelayRulesTest {
    @Test
    void serverPatternsMatchHostsWithOrWithoutPorts() {
        // A "*." pattern matches a subdomain and ignores the port, and case and surrounding spaces
        // are ignored. A different port fails, as does a host that holds the suffix only in its
        // middle. "." is literal, and an empty pattern matches anything.
        assertTrue(RelayRouteMatcher.serverMatches("*.example.org", "play.example.org:25565"));
        assertTrue(RelayRouteMatcher.serverMatches(" PLAY.example.org:25565 ", "play.example.org:25565"));
        assertFalse(RelayRouteMatcher.serverMatches("play.example.org:25566", "play.example.org:25565"));
        assertFalse(RelayRouteMatcher.serverMatches("*.example.org", "example.org.evil.net:25565"));
        assertFalse(RelayRouteMatcher.serverMatches("play-example.org", "playxexample.org"));
        assertTrue(RelayRouteMatcher.serverMatches("", "anything"));
    }

    @Test
    void regexFiltersIncludeExcludeAndSkipARouteWithABrokenRegex() {
        assertTrue(RelayRouteMatcher.passesRegexFilters("^<\\w+>", "", "<Steve> hi", "r"));
        assertFalse(RelayRouteMatcher.passesRegexFilters("^<\\w+>", "", "[Server] hi", "r"));
        // The exclude regex matches "secret" despite the difference in case.
        assertFalse(RelayRouteMatcher.passesRegexFilters("", "SECRET", "my secret", "r"));
        // A pattern that does not compile, in either slot, makes the route refuse the line.
        assertFalse(RelayRouteMatcher.passesRegexFilters("(", "", "anything", "r"));
        assertFalse(RelayRouteMatcher.passesRegexFilters("", "[", "anything", "r"));
        assertTrue(RelayRouteMatcher.allowsMessageType(false, true, true));
        assertFalse(RelayRouteMatcher.allowsMessageType(true, false, true));
    }

    @Test
    void relayTextIsFilteredBeforeThePrefixAndCutToTheLimit() {
        ChatMessageRecord record = new ChatMessageRecord("héllo ☺ world", "{bold}héllo{reset}", false, "Play.Example.org", "", false);
        // As these cases show, with character filtering on, é and ☺ are dropped before the
        // lower-cased server prefix is added. An empty allowed set leaves nothing, and then no
        // bare prefix either.
        assertEquals("[play.example.org] hllo  world",
            MessageTransformService.transformForRelay(record, false, true, true, "abcdefghijklmnopqrstuvwxyz ", 100));
        assertEquals("{bold}héllo{reset}", MessageTransformService.transformForRelay(record, true, false, false, "", 100));
        assertEquals("", MessageTransformService.transformForRelay(record, false, false, true, "", 100));
        assertEquals("", MessageTransformService.transformForRelay(record, false, true, true, "", 100), "no bare server prefix");
        // With limit 6, three characters of text plus "..." make six.
        assertEquals("hél...", MessageTransformService.transformForRelay(record, false, false, false, "", 6));
    }
}
