package com.lanrelor.net;

import com.lanrelor.LanreLorClient;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RelayRouteMatcher {
    private static final Map<String, Pattern> REGEX_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> INVALID_REGEX_LOGGED = ConcurrentHashMap.newKeySet();

    private RelayRouteMatcher() {
    }

    public static boolean serverMatches(String patternRaw, String serverKey) {
        String pattern = normalize(patternRaw);
        if (pattern.isBlank() || "*".equals(pattern)) {
            return true;
        }

        String normalizedServer = normalize(serverKey);
        if (wildcardMatch(pattern, normalizedServer)) {
            return true;
        }

        if (!pattern.contains(":")) {
            return wildcardMatch(pattern, extractHost(normalizedServer));
        }
        return false;
    }

    public static boolean allowsMessageType(boolean includePlayerMessages, boolean includeSystemMessages, boolean systemMessage) {
        if (systemMessage) {
            return includeSystemMessages;
        }
        return includePlayerMessages;
    }

    public static boolean passesRegexFilters(String includeRegex, String excludeRegex, String text, String routeDebug) {
        if (text == null) {
            return false;
        }

        String include = trim(includeRegex);
        if (!include.isBlank()) {
            Pattern includePattern = compileRegex(include, "include", routeDebug);
            if (includePattern == null || !includePattern.matcher(text).find()) {
                return false;
            }
        }

        String exclude = trim(excludeRegex);
        if (!exclude.isBlank()) {
            Pattern excludePattern = compileRegex(exclude, "exclude", routeDebug);
            if (excludePattern == null) {
                return false;
            }
            if (excludePattern.matcher(text).find()) {
                return false;
            }
        }

        return true;
    }

    private static Pattern compileRegex(String rawRegex, String type, String routeDebug) {
        String key = type + "\u0000" + rawRegex;
        Pattern cached = REGEX_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        try {
            Pattern compiled = Pattern.compile(rawRegex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            REGEX_CACHE.put(key, compiled);
            return compiled;
        } catch (PatternSyntaxException e) {
            String once = key + "\u0000" + routeDebug;
            if (INVALID_REGEX_LOGGED.add(once)) {
                LanreLorClient.LOGGER.warn("Invalid {} regex '{}' for route [{}]. Route skipped.",
                        type, rawRegex, routeDebug);
            }
            return null;
        }
    }

    private static boolean wildcardMatch(String pattern, String value) {
        if (value == null) {
            return false;
        }
        return value.matches(wildcardToRegex(pattern));
    }

    private static String wildcardToRegex(String pattern) {
        StringBuilder regex = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*' -> regex.append(".*");
                case '?' -> regex.append('.');
                case '.', '(', ')', '[', ']', '{', '}', '^', '$', '|', '+', '\\', '-' ->
                        regex.append('\\').append(c);
                default -> regex.append(c);
            }
        }
        regex.append('$');
        return regex.toString();
    }

    private static String extractHost(String serverKey) {
        if (serverKey == null || serverKey.isBlank()) {
            return "";
        }
        int idx = serverKey.lastIndexOf(':');
        if (idx <= 0) {
            return serverKey;
        }
        return serverKey.substring(0, idx);
    }

    private static String normalize(String value) {
        return trim(value).toLowerCase(Locale.ROOT);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
