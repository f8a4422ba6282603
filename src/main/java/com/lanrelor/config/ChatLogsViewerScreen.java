/*
 * Shows a two-pane browser for the .txt chat logs under the run directory's lanrelor folder, with
 * files from either server_chats or single_chats listed newest first on the left and the selected
 * file's lines rendered as styled text on the right. Setup builds the buttons, picks a default
 * source once and does the first load; after that, each tick may reload the list at a fixed
 * interval. reloadFiles feeds loadSelectedFile, which turns each line into text through
 * parseLogLine and the body parsers. Rendering, clicks and scrolling all share the geometry from
 * layout(), so pane positions must be changed only there.
 */
package com.lanrelor.config;

import com.lanrelor.LanreLorClient;
import com.lanrelor.chat.FormattedTagParser;
import com.lanrelor.lang.LanguageService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5481;
import net.minecraft.class_8824;

public class ChatLogsViewerScreen extends class_437 {

    /**
     * Milliseconds between automatic rereads of the folder and the open file in method_25393.
     */
    private static final long AUTO_REFRESH_INTERVAL_MS = 1500L;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_DIM = 0xFFA0A0A0;
    private static final int COLOR_GRAY = 0xA0A0A0;
    private static final int COLOR_HEADER = 0xFF89B4FA;

    private final class_437 parent;

    private enum SourceMode { SERVER, SINGLE }

    /**
     * Which folder the list is read from; the source buttons change it, and getFolderForMode maps
     * it to a subfolder name.
     */
    private SourceMode sourceMode = SourceMode.SERVER;
    private List<Path> files = new ArrayList<>();
    /**
     * Index of the first visible file row; it is clamped again in renderFileList, so it may
     * briefly point past the end.
     */
    private int fileScroll = 0;
    /**
     * Index into files, or -1 when nothing is selected; getSelectedFile treats any out-of-range
     * value as no selection.
     */
    private int selectedFileIndex = -1;

    /**
     * Parsed lines of the selected file before wrapping; chatScroll counts wrapped rows, not
     * entries of this list.
     */
    private List<class_2561> chatLines = new ArrayList<>();
    private int chatScroll = 0;
    private long nextAutoRefreshAtMs = 0L;
    /**
     * Keeps the default-source pick to the first setup, so a later run of method_25426 does not
     * override a source chosen with the buttons.
     */
    private boolean sourceModeInitialized = false;

    public ChatLogsViewerScreen(class_437 parent) {
        super(class_2561.method_43473());
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Panel width is the screen width minus 40, bounded to 300..420; at 420 the three top
        // buttons are each (420-10)/3 = 136 wide with 5 px gaps, at x offsets 0, 141 and 282.
        int panelWidth = Math.min(420, Math.max(300, this.field_22789 - 40));
        int left = this.field_22789 / 2 - panelWidth / 2;
        int top = 24;

        if (!sourceModeInitialized) {
            sourceMode = resolveDefaultSourceMode();
            sourceModeInitialized = true;
        }

        // Switching source only sets the mode; the list for the new folder is read when
        // method_25426 runs its reloadFiles call.
        this.method_37063(class_4185.method_46430(serverSourceLabel(), b -> {
            sourceMode = SourceMode.SERVER;
            this.method_41843();
        }).method_46434(left, top, (panelWidth - 10) / 3, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.viewer_server_source"))
            .method_46431());

        this.method_37063(class_4185.method_46430(singleSourceLabel(), b -> {
            sourceMode = SourceMode.SINGLE;
            this.method_41843();
        }).method_46434(left + (panelWidth - 10) / 3 + 5, top, (panelWidth - 10) / 3, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.viewer_single_source"))
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.viewer_refresh")), b -> reloadFiles(true, true, false))
            .method_46434(left + ((panelWidth - 10) / 3) * 2 + 10, top, (panelWidth - 10) / 3, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.viewer_refresh"))
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_lanrelor_folder")), b -> {
            // Directory creation failures are ignored so the open request is still made for the
            // path.
            Path folder = getLanreLorRootFolder();
            try {
                Files.createDirectories(folder);
            } catch (IOException ignored) {
            }
            class_156.method_668().method_672(folder.toFile());
        }).method_46434(left, top + 24, panelWidth, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.open_lanrelor_folder"))
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.back")), b -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(parent);
            }
        }).method_46434(left, this.field_22790 - 28, panelWidth, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.back"))
            .method_46431());

        // Initial load does not keep a selection by path; an index of -1 is clamped to 0, which
        // selects the newest file, and scrolling starts at the top.
        reloadFiles(false, true, true);
        nextAutoRefreshAtMs = class_156.method_658() + AUTO_REFRESH_INTERVAL_MS;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Rereads only once the deadline passes, then re-arms it before reloading, so a slow
        // reload cannot trigger back-to-back refreshes.
        long now = class_156.method_658();
        if (now < nextAutoRefreshAtMs) {
            return;
        }
        nextAutoRefreshAtMs = now + AUTO_REFRESH_INTERVAL_MS;
        // Keeps the same file selected by path and rereads its content, but leaves chatScroll
        // alone so a growing log does not jump to the top.
        reloadFiles(true, true, false);
    }

