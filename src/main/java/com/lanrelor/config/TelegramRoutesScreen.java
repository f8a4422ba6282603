/*
 * Edits the Telegram routes held in a config working copy, one route at a time, and saves the
 * whole config through LanreLorModMenu.saveAndApply. method_25426 builds a fixed row of navigation
 * and add, duplicate and remove buttons, then a scrollable column of toggles and text fields for
 * the route at routeIndex; scrollOffset shifts that column and maxScroll bounds it. Toggles and
 * list changes save at once through applyNow. Text edits only move pendingApplyAtMs forward, and
 * processPendingApply, run from method_25393, saves once that time passes; navigation, Done and
 * method_25419 flush a pending save first. Two autofill actions fill the server pattern from the
 * current session key and the chat id from the bot's getUpdates, the latter on a background thread
 * with its result handed back through field_22787.execute.
 */
package com.lanrelor.config;

import com.lanrelor.ChatSessionLogger;
import com.lanrelor.lang.LanguageService;
import com.lanrelor.net.TelegramRelayClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Every widget callback reads the route again through currentRoute() rather than holding the route
 * object, so a callback always writes to whichever route routeIndex points at when it fires.
 */
public class TelegramRoutesScreen extends class_437 {
    /**
     * Example: a keystroke at clock time 1000 sets the deadline to 1250; another at 1100 moves it
     * to 1350; the single save runs on the first method_25393 call at or after 1350.
     */
    private static final long AUTOSAVE_DEBOUNCE_MS = 250L;

    /**
     * Bottom strip kept out of the scroll area: Done sits at footerTop + 11, wheel events inside
     * it go straight to super, and the status line is drawn 10 pixels above it.
     */
    private static final int FOOTER_HEIGHT = 42;
    /**
     * One client shared by all instances for chat id lookups; connects time out after 8 seconds,
     * and each request sets its own 10 second limit in fetchTelegramChatId.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build();

    private final class_437 parent;
    /**
     * The config object passed in is edited in place and handed to saveAndApply on every save;
     * this class does not copy it.
     */
    private final LanreLorConfig workingCopy;

    /**
     * Position in workingCopy.telegram.routes; currentRoute clamps it into 0 to size - 1 whenever
     * the list is not empty.
     */
    private int routeIndex;

    /**
     * -1 means no save is pending; any other value is the clock time at which processPendingApply
     * saves.
     */
    private long pendingApplyAtMs = -1L;

    private class_4185 prevRouteButton;
    private class_4185 nextRouteButton;
    private class_4185 addRouteButton;
    private class_4185 duplicateRouteButton;
    private class_4185 removeRouteButton;
    private class_4185 routeEnabledButton;
    private class_4185 includePlayersButton;
    private class_4185 includeSystemButton;
    private class_4185 includeServerPrefixButton;
    private class_4185 routeMoreSaveButton;
    private class_4185 onlyTextButton;
    private class_4185 includeSlashCommandsButton;
    private class_4185 inboundEnabledButton;
    private class_4185 autofillServerButton;
    private class_4185 autofillChatIdButton;

    private class_342 serverPatternField;
    private class_342 chatIdField;
    private class_342 botTokenField;
    private class_342 inboundPrefixField;
    private class_342 routeAllowedSymbolsField;
    private class_342 includeRegexField;
    private class_342 excludeRegexField;

    /**
     * Tooltips for text fields, drawn by renderManualTextFieldTooltip rather than through
     * method_46436 as the buttons do. The LinkedHashMap keeps layout order, so the first hovered
     * field in that order wins.
     */
    private final Map<class_342, List<class_2561>> manualTooltips = new LinkedHashMap<>();
    /**
     * Every widget in the scrolling column, so applyScrollableVisibility can hide the ones shifted
     * out of the viewport.
     */
    private final List<class_339> scrollWidgets = new ArrayList<>();

    /**
     * Empty means no status line is drawn; setStatus replaces both message and color together.
     */
    private String routeStatusMessage = "";
    private int routeStatusColor = 0xFFFF7070;

    /**
     * Pixels the column is shifted up; kept between 0 and maxScroll, which is 0 when everything
     * fits.
     */
    private int scrollOffset;
    private int maxScroll;

