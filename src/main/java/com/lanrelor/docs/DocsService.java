/*
 * Copies documentation bundled on the classpath under docs/ into <runDir>/lanrelor/docs and reads
 * it back for display. initialize compares the bundled VERSION.txt with the extracted copy, and
 * re-extracts every listed resource when the two differ or any listed file is absent. The path
 * lookups choose a language-specific file and fall back to English, then to a generic readme.
 * readMarkdownGuideLines turns the chosen markdown into plain display lines, and loadDocsMeta
 * parses per-language JSON into DocsMeta. Shared state is limited to static constants; initialize
 * is synchronized, but the readers are not.
 */
package com.lanrelor.docs;

import com.lanrelor.LanreLorClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.class_310;

public final class DocsService {
	private static final Gson GSON = new Gson();
	private static final String DOCS_ROOT = "docs/";
	private static final String VERSION_RESOURCE = DOCS_ROOT + "VERSION.txt";
	private static final String README_RESOURCE = DOCS_ROOT + "README_TELEGRAM_RU.md";
	private static final String MOD_README_RU_RESOURCE = DOCS_ROOT + "README_MOD_RU.md";
	private static final String MOD_README_EN_RESOURCE = DOCS_ROOT + "README_MOD_EN.md";
	/**
	 * Each entry starts with DOCS_ROOT, which extraction and the missing-file check strip off to
	 * get the path relative to the docs directory.
	 */
	private static final List<String> RESOURCE_FILES = buildResourceList();
	/**
	 * Matches lines such as "3. Install": digits, a dot, then whitespace.
	 */
	private static final Pattern ORDERED_LIST_PATTERN = Pattern.compile("^\\d+\\.\\s+.*");

	private DocsService() {
	}

	public static synchronized void initialize() {
		initialize(getRunDir());
	}

	/**
	 * Returns early when the directory cannot be created or the bundled version is blank, and
	 * leaves existing files untouched in both cases. Example: bundled "1.2" and local "1.1"
	 * extract everything, and so does a matching version with one file deleted.
	 */
	public static synchronized void initialize(Path runDir) {
		Path docsDir = getDocsDir(runDir);
		try {
			Files.createDirectories(docsDir);
		} catch (IOException e) {
			LanreLorClient.LOGGER.error("Failed to create docs directory {}", docsDir.toAbsolutePath(), e);
			return;
		}

		// readBundledText yields "" for a missing resource, so this one blank check covers both a
		// missing and a whitespace-only version file.
		String bundledVersion = readBundledText(VERSION_RESOURCE).trim();
		if (bundledVersion.isBlank()) {
			LanreLorClient.LOGGER.warn("Bundled docs version is empty, skipping docs extraction");
			return;
		}

		String localVersion = readLocalVersion(docsDir);
		boolean missingFiles = hasMissingExtractedFiles(docsDir);
		// Extraction overwrites every listed file, edited ones included. VERSION.txt is itself in
		// the list, so the next run finds matching versions.
		if (!bundledVersion.equals(localVersion) || missingFiles) {
			extractBundledDocs(docsDir);
			LanreLorClient.LOGGER.info("LanreLor docs extracted to {} (version={}, localVersion={}, missingFiles={})",
				docsDir.toAbsolutePath(), bundledVersion, localVersion, missingFiles);
		}
	}

	/**
	 * Resolves the run directory anew on each call.
	 */
	public static Path getDocsDir() {
		return getDocsDir(getRunDir());
	}

	public static Path getReadmePath() {
		return getDocsDir().resolve("README_TELEGRAM_RU.md");
	}

	/**
	 * Only "ru_ru" after trimming and lowercasing selects Russian: "RU_RU " gives Russian, and
	 * "de_de" gives English. If neither file exists, the Russian path is returned anyway, so
	 * callers must check that it exists.
	 */
	public static Path getModReadmePath(String languageCode) {
		String lang = normalizeLang(languageCode);
		Path docsDir = getDocsDir();
		Path preferred = "ru_ru".equals(lang) ? docsDir.resolve("README_MOD_RU.md") : docsDir.resolve("README_MOD_EN.md");
		if (Files.exists(preferred)) {
			return preferred;
		}

		Path fallback = docsDir.resolve("README_MOD_EN.md");
		if (Files.exists(fallback)) {
			return fallback;
		}

		return docsDir.resolve("README_MOD_RU.md");
	}