    /**
     * Rereads the folder, re-selects a file and reloads its content when forced or when the
     * selection or list changed. With preserveSelection the old path is looked up in the new list,
     * falling back to the newest file if it disappeared; otherwise the old index is just clamped.
     */
    private void reloadFiles(boolean preserveSelection, boolean forceReloadCurrent, boolean resetScroll) {
        Path oldSelected = getSelectedFile();
        List<Path> oldFiles = files;
        files = readFiles(sourceMode);
        // Only a coarse clamp; renderFileList applies the exact limit based on visible rows.
        fileScroll = Math.max(0, Math.min(fileScroll, Math.max(0, files.size() - 1)));

        int oldSelectedIndex = selectedFileIndex;
        // With no files the content pane is cleared and the selection is -1, so renderChatPane
        // shows the no-files message.
        if (files.isEmpty()) {
            selectedFileIndex = -1;
            chatLines = new ArrayList<>();
            chatScroll = 0;
            return;
        }

        if (preserveSelection && oldSelected != null) {
            int idx = files.indexOf(oldSelected);
            selectedFileIndex = idx >= 0 ? idx : 0;
        } else {
            selectedFileIndex = Math.max(0, Math.min(selectedFileIndex, files.size() - 1));
        }

        boolean selectedChanged = oldSelectedIndex != selectedFileIndex;
        // List equality compares paths in order, so a change in modification order alone also
        // counts as a change.
        boolean fileListChanged = !oldFiles.equals(files);
        if (forceReloadCurrent || selectedChanged || fileListChanged) {
            loadSelectedFile(resetScroll);
        }
    }

    /**
     * Rebuilds chatLines from the selected file, reading it as UTF-8. parseLogLine returns null
     * for header lines, which are skipped; blank lines yield empty text and still count as parsed.
     */
    private void loadSelectedFile(boolean resetScroll) {
        if (resetScroll) {
            chatScroll = 0;
        }
        chatLines = new ArrayList<>();

        Path selected = getSelectedFile();
        if (selected == null) {
            return;
        }

        try {
            List<String> rawLines = Files.readAllLines(selected, StandardCharsets.UTF_8);
            boolean addedParsed = false;
            for (String line : rawLines) {
                class_2561 parsed = parseLogLine(line);
                if (parsed != null) {
                    chatLines.add(parsed);
                    addedParsed = true;
                }
            }
            // If every line was a header, the file is shown raw instead of empty; for example, a
            // file holding only "=== ..." and "Type: x" lines is displayed as those two lines.
            if (!addedParsed && !rawLines.isEmpty()) {
                for (String raw : rawLines) {
                    chatLines.add(class_2561.method_43470(raw));
                }
            }
        } catch (IOException e) {
            // A read failure replaces the content with one localized error line naming the file.
            chatLines.add(class_2561.method_43470(LanguageService.tr("viewer.read_error", selected.toString())));
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
        super.method_25394(context, mouseX, mouseY, delta);

        // Computed on every frame, so pane sizes follow the current screen size.
        ViewerLayout layout = layout();

        int centerX = this.field_22789 / 2;
        context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.logs_viewer")), centerX, 8, COLOR_WHITE);
        context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("viewer.current_folder", currentFolderLabel())), 16, layout.listY - 12, COLOR_HEADER);