    /**
     * Normalizes the config before any widget reads from it and guarantees a non-null routes list,
     * so the add button can call routes.add without a check.
     */
    public TelegramRoutesScreen(class_437 parent, LanreLorConfig workingCopy) {
        super(class_2561.method_43473());
        this.parent = parent;
        this.workingCopy = workingCopy;
        this.workingCopy.normalize();

        if (this.workingCopy.telegram.routes == null) {
            this.workingCopy.telegram.routes = new ArrayList<>();
        }

        this.routeIndex = 0;
    }

    @Override
    protected void method_25426() {
        // Both collections are refilled by this layout, so leftovers from the previous one are
        // dropped first.
        this.manualTooltips.clear();
        this.scrollWidgets.clear();

        int centerX = this.field_22789 / 2;
        // The column is 340 pixels wide and centered: with a width of 480, centerX is 240 and left
        // is 70, so widgets span 70 to 410.
        int left = centerX - 170;
        int footerTop = this.field_22790 - FOOTER_HEIGHT;
        int fixedButtonsY = 36;
        int scrollViewportTop = 84;

        this.prevRouteButton = method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.prev")), button -> {
            if (!hasRoutes()) {
                return;
            }
            // Adding size before % keeps the dividend non-negative, since Java's % keeps the sign:
            // with 3 routes and index 0, (0 - 1 + 3) % 3 = 2, so Prev from the first route wraps
            // to the last.
            this.routeIndex = (this.routeIndex - 1 + this.workingCopy.telegram.routes.size()) % this.workingCopy.telegram.routes.size();
            this.routeStatusMessage = "";
            // Edits already live in the route objects; flushing saves any pending ones now instead
            // of leaving them to the debounce after the layout is rebuilt.
            flushPendingApply();
            this.method_41843();
        }).method_46434(left, fixedButtonsY, 30, 20).method_46436(TooltipUtil.ofLang("tooltip.prev_route")).method_46431());

        this.nextRouteButton = method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.next")), button -> {
            if (!hasRoutes()) {
                return;
            }
            // Wraps forward: index 2 of 3 gives (2 + 1) % 3 = 0.
            this.routeIndex = (this.routeIndex + 1) % this.workingCopy.telegram.routes.size();
            this.routeStatusMessage = "";
            flushPendingApply();
            this.method_41843();
        }).method_46434(left + 34, fixedButtonsY, 30, 20).method_46436(TooltipUtil.ofLang("tooltip.next_route")).method_46431());

        this.addRouteButton = method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.add_route")), button -> {
            LanreLorConfig.TelegramRouteConfig route = new LanreLorConfig.TelegramRouteConfig();
            // A new route starts with the global bot token and is normalized before it joins the
            // list.
            route.botToken = this.workingCopy.telegram.botToken;
            route.normalize();
            this.workingCopy.telegram.routes.add(route);
            // Selects the new route, which is always appended at the end.
            this.routeIndex = this.workingCopy.telegram.routes.size() - 1;
            setStatus(LanguageService.tr("status.route_added"), 0xFF8EC07C);
            applyNow();
            this.method_41843();
        }).method_46434(left + 72, fixedButtonsY, 82, 20).method_46436(TooltipUtil.ofLang("tooltip.add_route")).method_46431());

        this.duplicateRouteButton = method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.duplicate_route")), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            // Inserts the copy right after the current route and selects it: at index 1 of 3 the
            // copy lands at 2, the old entry at 2 moves to 3, and routeIndex becomes 2.
            this.workingCopy.telegram.routes.add(this.routeIndex + 1, current.deepCopy());
            this.routeIndex++;
            setStatus(LanguageService.tr("status.route_duplicated"), 0xFF8EC07C);
            applyNow();
            this.method_41843();
        }).method_46434(left + 158, fixedButtonsY, 82, 20).method_46436(TooltipUtil.ofLang("tooltip.duplicate_route")).method_46431());

        this.removeRouteButton = method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.remove_route")), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            // After removing the last entry the index is pulled back one: index 2 of 3 becomes 1
            // of 2. Removing the only route gives Math.max(0, -1) = 0, currentRoute then returns
            // null and the route widgets are disabled.
            this.workingCopy.telegram.routes.remove(this.routeIndex);
            if (this.routeIndex >= this.workingCopy.telegram.routes.size()) {
                this.routeIndex = Math.max(0, this.workingCopy.telegram.routes.size() - 1);
            }
            setStatus(LanguageService.tr("status.route_removed"), 0xFF8EC07C);
            applyNow();
            this.method_41843();
        }).method_46434(left + 244, fixedButtonsY, 96, 20).method_46436(TooltipUtil.ofLang("tooltip.remove_route")).method_46431());

        // The column starts at 84 minus the scroll offset; fields advance 40 pixels to leave room
        // for the label drawn 12 above each, paired toggle rows advance 28.
        int y = scrollViewportTop - this.scrollOffset;
        // Used only for the widgets' starting values; a null route shows empty fields and off
        // labels.
        LanreLorConfig.TelegramRouteConfig route = currentRoute();
        this.routeEnabledButton = registerScrollable(method_37063(class_4185.method_46430(routeEnabledLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            // Each toggle flips its flag, relabels the button it belongs to and saves at once,
            // with no layout rebuild.
            current.enabled = !current.enabled;
            button.method_25355(routeEnabledLabel(current));
            applyNow();
        }).method_46434(left, y, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.route_enabled")).method_46431()));
        y += 40;

        this.serverPatternField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 258, 20, class_2561.method_43470(LanguageService.tr("label.server_pattern")))));
        this.serverPatternField.method_1880(200);
        this.serverPatternField.method_1852(route == null ? "" : route.serverPattern);
        this.serverPatternField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                // Stored trimmed and lowercased, so typing "  MyServer " stores "myserver" while
                // the field still shows what was typed.
                current.serverPattern = value.trim().toLowerCase(Locale.ROOT);
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.serverPatternField, TooltipUtil.lines("tooltip.server_pattern"));

        this.autofillServerButton = registerScrollable(method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.autofill_ip")), button -> autofillServerPattern())
            .method_46434(left + 262, y, 78, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.autofill_server_pattern"))
            .method_46431()));
        y += 40;

        this.chatIdField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 258, 20, class_2561.method_43470(LanguageService.tr("label.chat_id")))));
        this.chatIdField.method_1880(200);
        this.chatIdField.method_1852(route == null ? "" : route.chatId);
        this.chatIdField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                // Trimmed only; the case is kept.
                current.chatId = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.chatIdField, TooltipUtil.lines("tooltip.chat_id"));

        this.autofillChatIdButton = registerScrollable(method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.autofill_chat_id")), button -> autofillTelegramChatId())
            .method_46434(left + 262, y, 78, 20)
            .method_46436(TooltipUtil.ofLang("tooltip.autofill_chat_id"))
            .method_46431()));
        y += 40;

        this.botTokenField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(LanguageService.tr("label.route_bot_token")))));
        this.botTokenField.method_1880(512);
        this.botTokenField.method_1852(route == null ? "" : route.botToken);
        // Each route has its own token, which is also the one autofillTelegramChatId uses for its
        // lookup.
        this.botTokenField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                current.botToken = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.botTokenField, TooltipUtil.lines("tooltip.route_bot_token"));
        y += 40;

        this.includePlayersButton = registerScrollable(method_37063(class_4185.method_46430(includePlayersLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.includePlayerMessages = !current.includePlayerMessages;
            button.method_25355(includePlayersLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_players")).method_46431()));

        this.includeSystemButton = registerScrollable(method_37063(class_4185.method_46430(includeSystemLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.includeSystemMessages = !current.includeSystemMessages;
            button.method_25355(includeSystemLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_system")).method_46431()));

        y += 28;
        this.includeServerPrefixButton = registerScrollable(method_37063(class_4185.method_46430(includeServerPrefixLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.includeServerPrefix = !current.includeServerPrefix;
            button.method_25355(includeServerPrefixLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_server_prefix")).method_46431()));

        this.routeMoreSaveButton = registerScrollable(method_37063(class_4185.method_46430(routeMoreSaveLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.relayMoreSaveEnabled = !current.relayMoreSaveEnabled;
            button.method_25355(routeMoreSaveLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.route_more_save")).method_46431()));

        y += 28;
        this.onlyTextButton = registerScrollable(method_37063(class_4185.method_46430(onlyTextLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.onlyText = !current.onlyText;
            button.method_25355(onlyTextLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.only_text")).method_46431()));

        this.includeSlashCommandsButton = registerScrollable(method_37063(class_4185.method_46430(includeSlashCommandsLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.includeSlashCommands = !current.includeSlashCommands;
            button.method_25355(includeSlashCommandsLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_slash_commands")).method_46431()));

        y += 28;
        this.inboundEnabledButton = registerScrollable(method_37063(class_4185.method_46430(inboundEnabledLabel(route), button -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }

            current.inboundEnabled = !current.inboundEnabled;
            button.method_25355(inboundEnabledLabel(current));
            applyNow();
        }).method_46434(left, y, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.inbound_enabled")).method_46431()));
        y += 40;

        this.inboundPrefixField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(LanguageService.tr("label.inbound_prefix")))));
        this.inboundPrefixField.method_1880(80);
        this.inboundPrefixField.method_1852(route == null ? "" : route.inboundPrefix);
        this.inboundPrefixField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                // Stored exactly as typed, without trim, so leading or trailing spaces in the
                // prefix are kept.
                current.inboundPrefix = value;
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.inboundPrefixField, TooltipUtil.lines("tooltip.inbound_prefix"));
        y += 40;

        this.routeAllowedSymbolsField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(LanguageService.tr("label.route_allowed_symbols")))));
        this.routeAllowedSymbolsField.method_1880(4096);
        this.routeAllowedSymbolsField.method_1852(route == null ? "" : route.allowedSymbols);
        this.routeAllowedSymbolsField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                // Also stored untrimmed, so a space can be one of the allowed symbols.
                current.allowedSymbols = value;
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.routeAllowedSymbolsField, TooltipUtil.lines("tooltip.route_allowed_symbols"));
        y += 40;

        this.includeRegexField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(LanguageService.tr("label.include_regex")))));
        this.includeRegexField.method_1880(512);
        this.includeRegexField.method_1852(route == null ? "" : route.includeRegex);
        this.includeRegexField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                // Both regex fields are trimmed; the pattern text is stored as is, without
                // compiling it here.
                current.includeRegex = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.includeRegexField, TooltipUtil.lines("tooltip.include_regex"));
        y += 40;

        this.excludeRegexField = registerScrollable(method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(LanguageService.tr("label.exclude_regex")))));
        this.excludeRegexField.method_1880(512);
        this.excludeRegexField.method_1852(route == null ? "" : route.excludeRegex);
        this.excludeRegexField.method_1863(value -> {
            LanreLorConfig.TelegramRouteConfig current = currentRoute();
            if (current != null) {
                current.excludeRegex = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.excludeRegexField, TooltipUtil.lines("tooltip.exclude_regex"));

        // method_55443 is the field's bottom edge in shifted coordinates; adding scrollOffset back
        // gives the unscrolled bottom, plus 8 pixels of padding. Unscrolled, the exclude field
        // sits at y 488, so contentBottom is 488 + 20 + 8 = 516; with a height of 400, footerTop
        // is 358, the viewport ends at 348 and maxScroll is 168.
        int contentBottom = this.excludeRegexField.method_55443() + this.scrollOffset + 8;
        int contentViewportBottom = footerTop - 10;
        this.maxScroll = Math.max(0, contentBottom - contentViewportBottom);
        // A larger window or GUI scale can shrink maxScroll below the offset kept from before, so
        // the offset is clamped and the content laid out again.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
            this.method_41843();
            return;
        }
        // Runs before the visibility pass, so widgets outside the viewport end up inactive even
        // when a route exists.
        setRouteWidgetsEnabled(route != null);
        applyScrollableVisibility(scrollViewportTop, contentViewportBottom);

        method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.done")), button -> {
            // Pending text edits are saved before leaving, the same as in method_25419.
            flushPendingApply();
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parent);
            }
        }).method_46434(left, footerTop + 11, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.done")).method_46431());
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Debounced saves happen only on these calls, so the deadline is checked once per call
        // rather than by a timer.
        processPendingApply();
    }

    @Override
    public void method_25419() {
        // Flushes first so edits typed within the last debounce window are saved before returning
        // to the parent.
        flushPendingApply();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel events over the footer never scroll the column.
        if (mouseY >= this.field_22790 - FOOTER_HEIGHT) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (this.maxScroll > 0 && verticalAmount != 0.0) {
            // Each notch moves 24 pixels: a positive amount scrolls up, so at offset 30 one notch
            // up gives max(0, 6) = 6.
            int step = verticalAmount > 0 ? -24 : 24;
            int next = Math.max(0, Math.min(this.maxScroll, this.scrollOffset + step));
            // The layout is rebuilt only when the clamped offset actually changed; at either end
            // the event falls through to super.
            if (next != this.scrollOffset) {
                this.scrollOffset = next;
                this.method_41843();
                return true;
            }
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Background and footer band are drawn before super so widgets appear above them; text and
        // the tooltip come after so they sit on top.
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);

        int footerTop = this.field_22790 - FOOTER_HEIGHT;
        context.method_25294(0, footerTop, this.field_22789, this.field_22790, 0xCC181818);

        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int left = centerX - 170;

        context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.routes")), centerX, 14, 0xFFFFFFFF);

        if (hasRoutes()) {
            // Shows the 1-based position and the route count, so index 0 of 3 appears as 1 and 3.
            context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("label.route_index", String.valueOf(this.routeIndex + 1), String.valueOf(this.workingCopy.telegram.routes.size()))), centerX, 26, 0xFFD0D0D0);
        } else {
            context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("label.no_routes")), centerX, 26, 0xFFFFB4B4);
        }

        drawFieldLabel(context, this.serverPatternField, "label.server_pattern", left);
        drawFieldLabel(context, this.chatIdField, "label.chat_id", left);
        drawFieldLabel(context, this.botTokenField, "label.route_bot_token", left);
        drawFieldLabel(context, this.inboundPrefixField, "label.inbound_prefix", left);
        drawFieldLabel(context, this.routeAllowedSymbolsField, "label.route_allowed_symbols", left);
        drawFieldLabel(context, this.includeRegexField, "label.include_regex", left);
        drawFieldLabel(context, this.excludeRegexField, "label.exclude_regex", left);

        if (!this.routeStatusMessage.isBlank()) {
            // Drawn just above the footer, only while a status is set, in the color setStatus
            // gave.
            context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("label.route_status_message", this.routeStatusMessage)), left, footerTop - 10, this.routeStatusColor);
        }

        // Drawn last so the tooltip overlays labels and widgets.
        renderManualTextFieldTooltip(context, mouseX, mouseY);
    }

    /**
     * Fills the pattern from the session's server key with the same trim and lowercase as typing,
     * and saves through the debounce rather than at once.
     */
    private void autofillServerPattern() {
        LanreLorConfig.TelegramRouteConfig route = currentRoute();
        if (route == null) {
            return;
        }

        String serverKey = ChatSessionLogger.getCurrentServerKey();
        // A missing or blank key leaves the pattern unchanged and shows a red status.
        if (serverKey == null || serverKey.isBlank()) {
            setStatus(LanguageService.tr("status.autofill_ip_unavailable"), 0xFFFF7070);
            return;
        }

        route.serverPattern = serverKey.trim().toLowerCase(Locale.ROOT);
        this.serverPatternField.method_1852(route.serverPattern);
        setStatus(LanguageService.tr("status.autofill_ip_success", route.serverPattern), 0xFF8EC07C);
        scheduleApply();
    }

    /**
     * The route and its trimmed token are taken at click time; the lookup runs off the client
     * thread and its result is written to that same route object.
     */
    private void autofillTelegramChatId() {
        LanreLorConfig.TelegramRouteConfig route = currentRoute();
        if (route == null) {
            return;
        }

        String token = route.botToken == null ? "" : route.botToken.trim();
        if (token.isBlank()) {
            setStatus(LanguageService.tr("status.autofill_chat_id_missing_token"), 0xFFFF7070);
            return;
        }

        setStatus(LanguageService.tr("status.autofill_loading"), 0xFFE5C890);
        // supplyAsync runs fetchTelegramChatId on the common pool, and whenComplete can run on
        // that pool thread too, which is why the result goes through execute.
        CompletableFuture.supplyAsync(() -> fetchTelegramChatId(token))
            .whenComplete((chatId, error) -> {
                // With no field_22787 there is nowhere to hand the result to, so it is dropped.
                if (this.field_22787 == null) {
                    return;
                }

                // Results are applied back on the client thread
                this.field_22787.execute(() -> {
                    if (error != null) {
                        setStatus(LanguageService.tr("status.autofill_chat_id_failed", safeMessage(error)), 0xFFFF7070);
                        return;
                    }

                    if (chatId == null || chatId.isBlank()) {
                        setStatus(LanguageService.tr("status.autofill_chat_id_empty"), 0xFFFF7070);
                        return;
                    }

                    // The chat id goes to the route whose token found it. If the user switched
                    // routes in the meantime, the field shown now belongs to another route and is
                    // left alone.
                    LanreLorConfig.TelegramRouteConfig current = currentRoute();
                    // If every route was removed while the lookup ran, the result is dropped.
                    if (current == null) {
                        return;
                    }

                    route.chatId = chatId;
                    if (current == route) {
                        this.chatIdField.method_1852(chatId);
                    }
                    setStatus(LanguageService.tr("status.autofill_chat_id_success", chatId), 0xFF8EC07C);
                    scheduleApply();
                });
            });
    }

    /**
     * Asks getUpdates for the bot's recent updates with timeout=0, so Telegram answers right away
     * instead of long polling. Returns "" when there are no updates or none carries a chat id;
     * every failure is thrown as a RuntimeException, which completes the future exceptionally.
     */
    private String fetchTelegramChatId(String token) {
        try {
            // The token is placed in the path as Telegram's bot API expects.
            String endpoint = TelegramRelayClient.apiBase() + "/bot" + token + "/getUpdates?timeout=0";
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();

            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status of 300 or more fails with "HTTP <code>" before the body is parsed.
            if (response.statusCode() >= 300) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }

            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // A missing "ok" counts as false; the error text comes from "description" when
            // present.
            boolean ok = root.has("ok") && root.get("ok").getAsBoolean();
            if (!ok) {
                String description = root.has("description") ? root.get("description").getAsString() : "Telegram API error";
                throw new IllegalStateException(description);
            }

            // A missing or non-array "result" is treated as empty.
            JsonArray result = root.has("result") && root.get("result").isJsonArray()
                ? root.getAsJsonArray("result")
                : new JsonArray();

            if (result.isEmpty()) {
                return "";
            }

            // Newest updates come last, so search backwards
            for (int i = result.size() - 1; i >= 0; i--) {
                // Each update is checked from newest to oldest, and the first one that yields a
                // non-blank chat id wins.
                String chatId = extractChatId(result.get(i));
                if (chatId != null && !chatId.isBlank()) {
                    return chatId;
                }
            }

            return "";
        } catch (Exception exception) {
            // Wraps checked and unchecked failures alike, keeping the original message for the
            // status line.
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * Tries message, channel_post, edited_message and edited_channel_post in that order, then the
     * message inside callback_query. Returns null when the element is not an object or none of
     * them has chat.id.
     */
    private String extractChatId(JsonElement updateElement) {
        if (updateElement == null || !updateElement.isJsonObject()) {
            return null;
        }

        JsonObject update = updateElement.getAsJsonObject();

        String direct = extractChatIdFromContainer(update, "message");
        if (!isBlank(direct)) {
            return direct;
        }

        direct = extractChatIdFromContainer(update, "channel_post");
        if (!isBlank(direct)) {
            return direct;
        }

        direct = extractChatIdFromContainer(update, "edited_message");
        if (!isBlank(direct)) {
            return direct;
        }

        direct = extractChatIdFromContainer(update, "edited_channel_post");
        if (!isBlank(direct)) {
            return direct;
        }

        if (update.has("callback_query") && update.get("callback_query").isJsonObject()) {
            JsonObject callback = update.getAsJsonObject("callback_query");
            if (callback.has("message") && callback.get("message").isJsonObject()) {
                JsonObject message = callback.getAsJsonObject("message");
                if (message.has("chat") && message.get("chat").isJsonObject()) {
                    JsonObject chat = message.getAsJsonObject("chat");
                    if (chat.has("id")) {
                        // getAsString turns a numeric id into its decimal text.
                        return chat.get("id").getAsString();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Follows root[key].chat.id; any level that is missing or, for the first two, not an object
     * gives null.
     */
    private String extractChatIdFromContainer(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return null;
        }

        JsonObject msg = root.getAsJsonObject(key);
        if (!msg.has("chat") || !msg.get("chat").isJsonObject()) {
            return null;
        }

        JsonObject chat = msg.getAsJsonObject("chat");
        if (!chat.has("id")) {
            return null;
        }

        return chat.get("id").getAsString();
    }

    private void setStatus(String message, int color) {
        // Null becomes "" so the isBlank check during drawing never sees null.
        this.routeStatusMessage = message == null ? "" : message;
        this.routeStatusColor = color;
    }

    /**
     * Falls back to the exception's simple class name when it has no usable message, so the
     * failure status never shows an empty reason.
     */
    private String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return throwable.getClass().getSimpleName();
        }

        return message;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Hidden fields, those scrolled out of view, are skipped; the first hovered field draws its
     * tooltip and ends the loop, so at most one tooltip appears.
     */
    private void renderManualTextFieldTooltip(class_332 context, int mouseX, int mouseY) {
        for (Map.Entry<class_342, List<class_2561>> entry : this.manualTooltips.entrySet()) {
            class_342 field = entry.getKey();
            if (!field.field_22764) {
                continue;
            }

            if (isMouseOver(field, mouseX, mouseY)) {
                context.method_51434(this.field_22793, entry.getValue(), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * All four edges count as inside, since both comparisons on each axis are inclusive.
     */
    private boolean isMouseOver(class_339 widget, int mouseX, int mouseY) {
        return mouseX >= widget.method_46426()
            && mouseX <= widget.method_55442()
            && mouseY >= widget.method_46427()
            && mouseY <= widget.method_55443();
    }

    /**
     * The add button is left out, so a first route can always be created from an empty list. Text
     * fields get method_1888 as well as field_22763.
     */
    private void setRouteWidgetsEnabled(boolean enabled) {
        this.prevRouteButton.field_22763 = enabled;
        this.nextRouteButton.field_22763 = enabled;
        this.duplicateRouteButton.field_22763 = enabled;
        this.removeRouteButton.field_22763 = enabled;
        this.routeEnabledButton.field_22763 = enabled;
        this.includePlayersButton.field_22763 = enabled;
        this.includeSystemButton.field_22763 = enabled;
        this.includeServerPrefixButton.field_22763 = enabled;
        this.routeMoreSaveButton.field_22763 = enabled;
        this.onlyTextButton.field_22763 = enabled;
        this.includeSlashCommandsButton.field_22763 = enabled;
        this.inboundEnabledButton.field_22763 = enabled;
        this.autofillServerButton.field_22763 = enabled;
        this.autofillChatIdButton.field_22763 = enabled;

        this.serverPatternField.method_1888(enabled);
        this.chatIdField.method_1888(enabled);
        this.botTokenField.method_1888(enabled);
        this.inboundPrefixField.method_1888(enabled);
        this.routeAllowedSymbolsField.method_1888(enabled);
        this.includeRegexField.method_1888(enabled);
        this.excludeRegexField.method_1888(enabled);

        this.serverPatternField.field_22763 = enabled;
        this.chatIdField.field_22763 = enabled;
        this.botTokenField.field_22763 = enabled;
        this.inboundPrefixField.field_22763 = enabled;
        this.routeAllowedSymbolsField.field_22763 = enabled;
        this.includeRegexField.field_22763 = enabled;
        this.excludeRegexField.field_22763 = enabled;
    }

    private boolean hasRoutes() {
        return this.workingCopy.telegram.routes != null && !this.workingCopy.telegram.routes.isEmpty();
    }

    /**
     * Clamps routeIndex into range and normalizes the selected route on every call, so each change
     * listener normalizes the route it writes to. Returns null when the list is empty or the entry
     * itself is null.
     */
    private LanreLorConfig.TelegramRouteConfig currentRoute() {
        if (!hasRoutes()) {
            return null;
        }

        if (this.routeIndex < 0) {
            this.routeIndex = 0;
        }

        if (this.routeIndex >= this.workingCopy.telegram.routes.size()) {
            this.routeIndex = this.workingCopy.telegram.routes.size() - 1;
        }

        LanreLorConfig.TelegramRouteConfig route = this.workingCopy.telegram.routes.get(this.routeIndex);
        if (route != null) {
            route.normalize();
        }

        return route;
    }

    private class_2561 routeEnabledLabel(LanreLorConfig.TelegramRouteConfig route) {
        // A null route shows the off state; the other seven label builders below follow the same
        // shape with their own flag and key.
        boolean enabled = route != null && route.enabled;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.route_enabled", value));
    }

    private class_2561 includePlayersLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.includePlayerMessages;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.include_players", value));
    }

    private class_2561 includeSystemLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.includeSystemMessages;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.include_system", value));
    }

    private class_2561 includeServerPrefixLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.includeServerPrefix;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.include_server_prefix", value));
    }

    private class_2561 routeMoreSaveLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.relayMoreSaveEnabled;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("label.route_more_save", value));
    }

    private class_2561 onlyTextLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.onlyText;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.only_text", value));
    }

    private class_2561 inboundEnabledLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.inboundEnabled;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.inbound_enabled", value));
    }

    private class_2561 includeSlashCommandsLabel(LanreLorConfig.TelegramRouteConfig route) {
        boolean enabled = route != null && route.includeSlashCommands;
        String value = enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
        return class_2561.method_43470(LanguageService.tr("button.include_slash_commands", value));
    }

    /**
     * Returns the widget so registering stays part of the same assignment expression.
     */
    private <T extends class_339> T registerScrollable(T widget) {
        this.scrollWidgets.add(widget);
        return widget;
    }

    private void applyScrollableVisibility(int viewportTop, int viewportBottom) {
        for (class_339 widget : this.scrollWidgets) {
            // A widget counts as visible when any part of it overlaps the viewport: with the
            // viewport ending at 348, a field at y 340 with its bottom at 360 still shows.
            boolean visible = widget.method_55443() >= viewportTop && widget.method_46427() <= viewportBottom;
            widget.field_22764 = visible;
            if (!visible) {
                // Hidden widgets are made inactive; visible buttons keep the state
                // setRouteWidgetsEnabled gave them.
                widget.field_22763 = false;
            }

            // Text fields follow visibility for both flags, so a visible field is editable again
            // while there is a route to write to.
            if (widget instanceof class_342 field) {
                field.method_1888(visible && hasRoutes());
                field.field_22763 = visible && hasRoutes();
            }
        }
    }

    /**
     * Labels go 12 pixels above their field and are skipped for hidden fields, so a scrolled-out
     * field leaves no stray label.
     */
    private void drawFieldLabel(class_332 context, class_342 field, String key, int x) {
        if (field == null || !field.field_22764) {
            return;
        }

        context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr(key)), x, field.method_46427() - 12, 0xFFC8C8C8);
    }

    private void scheduleApply() {
        // Each call replaces the deadline, so a burst of edits leads to one save, 250 milliseconds
        // after the last.
        this.pendingApplyAtMs = class_156.method_658() + AUTOSAVE_DEBOUNCE_MS;
    }

    private void processPendingApply() {
        if (this.pendingApplyAtMs < 0L) {
            return;
        }

        if (class_156.method_658() < this.pendingApplyAtMs) {
            return;
        }

        // The marker is reset before saving so the same deadline cannot trigger a second save.
        this.pendingApplyAtMs = -1L;
        applyNow();
    }

    /**
     * Saves at once regardless of the deadline, but only when an edit is pending.
     */
    private void flushPendingApply() {
        if (this.pendingApplyAtMs < 0L) {
            return;
        }

        this.pendingApplyAtMs = -1L;
        applyNow();
    }

    private void applyNow() {
        // Normalizes the whole config, not only the current route, before every save.
        this.workingCopy.normalize();
        LanreLorModMenu.saveAndApply(this.workingCopy);
    }
}