	/**
	 * Fixed string that is not derived from getDocsDir, so it does not follow the real run
	 * directory.
	 */
	public static String getReadmeDisplayPath() {
		return ".minecraft/lanrelor/docs/README_TELEGRAM_RU.md";
	}

	public static Path getPlatformDocsDir(String platform) {
		return getDocsDir().resolve(normalizePlatform(platform));
	}

	/**
	 * The file name uses the uppercased language: platform "Discord" with "ru_ru" gives
	 * discord/README_DISCORD_RU_RU.md, and any other platform uses telegram. The fallbacks are the
	 * platform's EN_US file, then the top-level README_TELEGRAM_RU.md, which is not checked.
	 */
	public static Path getPlatformReadmePath(String platform, String languageCode) {
		String lang = normalizeLang(languageCode);
		String platformCode = normalizePlatform(platform);

		String fileNameByPlatform = switch (platformCode) {
			case "discord" -> "README_DISCORD_" + lang.toUpperCase() + ".md";
			default -> "README_TELEGRAM_" + lang.toUpperCase() + ".md";
		};

		Path platformPath = getPlatformDocsDir(platformCode).resolve(fileNameByPlatform);
		if (Files.exists(platformPath)) {
			return platformPath;
		}

		Path fallback = switch (platformCode) {
			case "discord" -> getPlatformDocsDir("discord").resolve("README_DISCORD_EN_US.md");
			default -> getPlatformDocsDir("telegram").resolve("README_TELEGRAM_EN_US.md");
		};
		if (Files.exists(fallback)) {
			return fallback;
		}

		return getReadmePath();
	}

	/**
	 * Read failures never escape; each problem comes back as message lines that the caller can
	 * show directly.
	 */
	public static List<String> readMarkdownGuideLines(String platform, String languageCode) {
		Path readme = DocsService.getPlatformReadmePath(platform, languageCode);
		LanreLorClient.LOGGER.debug("Loading markdown guide for platform={} lang={} path={}", platform, languageCode, readme.toAbsolutePath());
		try {
			// Needed because the last fallback of getPlatformReadmePath is returned without
			// checking that it exists.
			if (!Files.exists(readme)) {
				Path fallback = DocsService.getPlatformReadmePath(platform, "en_us");
				return List.of(
					"Documentation file was not found.",
					"Expected: " + readme.toAbsolutePath(),
					"Fallback: " + fallback.toAbsolutePath()
				);
			}

			List<String> lines = Files.readAllLines(readme, StandardCharsets.UTF_8);
			List<String> guide = toGuideLines(lines);
			LanreLorClient.LOGGER.debug("Loaded markdown guide {} lines from {}", guide.size(), readme.toAbsolutePath());
			return guide.isEmpty() ? List.of("Documentation is empty.", "Path: " + readme.toAbsolutePath()) : guide;
		} catch (Exception e) {
			LanreLorClient.LOGGER.warn("Failed to read markdown guide {}", readme, e);
			return List.of(
				"Failed to load documentation.",
				"Path: " + readme.toAbsolutePath(),
				"Reason: " + e.getClass().getSimpleName() + ": " + (e.getMessage() == null ? "" : e.getMessage())
			);
		}
	}

	/**
	 * "de_de" tries meta/de_de.json; if that file is missing or fails to parse, en_us.json is
	 * tried, then an empty DocsMeta. The result is never null.
	 */
	public static DocsMeta loadDocsMeta(String languageCode) {
		Path docsDir = getDocsDir();
		Path preferred = docsDir.resolve("meta").resolve(normalizeLang(languageCode) + ".json");
		Path fallback = docsDir.resolve("meta").resolve("en_us.json");

		if (Files.exists(preferred)) {
			DocsMeta meta = tryLoadMeta(preferred);
			if (meta != null) {
				return meta;
			}
		}

		DocsMeta meta = tryLoadMeta(fallback);
		return meta == null ? DocsMeta.empty() : meta;
	}

