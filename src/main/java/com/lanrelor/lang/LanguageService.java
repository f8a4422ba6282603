/*
 * Builds per-language string tables from bundled JSON under assets/lanrelor/lang/ and from
 * editable JSON files in a lanrelor/lang folder, then serves translated text that has passed a
 * placeholder check. initialize runs the steps in order: read the bundled catalogs once, write
 * each bundled language that has no disk file, merge every language over English with disk values
 * on top into TRANSLATIONS, then pick the active language from the config, where "auto" follows
 * the game language. tr tries the active language, then English, then returns the key itself. All
 * public methods are synchronized because they share the static maps and activeLanguage.
 */
package com.lanrelor.lang;

import com.lanrelor.LanreLorClient;
import com.lanrelor.config.LanreLorConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class LanguageService {
    /**
     * Pretty printing applies to the language files written to disk, so they stay readable and
     * editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LANG_MAP_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();
    /**
     * Captures the optional positional index and the conversion letter of each format specifier:
     * "%1$s" gives 1 and 's', "%d" gives no index and 'd'.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%(?:(\\d{1,9})\\$)?([a-zA-Z])");
    private static final String ASSET_LANG_PREFIX = "assets/lanrelor/lang/";
    private static final List<String> KNOWN_BUILTIN_LANGS = List.of("en_us", "ru_ru", "de_de", "fr_fr", "es_es", "pt_br");

    /**
     * Bundled catalogs by language code, filled once by loadBuiltinCatalog and never cleared
     * afterwards.
     */
    private static final Map<String, Map<String, String>> BUILTIN = new HashMap<>();

    /**
     * Merged tables that tr reads, rebuilt from scratch each time loadLanguageFiles runs.
     */
    private static final Map<String, Map<String, String>> TRANSLATIONS = new HashMap<>();
    /**
     * Stays "en_us" until initialize or setActiveLanguage picks another code.
     */
    private static String activeLanguage = "en_us";

    private LanguageService() {
    }

    public static synchronized void initialize(LanreLorConfig config) {
        // Bundled catalogs must exist before ensureExternalLanguageFiles copies them to disk and
        // before loadLanguageFiles merges them, so this order is required.
        loadBuiltinCatalog();
        ensureExternalLanguageFiles();
        loadLanguageFiles();
        // A null config is treated as "auto", which follows the game language.
        String requested = config != null ? config.language : "auto";
        setActiveLanguage(requested);
    }

    public static synchronized void setActiveLanguage(String code) {
        String normalized = resolveLanguageCode(code);
        // A code with no table, such as "xx_yy" with neither a bundled nor a disk file, falls back
        // to English.
        if (!TRANSLATIONS.containsKey(normalized)) {
            normalized = "en_us";
        }
        activeLanguage = normalized;
    }

    public static synchronized String getActiveLanguage() {
        return activeLanguage;
    }

    public static synchronized String resolveAutoLanguageCode() {
        // Rereads the disk files, so edits made since initialize are picked up before the game
        // language is checked.
        loadBuiltinCatalog();
        loadLanguageFiles();
        String game = detectGameLanguage();
        return TRANSLATIONS.containsKey(game) ? game : "en_us";
    }

    public static synchronized List<String> getAvailableLanguages() {
        List<String> result = new ArrayList<>(TRANSLATIONS.keySet());
        result.sort(Comparator.naturalOrder());
        return result;
    }

    public static synchronized String tr(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }

        String active = lookup(activeLanguage, key);
        // The active value is used only if it is non-blank and its placeholders match English; for
        // example, English "%s joined" against a translation "%d joined" is rejected and the
        // English text is returned.
        if (!isBlankValue(active) && isPlaceholderCompatible(key, active, activeLanguage)) {
            return decodeEscapes(active);
        }
        String fallback = lookup("en_us", key);
        if (!isBlankValue(fallback)) {
            return decodeEscapes(fallback);
        }

        // Returning the key leaves missing entries visible instead of showing empty text.
        return key;
    }

    public static synchronized String tr(String key, Object... args) {
        String raw = tr(key);
        try {
            // If formatting throws, for example "%d" given a String, the unformatted text is
            // returned and the exception is dropped.
            return String.format(raw, args);
        } catch (Exception ignored) {
            return raw;
        }
    }

    public static synchronized List<class_2561> tooltip(String key) {
        String raw = tr(key);
        // Splits on real newline characters, which decodeEscapes produced from "\n" sequences; the
        // -1 limit keeps trailing empty lines, so "a\n" gives "a" and "".
        String[] lines = raw.split("\\n", -1);
        List<class_2561> result = new ArrayList<>(lines.length);
        for (String line : lines) {
            result.add(class_2561.method_43470(line));
        }
        return result;
    }

    private static void loadBuiltinCatalog() {
        // Only the first call reads resources; afterwards BUILTIN is never empty, because en_us is
        // added even when its file is missing.
        if (!BUILTIN.isEmpty()) {
            return;
        }
        for (String lang : KNOWN_BUILTIN_LANGS) {
            Map<String, String> map = readBundledLangFile(lang);
            // Missing or empty bundled files are not registered, so that language gets no bundled
            // entry.
            if (!map.isEmpty()) {
                BUILTIN.put(lang, map);
            }
        }
        // Makes sure an English base always exists, even if empty, for the merging and fallback
        // code.
        if (!BUILTIN.containsKey("en_us")) {
            LanreLorClient.LOGGER.error("Missing bundled language file for en_us at {}en_us.json", ASSET_LANG_PREFIX);
            BUILTIN.put("en_us", new TreeMap<>());
        }
    }

    private static Map<String, String> readBundledLangFile(String code) {
        String resourcePath = ASSET_LANG_PREFIX + code + ".json";
        try (InputStream input = LanguageService.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (input == null) {
                return new TreeMap<>();
            }
            String raw = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> parsed = GSON.fromJson(raw, LANG_MAP_TYPE);
            // Gson gives null for empty input, and that is treated as an empty catalog.
            if (parsed == null) {
                return new TreeMap<>();
            }
            // Removes blank keys and stores null values as "", so later blank checks skip them.
            return sanitizeMap(parsed);
        } catch (Exception e) {
            LanreLorClient.LOGGER.error("Failed to load bundled language file {}", resourcePath, e);
            return new TreeMap<>();
        }
    }

    private static void loadLanguageFiles() {
        // Cleared first so a disk-only language whose file has been removed no longer appears.
        TRANSLATIONS.clear();

        Map<String, Map<String, String>> diskMaps = loadExternalOverrides();

        Set<String> allLanguages = new TreeSet<>();
        allLanguages.addAll(BUILTIN.keySet());
        allLanguages.addAll(diskMaps.keySet());
        // Guarantees an en_us table, which tr and setActiveLanguage rely on as the fallback.
        allLanguages.add("en_us");

        for (String lang : allLanguages) {
            // Starts from English, filled in with this language's bundled values, so every English
            // key has some text.
            Map<String, String> base = getCatalogForLanguage(lang);
            Map<String, String> combined = new TreeMap<>(base);

            Map<String, String> overrides = diskMaps.get(lang);
            if (overrides != null && !overrides.isEmpty()) {
                for (Map.Entry<String, String> entry : overrides.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Blank disk values are ignored, so an empty entry in a user file cannot erase
                    // bundled text.
                    if (!isBlankValue(key) && !isBlankValue(value)) {
                        combined.put(key, value);
                    }
                }
            }

            TRANSLATIONS.put(lang, combined);
        }
    }

    /**
     * Existing files are skipped, so user edits are never overwritten; only missing bundled
     * languages are written.
     */
    private static void ensureExternalLanguageFiles() {
        Path langDir = getLangDir();
        if (langDir == null) {
            return;
        }
        try {
            Files.createDirectories(langDir);
            for (Map.Entry<String, Map<String, String>> entry : BUILTIN.entrySet()) {
                String lang = entry.getKey();
                Path file = langDir.resolve(lang + ".json");
                if (Files.exists(file)) {
                    continue;
                }
                // Copying into a TreeMap writes the keys in sorted order.
                Files.writeString(file, GSON.toJson(new TreeMap<>(entry.getValue())), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // On failure the bundled catalogs are still used; only disk overrides are lost.
            LanreLorClient.LOGGER.warn("Failed to initialize external language files in {}", langDir.toAbsolutePath(), e);
        }
    }

    private static Map<String, Map<String, String>> loadExternalOverrides() {
        Map<String, Map<String, String>> out = new HashMap<>();
        Path langDir = getLangDir();
        if (langDir == null || !Files.isDirectory(langDir)) {
            return out;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(langDir, "*.json")) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // The glob guarantees the ".json" suffix; the code is normalized, so "RU_RU.json"
                // becomes "ru_ru", and if two files normalize to the same code, the one read later
                // replaces the earlier.
                String lang = normalizeCode(fileName.substring(0, fileName.length() - ".json".length()));
                out.put(lang, readLangFile(path));
            }
        } catch (IOException e) {
            LanreLorClient.LOGGER.warn("Failed to read external language overrides from {}", langDir.toAbsolutePath(), e);
        }
        return out;
    }

    private static Map<String, String> readLangFile(Path path) {
        // A missing file gives an empty map; a parse failure is logged and also gives an empty
        // map.
        if (!Files.exists(path)) {
            return new TreeMap<>();
        }
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            Map<String, String> map = GSON.fromJson(raw, LANG_MAP_TYPE);
            if (map == null) {
                return new TreeMap<>();
            }
            return sanitizeMap(map);
        } catch (Exception e) {
            LanreLorClient.LOGGER.warn("Failed to parse language file {}", path.toAbsolutePath(), e);
            return new TreeMap<>();
        }
    }

    private static Map<String, String> sanitizeMap(Map<String, String> source) {
        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String key = entry.getKey();
            if (isBlankValue(key)) {
                continue;
            }
            String value = entry.getValue();
            out.put(key, value == null ? "" : value);
        }
        return out;
    }

    private static Map<String, String> getCatalogForLanguage(String langCode) {
        // English keys come first, taking the localized value where it is non-blank; then keys
        // found only in the localized catalog are added. For example, en {a:"A", b:"B"} with fr
        // {a:"", c:"C"} gives {a:"A", b:"B", c:"C"}.
        Map<String, String> en = BUILTIN.getOrDefault("en_us", Map.of());
        Map<String, String> localized = BUILTIN.getOrDefault(langCode, Map.of());

        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, String> entry : en.entrySet()) {
            String key = entry.getKey();
            String value = localized.get(key);
            if (isBlankValue(value)) {
                value = entry.getValue();
            }
            out.put(key, value);
        }

        for (Map.Entry<String, String> entry : localized.entrySet()) {
            if (!out.containsKey(entry.getKey()) && !isBlankValue(entry.getValue())) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    private static String lookup(String lang, String key) {
        Map<String, String> map = TRANSLATIONS.get(lang);
        // A missing language or key gives "", which callers treat as blank.
        if (map == null) {
            return "";
        }
        return map.getOrDefault(key, "");
    }

    // A translation is only usable if its format placeholders match the English entry in count and type.
    private static boolean isPlaceholderCompatible(String key, String candidate, String langCode) {
        String expectedBase = lookup("en_us", key);
        // With no English entry there is nothing to compare against, so any candidate is accepted.
        if (isBlankValue(expectedBase)) {
            return true;
        }
        List<Character> expected = extractPlaceholderTypes(expectedBase);
        List<Character> actual = extractPlaceholderTypes(candidate);
        // For example, English "%s and %s" yields two types while a candidate "%s" yields one, so
        // it is rejected.
        if (expected.size() != actual.size()) {
            LanreLorClient.LOGGER.warn("Placeholder mismatch for key '{}' in lang '{}': expected {} but got {}",
                    key, langCode, expected.size(), actual.size());
            return false;
        }
        for (int i = 0; i < expected.size(); i++) {
            if (!expected.get(i).equals(actual.get(i))) {
                LanreLorClient.LOGGER.warn("Placeholder type mismatch for key '{}' in lang '{}': expected {} but got {}",
                        key, langCode, expected, actual);
                return false;
            }
        }
        return true;
    }

    private static List<Character> extractPlaceholderTypes(String value) {
        // Literal "%%" is removed first so it is not read as a placeholder. Case is folded, so
        // "%S" and "%s" count as the same type. Types are listed in argument order: "%2$d" names
        // its argument and a plain "%s" takes the next one, so a reordered translation matches.
        String safe = value == null ? "" : value.replace("%%", "");
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(safe);
        Map<Integer, Character> types = new TreeMap<>();
        int next = 1;
        while (matcher.find()) {
            String type = matcher.group(2);
            if (type != null && !type.isBlank()) {
                // For example, "%2$s has %1$d" stores {2:'s', 1:'d'} and yields [d, s], the same
                // as English "%d has %s". A repeated index overwrites its slot, so "%1$s %1$s"
                // counts as one.
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : next++;
                types.put(index, Character.toLowerCase(type.charAt(0)));
            }
        }
        // The TreeMap orders types by argument index, so the list follows argument order and not
        // the order in the text.
        return new ArrayList<>(types.values());
    }

    private static Path getLangDir() {
        // Returns null when method_1551 gives no instance, and disk files are then skipped.
        // Otherwise the folder is field_1697/lanrelor/lang.
        class_310 client = class_310.method_1551();
        if (client == null) {
            return null;
        }
        Path runDir = client.field_1697.toPath();
        return runDir.resolve("lanrelor").resolve("lang");
    }

    private static String resolveLanguageCode(String code) {
        String normalized = normalizeCode(code);
        // "auto" resolves to the game language only if a table exists for it, and to English
        // otherwise.
        if ("auto".equals(normalized)) {
            String game = detectGameLanguage();
            if (TRANSLATIONS.containsKey(game)) {
                return game;
            }
            return "en_us";
        }
        return normalized;
    }

    private static String normalizeCode(String code) {
        if (code == null || code.isBlank()) {
            // Null or blank codes become "en_us"; other codes are trimmed and lower-cased, so "
            // DE_de " becomes "de_de".
            return "en_us";
        }
        return code.trim().toLowerCase(Locale.ROOT);
    }

    private static String detectGameLanguage() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null) {
                return "en_us";
            }
            // A non-blank field_1883 on field_1690 is preferred; otherwise the code from
            // method_1526().method_4669() is used.
            if (client.field_1690 != null && client.field_1690.field_1883 != null && !client.field_1690.field_1883.isBlank()) {
                return normalizeCode(client.field_1690.field_1883);
            }
            if (client.method_1526() == null || client.method_1526().method_4669() == null) {
                return "en_us";
            }
            return normalizeCode(client.method_1526().method_4669());
        } catch (Exception ignored) {
            return "en_us";
        }
    }

    private static String decodeEscapes(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash that is the last character is copied as it is.
            if (c != '\\' || i + 1 >= value.length()) {
                out.append(c);
                continue;
            }

            char next = value.charAt(i + 1);
            switch (next) {
                case 'n' -> {
                    out.append('\n');
                    i++;
                }
                case 't' -> {
                    out.append('\t');
                    i++;
                }
                case 'r' -> {
                    out.append('\r');
                    i++;
                }
                case '\\' -> {
                    out.append('\\');
                    i++;
                }
                default -> out.append('\\').append(next);
            }
            // Unknown escapes are kept verbatim, but their second character is still consumed.
            if (next != 'n' && next != 't' && next != 'r' && next != '\\') {
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isBlankValue(String value) {
        return value == null || value.isBlank();
    }
}