        context.method_25294(layout.listX - 2, layout.listY - 2, layout.listX + layout.listW + 2, layout.listY + layout.listH + 2, 0x60303030);
        context.method_25294(layout.chatX - 2, layout.chatY - 2, layout.chatX + layout.chatW + 2, layout.chatY + layout.chatH + 2, 0x60303030);

        renderFileList(context, layout.listX, layout.listY, layout.listW, layout.listH);
        renderChatPane(context, layout.chatX, layout.chatY, layout.chatW, layout.chatH);
    }

    /**
     * Draws the visible slice of file names at 12 px per row, highlighting the selected one. With
     * h = 354 that is 29 rows, and with 40 files fileScroll is capped at 11.
     */
    private void renderFileList(class_332 context, int x, int y, int w, int h) {
        int rowH = 12;
        int rows = Math.max(1, h / rowH);
        int maxStart = Math.max(0, files.size() - rows);
        fileScroll = Math.max(0, Math.min(fileScroll, maxStart));
        int end = Math.min(files.size(), fileScroll + rows);

        int line = 0;
        // The row drawing sits between method_44379 with the list bounds and method_44380; the two
        // calls must stay paired.
        context.method_44379(x, y, x + w, y + h);
        for (int i = fileScroll; i < end; i++) {
            Path path = files.get(i);
            int rowY = y + line * rowH;
            boolean selected = i == selectedFileIndex;
            if (selected) {
                context.method_25294(x, rowY, x + w, rowY + rowH, 0x80406080);
            }
            int color = selected ? COLOR_WHITE : 0xFFC8C8C8;
            String name = path.getFileName().toString();
            // Names longer than the row width minus padding are cut and end in "..."; the width
            // floor of 20 keeps very narrow lists from asking for a negative width.
            name = trimFilenameForWidth(name, Math.max(20, w - 10));
            context.method_27535(this.field_22793, class_2561.method_43470(name), x + 4, rowY + 2, color);
            line++;
        }
        if (files.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("viewer.no_files")), x + 4, y + 4, COLOR_DIM);
        }
        context.method_44380();
    }

    /**
     * Wraps every chat line to the pane width minus 8 on each frame, then draws the rows starting
     * at chatScroll.
     */
    private void renderChatPane(class_332 context, int x, int y, int w, int h) {
        Path selected = getSelectedFile();
        if (selected != null) {
            context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("viewer.selected_file", selected.getFileName().toString())), x + 4, y - 12, COLOR_HEADER);
        }

        List<class_5481> wrapped = new ArrayList<>();
        for (class_2561 line : chatLines) {
            wrapped.addAll(this.field_22793.method_1728(line, w - 8));
        }

        if (wrapped.isEmpty()) {
            // No selection shows the no-files text; a selected but empty file shows the no-content
            // text.
            String key = selected == null ? "viewer.no_files" : "viewer.no_content";
            context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr(key)), x + 4, y + 4, COLOR_DIM);
            return;
        }

        int rowH = this.field_22793.field_2000 + 1;
        int rows = Math.max(1, h / rowH);
        int maxStart = Math.max(0, wrapped.size() - rows);
        // Mouse scrolling in the chat pane does not clamp the upper end, so the limit from the
        // current wrapped row count is enforced here.
        chatScroll = Math.max(0, Math.min(chatScroll, maxStart));
        int end = Math.min(wrapped.size(), chatScroll + rows);

        int drawY = y + 2;
        for (int i = chatScroll; i < end; i++) {
            context.method_35720(this.field_22793, wrapped.get(i), x + 4, drawY, COLOR_WHITE);
            drawY += rowH;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        ViewerLayout layout = layout();
        if (mouseX >= layout.listX && mouseX <= layout.listX + layout.listW && mouseY >= layout.listY && mouseY <= layout.listY + layout.listH) {
            int rowH = 12;
            // Rows are 12 px, matching renderFileList; a click 30 px below the list top is row 2,
            // giving index fileScroll + 2. Clicks below the last file fall through to the
            // superclass.
            int clickedRow = (int) ((mouseY - layout.listY) / rowH);
            int idx = fileScroll + clickedRow;
            if (idx >= 0 && idx < files.size()) {
                selectedFileIndex = idx;
                loadSelectedFile(true);
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A horizontal-only event, with no vertical amount, scrolls neither pane.
        if (verticalAmount == 0.0D) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        ViewerLayout layout = layout();
        if (mouseX >= layout.listX && mouseX <= layout.listX + layout.listW && mouseY >= layout.listY && mouseY <= layout.listY + layout.listH) {
            // Positive vertical amounts move toward earlier rows; the list moves one row per notch
            // and is clamped at once.
            int delta = verticalAmount > 0 ? -1 : 1;
            int rowH = 12;
            int rows = Math.max(1, layout.listH / rowH);
            int maxStart = Math.max(0, files.size() - rows);
            fileScroll = Math.max(0, Math.min(maxStart, fileScroll + delta));
            return true;
        }
        if (mouseX >= layout.chatX && mouseX <= layout.chatX + layout.chatW && mouseY >= layout.chatY && mouseY <= layout.chatY + layout.chatH) {
            // The chat pane moves two wrapped rows per notch; only the lower bound is applied
            // here, because the row count is known only while rendering.
            int delta = verticalAmount > 0 ? -2 : 2;
            chatScroll = Math.max(0, chatScroll + delta);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Prefers server logs, then single-player logs, and falls back to server when both folders are
     * empty.
     */
    private SourceMode resolveDefaultSourceMode() {
        List<Path> server = readFiles(SourceMode.SERVER);
        if (!server.isEmpty()) {
            return SourceMode.SERVER;
        }
        List<Path> single = readFiles(SourceMode.SINGLE);
        if (!single.isEmpty()) {
            return SourceMode.SINGLE;
        }
        return SourceMode.SERVER;
    }

    /**
     * Lists regular files ending in .txt, compared without case, sorted by last-modified time
     * newest first. Creating the folder first means a missing folder gives an empty list; any
     * listing failure is logged and also yields an empty list.
     */
    private List<Path> readFiles(SourceMode mode) {
        Path folder = getFolderForMode(mode);
        try {
            Files.createDirectories(folder);
            try (Stream<Path> stream = Files.list(folder)) {
                List<Path> collected = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt"))
                    .sorted(Comparator.comparing((Path p) -> {
                        try {
                            return Files.getLastModifiedTime(p).toInstant();
                        } catch (IOException ex) {
                            // Files whose time cannot be read sort as oldest, which puts them at
                            // the end after the reversal.
                            return Instant.EPOCH;
                        }
                    }).reversed())
                    .toList();
                LanreLorClient.LOGGER.debug("Viewer source {} -> {} files in {}", mode, collected.size(), folder.toAbsolutePath());
                return collected;
            }
        } catch (IOException e) {
            LanreLorClient.LOGGER.warn("Viewer failed to read folder {}", folder.toAbsolutePath(), e);
            return List.of();
        }
    }

    private Path getFolderForMode(SourceMode mode) {
        // Falls back to method_1551 when the screen has no field_22787, and to the current
        // directory if that is also null.
        class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        Path runDir = mc != null ? mc.field_1697.toPath() : Path.of(".");
        return runDir.resolve("lanrelor").resolve(mode == SourceMode.SERVER ? "server_chats" : "single_chats");
    }

    private Path getLanreLorRootFolder() {
        class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        Path runDir = mc != null ? mc.field_1697.toPath() : Path.of(".");
        return runDir.resolve("lanrelor");
    }

    private String currentFolderLabel() {
        return sourceMode == SourceMode.SERVER
            ? LanguageService.tr("viewer.folder_server")
            : LanguageService.tr("viewer.folder_single");
    }

    /**
     * Returns the name unchanged when it fits; otherwise cuts it with method_27523 to the width
     * left after the "..." suffix and appends the suffix.
     */
    private String trimFilenameForWidth(String value, int maxWidth) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (this.field_22793.method_1727(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int allowed = Math.max(0, maxWidth - this.field_22793.method_1727(ellipsis));
        String trimmed = this.field_22793.method_27523(value, allowed);
        return trimmed + ellipsis;
    }

    private Path getSelectedFile() {
        if (selectedFileIndex < 0 || selectedFileIndex >= files.size()) {
            return null;
        }
        return files.get(selectedFileIndex);
    }

    /**
     * Returns null for header lines so loadSelectedFile skips them, and an empty text for blank
     * lines so spacing is kept.
     */
    private class_2561 parseLogLine(String line) {
        if (line == null || line.isBlank()) {
            return class_2561.method_43473();
        }
        if (line.startsWith("===") || line.startsWith("Type:") || line.startsWith("Source:")) {
            return null;
        }

        // Treats a ten-character prefix with '[' at index 0 and ']' at index 9, such as
        // "[12:34:56]", as a timestamp drawn in gray, followed by the parsed body; length over 11
        // ensures some body follows.
        if (line.startsWith("[") && line.length() > 11 && line.charAt(9) == ']') {
            String timestamp = line.substring(0, 10);
            String body = line.substring(10).trim();
            class_2561 bodyText = parseMessageBody(body);
            return class_2561.method_43470(timestamp + " ")
                .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(COLOR_GRAY)))
                .method_10852(bodyText);
        }

        return parseMessageBody(line);
    }

    /**
     * Tries formats in a fixed order: JSON text, brace tags, section-sign codes, then plain text.
     * A body that is valid JSON text is never tag-parsed.
     */
    private class_2561 parseMessageBody(String body) {
        if (body == null || body.isEmpty()) {
            return class_2561.method_43473();
        }

        class_2561 jsonText = parseJsonComponent(body);
        if (jsonText != null) {
            return jsonText;
        }

        if (looksLikeTagFormatted(body)) {
            return FormattedTagParser.parse(body);
        }

        if (body.indexOf(0x00A7) >= 0) {
            class_2561 legacy = parseLegacyFormatting(body);
            if (legacy != null) {
                return legacy;
            }
        }

        return class_2561.method_43470(body);
    }

    /**
     * Detects the brace markup handled by FormattedTagParser by looking for a color tag opener or
     * one of the named style tags.
     */
    private boolean looksLikeTagFormatted(String body) {
        return body.contains("{#")
            || body.contains("{reset}")
            || body.contains("{bold}")
            || body.contains("{italic}")
            || body.contains("{underlined}")
            || body.contains("{strikethrough}")
            || body.contains("{obfuscated}");
    }

    /**
     * Only strings wrapped in braces or brackets are tried; they are decoded with the codec in
     * class_8824.field_46597, and any parse or decode failure returns null so the next format is
     * tried.
     */
    private class_2561 parseJsonComponent(String body) {
        String trimmed = body.trim();
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}")) && !(trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(trimmed);
            return class_8824.field_46597.parse(JsonOps.INSTANCE, element).result().orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks the string, flushing collected text with the current style whenever a section-sign
     * code appears. A color code starts a fresh style with only that color, so earlier bold or
     * italic is dropped; style codes add to the current style; r resets; unknown codes are skipped
     * with their marker.
     */
    private class_2561 parseLegacyFormatting(String raw) {
        try {
            class_5250 root = class_2561.method_43473();
            StringBuilder segment = new StringBuilder();
            class_2583 style = class_2583.field_24360;

            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                // A section sign in the last position has no code after it and is kept as literal
                // text.
                if (c == 0x00A7 && i + 1 < raw.length()) {
                    char code = Character.toLowerCase(raw.charAt(i + 1));
                    appendLegacySegment(root, segment, style);

                    if (code == 'x') {
                        Integer hexColor = parseLegacyHexColor(raw, i);
                        if (hexColor != null) {
                            style = class_2583.field_24360.method_27703(class_5251.method_27717(hexColor));
                            // For example "§x§f§f§0§0§0§0Hi" sets color ff0000; skipping 13 plus
                            // the loop's increment lands on 'H'. If the hex form is invalid, 'x'
                            // falls through, only it is skipped, and the following pairs are read
                            // as single codes.
                            i += 13; // §x§r§r§g§g§b§b
                            continue;
                        }
                    }

                    Integer color = legacyColor(code);
                    if (color != null) {
                        style = class_2583.field_24360.method_27703(class_5251.method_27717(color));
                        i++;
                        continue;
                    }

                    switch (code) {
                        case 'l' -> style = style.method_10982(true);
                        case 'o' -> style = style.method_10978(true);
                        case 'n' -> style = style.method_30938(true);
                        case 'm' -> style = style.method_36140(true);
                        case 'k' -> style = style.method_36141(true);
                        case 'r' -> style = class_2583.field_24360;
                        default -> {
                        }
                    }
                    i++;
                } else {
                    segment.append(c);
                }
            }

            appendLegacySegment(root, segment, style);
            return root;
        } catch (Exception ignored) {
            return class_2561.method_43470(raw);
        }
    }

    /**
     * Adds the collected text as one styled child and empties the buffer; empty buffers add
     * nothing, so adjacent codes make no empty children.
     */
    private void appendLegacySegment(class_5250 root, StringBuilder segment, class_2583 style) {
        if (segment.length() == 0) {
            return;
        }
        root.method_10852(class_2561.method_43470(segment.toString()).method_10862(style));
        segment.setLength(0);
    }

    /**
     * Reads six hex digits from the pairs after "§x", checking each section sign, and returns null
     * on any mismatch or if the string ends before the last digit.
     */
    private Integer parseLegacyHexColor(String value, int startIndex) {
        int expectedEnd = startIndex + 13;
        if (expectedEnd >= value.length()) {
            return null;
        }

        StringBuilder hex = new StringBuilder(6);
        for (int n = 0; n < 6; n++) {
            int markerIndex = startIndex + 2 + n * 2;
            int hexIndex = markerIndex + 1;
            if (value.charAt(markerIndex) != 0x00A7) {
                return null;
            }
            char ch = value.charAt(hexIndex);
            if (!isHexChar(ch)) {
                return null;
            }
            hex.append(ch);
        }

        try {
            return Integer.parseInt(hex.toString(), 16);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isHexChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Maps a lowercase color code character to an RGB value; any other character returns null so
     * the caller tries the style codes.
     */
    private Integer legacyColor(char code) {
        return switch (code) {
            case '0' -> 0x000000;
            case '1' -> 0x0000AA;
            case '2' -> 0x00AA00;
            case '3' -> 0x00AAAA;
            case '4' -> 0xAA0000;
            case '5' -> 0xAA00AA;
            case '6' -> 0xFFAA00;
            case '7' -> 0xAAAAAA;
            case '8' -> 0x555555;
            case '9' -> 0x5555FF;
            case 'a' -> 0x55FF55;
            case 'b' -> 0x55FFFF;
            case 'c' -> 0xFF5555;
            case 'd' -> 0xFF55FF;
            case 'e' -> 0xFFFF55;
            case 'f' -> 0xFFFFFF;
            default -> null;
        };
    }

    private class_2561 serverSourceLabel() {
        return class_2561.method_43470(LanguageService.tr("button.viewer_server_source_plain"));
    }

    private class_2561 singleSourceLabel() {
        return class_2561.method_43470(LanguageService.tr("button.viewer_single_source_plain"));
    }

    /**
     * Fixed list at (16, 90) with height screen minus 126; list width is half of what remains
     * after margins and the 180 px chat minimum, held to 180..360. At 854x480: listW = 315, chatX
     * = 343, chatW = 495, both heights 354.
     */
    private ViewerLayout layout() {
        int listX = 16;
        int listY = 90;
        int listH = this.field_22790 - 126;
        int minimumChatWidth = 180;
        int listW = Math.max(180, Math.min(360, (this.field_22789 - 44 - minimumChatWidth) / 2));
        int chatX = listX + listW + 12;
        int chatY = listY;
        int chatW = Math.max(minimumChatWidth, this.field_22789 - chatX - 16);
        int chatH = listH;
        return new ViewerLayout(listX, listY, listW, listH, chatX, chatY, chatW, chatH);
    }

    private record ViewerLayout(int listX, int listY, int listW, int listH, int chatX, int chatY, int chatW, int chatH) {
    }
}