	/**
	 * Missing or empty resources are skipped with a warning, and a failed write is logged while
	 * the loop goes on, so one bad file does not stop the rest.
	 */
	private static void extractBundledDocs(Path docsDir) {
		for (String resource : RESOURCE_FILES) {
			byte[] data = readBundledBytes(resource);
			if (data.length == 0) {
				LanreLorClient.LOGGER.warn("Bundled docs resource is empty or missing: {}", resource);
				continue;
			}

			// Strips the "docs/" prefix, so "docs/meta/en_us.json" is written to
			// <runDir>/lanrelor/docs/meta/en_us.json.
			Path relativePath = Path.of(resource.substring(DOCS_ROOT.length()));
			Path target = docsDir.resolve(relativePath);
			try {
				// Creates subfolders such as bot/, telegram/ and meta/ before writing.
				Files.createDirectories(target.getParent());
				Files.write(target, data);
			} catch (IOException e) {
				LanreLorClient.LOGGER.error("Failed to write docs file {}", target.toAbsolutePath(), e);
			}
		}
	}

	/**
	 * Returns "" when the file is absent or unreadable, and "" never equals the non-blank bundled
	 * version, so extraction is forced.
	 */
	private static String readLocalVersion(Path docsDir) {
		Path localVersion = docsDir.resolve("VERSION.txt");
		if (!Files.exists(localVersion)) {
			return "";
		}

		try {
			return Files.readString(localVersion, StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			LanreLorClient.LOGGER.warn("Failed to read local docs version {}", localVersion.toAbsolutePath(), e);
			return "";
		}
	}

	private static String readBundledText(String resourcePath) {
		byte[] data = readBundledBytes(resourcePath);
		if (data.length == 0) {
			return "";
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * An empty array means missing or unreadable; a resource that is really empty looks the same
	 * to callers.
	 */
	private static byte[] readBundledBytes(String resourcePath) {
		try (InputStream input = DocsService.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (input == null) {
				return new byte[0];
			}
			return input.readAllBytes();
		} catch (IOException e) {
			LanreLorClient.LOGGER.error("Failed to read bundled docs resource {}", resourcePath, e);
			return new byte[0];
		}
	}

	private static Path getRunDir() {
		class_310 client = class_310.method_1551();
		// Falls back to the working directory when no client instance is returned.
		return client != null ? client.field_1697.toPath() : Path.of(".");
	}

	/**
	 * A null runDir becomes "."; for example "/game" gives "/game/lanrelor/docs".
	 */
	private static Path getDocsDir(Path runDir) {
		Path safeRunDir = runDir == null ? Path.of(".") : runDir;
		return safeRunDir.resolve("lanrelor").resolve("docs");
	}

	private static List<String> toGuideLines(List<String> markdownLines) {
		if (markdownLines == null || markdownLines.isEmpty()) {
			return List.of("No documentation content available.");
		}

		List<String> out = new ArrayList<>();
		boolean inFence = false;

		for (String rawLine : markdownLines) {
			String line = rawLine == null ? "" : rawLine;
			String trimmed = line.trim();

			// Fence marker lines are dropped, and the lines between them are kept untrimmed to
			// preserve indentation. An unclosed fence keeps everything to the end as is.
			if (trimmed.startsWith("```")) {
				inFence = !inFence;
				continue;
			}

			if (inFence) {
				out.add(line);
				continue;
			}

			if (trimmed.isEmpty()) {
				out.add("");
				continue;
			}

			// Only up to three heading levels lose their markers; "#### Deep" matches none of
			// these checks and is kept as is.
			if (trimmed.startsWith("### ")) {
				out.add(trimmed.substring(4));
				continue;
			}
			if (trimmed.startsWith("## ")) {
				out.add(trimmed.substring(3));
				continue;
			}
			if (trimmed.startsWith("# ")) {
				out.add(trimmed.substring(2));
				continue;
			}
			// "- item" and "* item" both become "• item".
			if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
				out.add("\u2022 " + trimmed.substring(2));
				continue;
			}
			if (ORDERED_LIST_PATTERN.matcher(trimmed).matches()) {
				out.add(trimmed);
				continue;
			}

			out.add(trimmed);
		}

		// Reached when the input holds only fence marker lines. Input of nothing but blank lines
		// passes this check but gets the note below appended after its blanks.
		if (out.isEmpty()) {
			out.add("No documentation content available.");
		}
		boolean hasVisible = out.stream().anyMatch(line -> line != null && !line.isBlank());
		if (!hasVisible) {
			out.add("Documentation contains no visible lines.");
		}
		return out;
	}

	/**
	 * Checks existence only, not content. A listed resource missing from the classpath is never
	 * written, so every initialize then re-extracts.
	 */
	private static boolean hasMissingExtractedFiles(Path docsDir) {
		for (String resource : RESOURCE_FILES) {
			Path relativePath = Path.of(resource.substring(DOCS_ROOT.length()));
			Path target = docsDir.resolve(relativePath);
			if (!Files.exists(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adding an entry here makes it both extracted and checked for on later starts.
	 */
	private static List<String> buildResourceList() {
		List<String> files = new ArrayList<>();
		files.add(VERSION_RESOURCE);
		files.add(README_RESOURCE);
		files.add(MOD_README_RU_RESOURCE);
		files.add(MOD_README_EN_RESOURCE);
		files.add(DOCS_ROOT + "bot/lanrelor_helper_bot.py");
		files.add(DOCS_ROOT + "bot/requirements.txt");
		files.add(DOCS_ROOT + "bot/.env.example");

		files.add(DOCS_ROOT + "telegram/README_TELEGRAM_RU_RU.md");
		files.add(DOCS_ROOT + "telegram/README_TELEGRAM_EN_US.md");
		files.add(DOCS_ROOT + "discord/README_DISCORD_RU_RU.md");
		files.add(DOCS_ROOT + "discord/README_DISCORD_EN_US.md");

		files.add(DOCS_ROOT + "meta/en_us.json");
		files.add(DOCS_ROOT + "meta/ru_ru.json");
		files.add(DOCS_ROOT + "meta/de_de.json");
		files.add(DOCS_ROOT + "meta/fr_fr.json");
		files.add(DOCS_ROOT + "meta/es_es.json");
		files.add(DOCS_ROOT + "meta/pt_br.json");
		return files;
	}

	/**
	 * Any value other than "discord", after trimming and lowercasing, maps to "telegram".
	 */
	private static String normalizePlatform(String platform) {
		if (platform == null || platform.isBlank()) {
			return "telegram";
		}
		String normalized = platform.trim().toLowerCase();
		return normalized.equals("discord") ? "discord" : "telegram";
	}

	/**
	 * Not validated against known languages; an unknown code simply finds no matching file.
	 */
	private static String normalizeLang(String languageCode) {
		if (languageCode == null || languageCode.isBlank()) {
			return "en_us";
		}
		return languageCode.trim().toLowerCase();
	}

	/**
	 * Gson returns null for empty content, and explicit JSON nulls replace the field defaults,
	 * hence the null check and normalize.
	 */
	private static DocsMeta tryLoadMeta(Path path) {
		try {
			String raw = Files.readString(path, StandardCharsets.UTF_8);
			DocsMeta meta = GSON.fromJson(raw, DocsMeta.class);
			if (meta == null) {
				return null;
			}
			meta.normalize();
			return meta;
		} catch (Exception e) {
			LanreLorClient.LOGGER.warn("Failed to load docs meta {}", path, e);
			return null;
		}
	}

	/**
	 * Public fields filled by Gson by name; after normalize, none of them is null.
	 */
	public static final class DocsMeta {
		public String telegramTitle = "";
		public String discordTitle = "";
		public List<String> telegramSteps = new ArrayList<>();
		public List<String> discordSteps = new ArrayList<>();

		public void normalize() {
			if (telegramTitle == null) {
				telegramTitle = "";
			}
			if (discordTitle == null) {
				discordTitle = "";
			}
			if (telegramSteps == null) {
				telegramSteps = new ArrayList<>();
			}
			if (discordSteps == null) {
				discordSteps = new ArrayList<>();
			}
		}

		public static DocsMeta empty() {
			DocsMeta meta = new DocsMeta();
			meta.normalize();
			return meta;
		}
	}
}
