/*
 * Edits the Discord routes in a LanreLorConfig working copy, one route at a time, and sends every
 * change back through LanreLorModMenu.saveAndApply. method_25426 builds a fixed row of route
 * navigation buttons, then a column of toggle buttons and text fields for the route at routeIndex,
 * shifted up by scrollOffset and hidden once they leave the band between header and footer.
 * Toggles and structural edits (add, duplicate, remove) save at once through applyNow. Text edits
 * only set a deadline that method_25393 checks each tick, so typing is saved once 250 ms have
 * passed since the last keystroke. A pending save is flushed before switching route, pressing Done
 * or closing, and each field and toggle handler looks the route up again through currentRoute.
 */
package com.lanrelor.config;

import static com.lanrelor.lang.LanguageService.tr;

import com.lanrelor.ChatSessionLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Holds no route data of its own: workingCopy is the caller's object, and routeIndex, scrollOffset
 * and the pending deadline are the only view state that survives a relayout.
 */
public class DiscordRoutesScreen extends class_437 {
    /**
     * Delay after the last text edit before it is saved; each new edit pushes the deadline back by
     * this amount.
     */
    private static final long AUTOSAVE_DEBOUNCE_MS = 250L;
    /**
     * Height of the bottom band that holds the Done button; layout, render and scroll handling all
     * take footerTop as screen height minus this.
     */
    private static final int FOOTER_HEIGHT = 42;
    private static final Pattern CHANNEL_LINK_PATTERN = Pattern.compile("https?://(?:canary\\.|ptb\\.)?discord\\.com/channels/(?:@me|\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a channel mention such as <#222>, with group 1 holding the digits.
     */
    private static final Pattern CHANNEL_MENTION_PATTERN = Pattern.compile("<#(\\d+)>");
    /**
     * A bare id must be 8 to 30 digits and nothing else; shorter numbers fall through to the
     * mention and link patterns.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("^\\d{8,30}$");

    /**
     * Screen shown again when this one closes through Done or method_25419.
     */
    private final class_437 parent;
    /**
     * Edited in place: the constructor keeps the caller's reference, and applyNow normalizes and
     * saves this same object.
     */
    private final LanreLorConfig workingCopy;

    /**
     * Position of the edited route in workingCopy.discord.routes; currentRoute clamps it into
     * range before use.
     */
    private int routeIndex;
    /**
     * Time at which a debounced save is due, or -1 when none is pending; scheduleApply sets it,
     * processPendingApply and flushPendingApply clear it.
     */
    private long pendingApplyAtMs = -1L;

    /**
     * Header buttons stay at a fixed height and are not registered as scrollable.
     */
    private class_4185 prevRouteButton;
    private class_4185 nextRouteButton;
    private class_4185 addRouteButton;
    private class_4185 duplicateRouteButton;
    private class_4185 removeRouteButton;

    /**
     * Each toggle flips one boolean on the current route, refreshes its own label and saves at
     * once.
     */
    private class_4185 routeEnabledButton;
    private class_4185 includePlayersButton;
    private class_4185 includeSystemButton;
    private class_4185 includeServerPrefixButton;
    private class_4185 routeMoreSaveButton;
    private class_4185 onlyTextButton;
    private class_4185 includeSlashCommandsButton;
    private class_4185 inboundEnabledButton;
    private class_4185 autofillServerButton;
    private class_4185 autofillChannelButton;

    /**
     * Each field's listener writes into the current route and schedules a debounced save instead
     * of saving per keystroke.
     */
    private class_342 serverPatternField;
    private class_342 channelIdField;
    private class_342 botTokenField;
    private class_342 inboundPrefixField;
    private class_342 routeAllowedSymbolsField;
    private class_342 includeRegexField;
    private class_342 excludeRegexField;

    /**
     * Tooltips for the text fields, drawn by renderManualTextFieldTooltip; insertion order decides
     * which field is checked first.
     */
    private final Map<class_342, List<class_2561>> manualTooltips = new LinkedHashMap<>();
    /**
     * Widgets inside the scrolling region, whose visibility applyScrollableVisibility updates
     * after each layout.
     */
    private final List<class_339> scrollWidgets = new ArrayList<>();
    /**
     * Status line drawn above the footer; an empty or blank value draws nothing. Prev and Next
     * clear it.
     */
    private String routeStatusMessage = "";
    /**
     * ARGB colour of the status line; the code uses 0xFF8EC07C for success and 0xFFFF7070 for
     * failure.
     */
    private int routeStatusColor = 0xFFFF7070;

    /**
     * Pixel amount the content is shifted up. It is kept between 0 and maxScroll by the scroll
     * handler and by each layout.
     */
    private int scrollOffset;
    /**
     * Recomputed in each layout as how far the unscrolled content bottom reaches past the visible
     * band; 0 when everything fits.
     */
    private int maxScroll;

    /**
     * Normalizes the working copy and replaces a null route list with an empty one, so later code
     * can call size() and add() on it without null checks.
     */
    public DiscordRoutesScreen(class_437 parent, LanreLorConfig workingCopy) {
        super(class_2561.method_43473());
        this.parent = parent;
        this.workingCopy = workingCopy;
        this.workingCopy.normalize();
        if (this.workingCopy.discord.routes == null) {
            this.workingCopy.discord.routes = new ArrayList<>();
        }
        this.routeIndex = 0;
    }

    /**
     * Builds the whole layout from scratch; it runs again through method_41843 after each route
     * switch, structural edit and scroll, so widget contents come from workingCopy, routeIndex and
     * scrollOffset rather than from earlier widgets.
     */
    @Override
    protected void method_25426() {
        // Both registries are rebuilt below; without clearing, widgets from the previous layout
        // would still get tooltips and visibility updates.
        this.manualTooltips.clear();
        this.scrollWidgets.clear();

        // Content is a 340-pixel column centred on the screen.
        int left = this.field_22789 / 2 - 170;
        int footerTop = this.field_22790 - FOOTER_HEIGHT;
        // Scrolled content starts at 84 and header buttons sit at 36, leaving room for the title
        // at 14 and the route counter at 26 drawn in method_25394.
        int contentTop = 84;
        int y = 36;

        this.prevRouteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.prev")), button -> {
            if (!hasRoutes()) {
                return;
            }
            // Size is added before the modulo so stepping back from the first route wraps to the
            // last: with 3 routes, index 0 becomes (0 - 1 + 3) % 3 = 2.
            this.routeIndex = (this.routeIndex - 1 + this.workingCopy.discord.routes.size()) % this.workingCopy.discord.routes.size();
            this.routeStatusMessage = "";
            // Text edits were already written into the old route object, so the flush only saves
            // them before the relayout fills the fields from the new route.
            flushPendingApply();
            method_41843();
        }).method_46434(left, y, 30, 20).method_46436(TooltipUtil.ofLang("tooltip.prev_route")).method_46431());

        this.nextRouteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.next")), button -> {
            if (!hasRoutes()) {
                return;
            }
            // Wraps past the end: with 3 routes, index 2 becomes 3 % 3 = 0.
            this.routeIndex = (this.routeIndex + 1) % this.workingCopy.discord.routes.size();
            this.routeStatusMessage = "";
            flushPendingApply();
            method_41843();
        }).method_46434(left + 34, y, 30, 20).method_46436(TooltipUtil.ofLang("tooltip.next_route")).method_46431());

        this.addRouteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.add_route")), button -> {
            // A new route starts with the global bot token, is normalized, appended and selected.
            LanreLorConfig.DiscordRouteConfig newRoute = new LanreLorConfig.DiscordRouteConfig();
            newRoute.botToken = this.workingCopy.discord.botToken;
            newRoute.normalize();
            this.workingCopy.discord.routes.add(newRoute);
            this.routeIndex = this.workingCopy.discord.routes.size() - 1;
            setStatus(tr("status.route_added"), 0xFF8EC07C);
            applyNow();
            method_41843();
        }).method_46434(left + 72, y, 82, 20).method_46436(TooltipUtil.ofLang("tooltip.add_route")).method_46431());

        this.duplicateRouteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.duplicate_route")), button -> {
            LanreLorConfig.DiscordRouteConfig route = currentRoute();
            if (route == null) {
                return;
            }
            // The deep copy is inserted right after its source and selected, so further edits
            // change the copy and leave the original as it was.
            this.workingCopy.discord.routes.add(this.routeIndex + 1, route.deepCopy());
            this.routeIndex++;
            setStatus(tr("status.route_duplicated"), 0xFF8EC07C);
            applyNow();
            method_41843();
        }).method_46434(left + 158, y, 82, 20).method_46436(TooltipUtil.ofLang("tooltip.duplicate_route")).method_46431());

        this.removeRouteButton = this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.remove_route")), button -> {
            LanreLorConfig.DiscordRouteConfig route = currentRoute();
            if (route == null) {
                return;
            }
            // The index is pulled back only when it now points past the end: removing index 2 of 3
            // leaves size 2, so it becomes 1; removing the only route gives max(0, -1) = 0 with an
            // empty list.
            this.workingCopy.discord.routes.remove(this.routeIndex);
            if (this.routeIndex >= this.workingCopy.discord.routes.size()) {
                this.routeIndex = Math.max(0, this.workingCopy.discord.routes.size() - 1);
            }
            setStatus(tr("status.route_removed"), 0xFF8EC07C);
            applyNow();
            method_41843();
        }).method_46434(left + 244, y, 96, 20).method_46436(TooltipUtil.ofLang("tooltip.remove_route")).method_46431());

        // Scrollable content starts at contentTop and moves up by scrollOffset; widgets pushed
        // above contentTop are hidden later by applyScrollableVisibility.
        y = contentTop - this.scrollOffset;
        // Null when there are no routes; every widget is still created, with empty text and off
        // labels, so the fields used in render and setRouteWidgetsEnabled exist.
        LanreLorConfig.DiscordRouteConfig route = currentRoute();

        // The captured route may be null if no route existed at layout time, so the handler looks
        // the route up again when clicked.
        this.routeEnabledButton = registerScrollable(this.method_37063(class_4185.method_46430(routeEnabledLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.enabled = !current.enabled;
            button.method_25355(routeEnabledLabel(current));
            applyNow();
        }).method_46434(left, y, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.route_enabled")).method_46431()));
        y += 28;

        this.serverPatternField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 258, 20, class_2561.method_43470(tr("label.server_pattern")))));
        this.serverPatternField.method_1880(200);
        // The text is set before the change listener is attached, so filling the field from the
        // route does not schedule a save.
        this.serverPatternField.method_1852(route == null ? "" : route.serverPattern);
        this.serverPatternField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                // Stored trimmed and lower-cased with Locale.ROOT, the same form
                // autofillServerPattern writes, so the saved value can differ from the text shown
                // until the next layout.
                current.serverPattern = value.trim().toLowerCase(Locale.ROOT);
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.serverPatternField, TooltipUtil.lines("tooltip.server_pattern"));

        // Sits to the right of the field, 262 + 78 = 340 pixels, matching the column width.
        this.autofillServerButton = registerScrollable(this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.autofill_ip")), button -> autofillServerPattern())
                .method_46434(left + 262, y, 78, 20)
                .method_46436(TooltipUtil.ofLang("tooltip.autofill_server_pattern"))
                .method_46431()));
        y += 32;

        this.channelIdField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 258, 20, class_2561.method_43470(tr("label.channel_id")))));
        this.channelIdField.method_1880(200);
        this.channelIdField.method_1852(route == null ? "" : route.channelId);
        this.channelIdField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                // Typed text is only trimmed; only the autofill button turns mentions and links
                // into an id through extractChannelId.
                current.channelId = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.channelIdField, TooltipUtil.lines("tooltip.channel_id"));

        this.autofillChannelButton = registerScrollable(this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.autofill_channel_id")), button -> autofillDiscordChannelId())
                .method_46434(left + 262, y, 78, 20)
                .method_46436(TooltipUtil.ofLang("tooltip.autofill_channel_id"))
                .method_46431()));
        y += 32;

        this.botTokenField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(tr("label.route_bot_token")))));
        // Token text may be up to 512 characters, longer than the 200 allowed for the pattern and
        // channel fields.
        this.botTokenField.method_1880(512);
        this.botTokenField.method_1852(route == null ? "" : route.botToken);
        this.botTokenField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                current.botToken = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.botTokenField, TooltipUtil.lines("tooltip.route_bot_token"));
        y += 34;

        // Toggles are laid out two per row, 166 pixels wide with an 8-pixel gap, which fills the
        // 340-pixel column.
        this.includePlayersButton = registerScrollable(this.method_37063(class_4185.method_46430(includePlayersLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.includePlayerMessages = !current.includePlayerMessages;
            button.method_25355(includePlayersLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_players")).method_46431()));

        this.includeSystemButton = registerScrollable(this.method_37063(class_4185.method_46430(includeSystemLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.includeSystemMessages = !current.includeSystemMessages;
            button.method_25355(includeSystemLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_system")).method_46431()));
        y += 28;

        this.includeServerPrefixButton = registerScrollable(this.method_37063(class_4185.method_46430(includeServerPrefixLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.includeServerPrefix = !current.includeServerPrefix;
            button.method_25355(includeServerPrefixLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_server_prefix")).method_46431()));

        this.routeMoreSaveButton = registerScrollable(this.method_37063(class_4185.method_46430(routeMoreSaveLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.relayMoreSaveEnabled = !current.relayMoreSaveEnabled;
            button.method_25355(routeMoreSaveLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.route_more_save")).method_46431()));
        y += 28;

        this.onlyTextButton = registerScrollable(this.method_37063(class_4185.method_46430(onlyTextLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.onlyText = !current.onlyText;
            button.method_25355(onlyTextLabel(current));
            applyNow();
        }).method_46434(left, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.only_text")).method_46431()));

        this.includeSlashCommandsButton = registerScrollable(this.method_37063(class_4185.method_46430(includeSlashCommandsLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.includeSlashCommands = !current.includeSlashCommands;
            button.method_25355(includeSlashCommandsLabel(current));
            applyNow();
        }).method_46434(left + 174, y, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.include_slash_commands")).method_46431()));
        y += 28;

        this.inboundEnabledButton = registerScrollable(this.method_37063(class_4185.method_46430(inboundEnabledLabel(route), button -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current == null) {
                return;
            }
            current.inboundEnabled = !current.inboundEnabled;
            button.method_25355(inboundEnabledLabel(current));
            applyNow();
        }).method_46434(left, y, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.inbound_enabled")).method_46431()));
        y += 32;

        this.inboundPrefixField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(tr("label.inbound_prefix")))));
        this.inboundPrefixField.method_1880(80);
        this.inboundPrefixField.method_1852(route == null ? "" : route.inboundPrefix);
        this.inboundPrefixField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                // Unlike the other fields, the prefix and allowed symbols are stored untrimmed, so
                // leading and trailing spaces are kept.
                current.inboundPrefix = value;
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.inboundPrefixField, TooltipUtil.lines("tooltip.inbound_prefix"));
        y += 32;

        this.routeAllowedSymbolsField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(tr("label.route_allowed_symbols")))));
        // Allowed symbols may be up to 4096 characters long.
        this.routeAllowedSymbolsField.method_1880(4096);
        this.routeAllowedSymbolsField.method_1852(route == null ? "" : route.allowedSymbols);
        this.routeAllowedSymbolsField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                current.allowedSymbols = value;
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.routeAllowedSymbolsField, TooltipUtil.lines("tooltip.route_allowed_symbols"));
        y += 32;

        this.includeRegexField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(tr("label.include_regex")))));
        this.includeRegexField.method_1880(512);
        this.includeRegexField.method_1852(route == null ? "" : route.includeRegex);
        this.includeRegexField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                // The pattern is trimmed but not compiled or checked on this screen.
                current.includeRegex = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.includeRegexField, TooltipUtil.lines("tooltip.include_regex"));
        y += 32;

        this.excludeRegexField = registerScrollable(this.method_37063(new class_342(this.field_22793, left, y, 340, 20, class_2561.method_43470(tr("label.exclude_regex")))));
        this.excludeRegexField.method_1880(512);
        this.excludeRegexField.method_1852(route == null ? "" : route.excludeRegex);
        this.excludeRegexField.method_1863(value -> {
            LanreLorConfig.DiscordRouteConfig current = currentRoute();
            if (current != null) {
                current.excludeRegex = value.trim();
                scheduleApply();
            }
        });
        this.manualTooltips.put(this.excludeRegexField, TooltipUtil.lines("tooltip.exclude_regex"));

        // Adding scrollOffset back gives the unscrolled bottom edge (method_55443) of the last
        // field plus an 8-pixel margin, so maxScroll does not depend on the current scroll. With a
        // screen 400 high the exclude field spans 422 to 442, contentBottom is 450, footerTop 358,
        // visibleBottom 348 and maxScroll 102.
        int contentBottom = this.excludeRegexField.method_55443() + this.scrollOffset + 8;
        // The visible band ends 10 pixels above the footer, on the line where the status message
        // is drawn.
        int visibleBottom = footerTop - 10;
        this.maxScroll = Math.max(0, contentBottom - visibleBottom);
        // A larger window or GUI scale can shrink maxScroll below the offset kept from before, so
        // the offset is clamped and the content laid out again.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
            method_41843();
            // The nested layout has already built everything, so the rest of this pass is skipped.
            return;
        }

        // This runs before applyScrollableVisibility, which then leaves hidden widgets inactive
        // and makes fields editable only when visible and routes exist.
        setRouteWidgetsEnabled(route != null);
        applyScrollableVisibility(contentTop, visibleBottom);

        // Done sits in the footer and is not registered as scrollable, so it never moves or hides;
        // it saves any pending edit before returning to the parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("button.done")), button -> {
            flushPendingApply();
            if (this.field_22787 != null) {
                this.field_22787.method_1507(this.parent);
            }
        }).method_46434(left, footerTop + 11, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.done")).method_46431());
    }

    /**
     * Drives the debounced save, so text edits reach saveAndApply only on a tick of this screen or
     * through a flush.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        processPendingApply();
    }

    /**
     * A text edit made within the last 250 ms is saved before control returns to the parent
     * screen.
     */
    @Override
    public void method_25419() {
        flushPendingApply();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Scrolls content by 24 pixels per event, only with the pointer above the footer, room to
     * scroll and a nonzero vertical amount; otherwise the event goes to super. A positive amount
     * lowers the offset. With offset 90 and maxScroll 102, a negative amount gives min(102, 114) =
     * 102; another negative amount changes nothing, so super handles it.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (mouseY >= this.field_22790 - FOOTER_HEIGHT) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (this.maxScroll <= 0 || verticalAmount == 0.0D) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        int delta = verticalAmount > 0.0D ? -24 : 24;
        int next = Math.max(0, Math.min(this.maxScroll, this.scrollOffset + delta));
        if (next == this.scrollOffset) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        this.scrollOffset = next;
        // Widgets get their positions only during layout, so a new offset needs a full relayout
        // rather than moving widgets one by one.
        method_41843();
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Backdrop gradient and footer band are drawn before super so the widgets appear over
        // them.
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
        int footerTop = this.field_22790 - FOOTER_HEIGHT;
        context.method_25294(0, footerTop, this.field_22789, this.field_22790, 0xCC181818);

        super.method_25394(context, mouseX, mouseY, delta);

        int left = this.field_22789 / 2 - 170;
        int centerX = this.field_22789 / 2;
        context.method_27534(this.field_22793, class_2561.method_43470(tr("screen.title.discord_routes")), centerX, 14, 0xFFFFFFFF);

        if (hasRoutes()) {
            // The counter is 1-based: routeIndex 0 with 3 routes shows 1 and 3.
            context.method_27534(this.field_22793,
                    class_2561.method_43470(tr("label.route_index", String.valueOf(this.routeIndex + 1), String.valueOf(this.workingCopy.discord.routes.size()))),
                    centerX,
                    26,
                    0xFFD0D0D0);
        } else {
            context.method_27534(this.field_22793, class_2561.method_43470(tr("label.no_routes")), centerX, 26, 0xFFFFB4B4);
        }

        // Labels are drawn 12 pixels above each field and only while it is visible, so
        // scrolled-out fields leave no labels behind.
        drawFieldLabel(context, this.serverPatternField, "label.server_pattern", left);
        drawFieldLabel(context, this.channelIdField, "label.channel_id", left);
        drawFieldLabel(context, this.botTokenField, "label.route_bot_token", left);
        drawFieldLabel(context, this.inboundPrefixField, "label.inbound_prefix", left);
        drawFieldLabel(context, this.routeAllowedSymbolsField, "label.route_allowed_symbols", left);
        drawFieldLabel(context, this.includeRegexField, "label.include_regex", left);
        drawFieldLabel(context, this.excludeRegexField, "label.exclude_regex", left);

        // The status is drawn at footerTop - 10, where the visible band ends, below the last
        // visible field.
        if (!this.routeStatusMessage.isBlank()) {
            context.method_27535(this.field_22793,
                    class_2561.method_43470(tr("label.route_status_message", this.routeStatusMessage)),
                    left,
                    footerTop - 10,
                    this.routeStatusColor);
        }
        // Field tooltips are drawn last, after widgets, labels and status.
        renderManualTextFieldTooltip(context, mouseX, mouseY);
    }

    /**
     * Copies ChatSessionLogger.getCurrentServerKey() into the current route in the trimmed
     * lower-case form the field listener also uses, and mirrors it in the field.
     */
    private void autofillServerPattern() {
        LanreLorConfig.DiscordRouteConfig route = currentRoute();
        if (route == null) {
            return;
        }

        String serverKey = ChatSessionLogger.getCurrentServerKey();
        // A null or blank key leaves the route unchanged and reports failure in red.
        if (serverKey == null || serverKey.isBlank()) {
            setStatus(tr("status.autofill_ip_unavailable"), 0xFFFF7070);
            return;
        }

        route.serverPattern = serverKey.trim().toLowerCase(Locale.ROOT);
        this.serverPatternField.method_1852(route.serverPattern);
        setStatus(tr("status.autofill_ip_success", route.serverPattern), 0xFF8EC07C);
        scheduleApply();
    }

    /**
     * Reads the clipboard text, extracts a channel id and stores it in the current route; without
     * a route or clipboard handle it returns without a status message.
     */
    private void autofillDiscordChannelId() {
        LanreLorConfig.DiscordRouteConfig route = currentRoute();
        if (route == null || this.field_22787 == null || this.field_22787.field_1774 == null) {
            return;
        }

        String clipboard = this.field_22787.field_1774.method_1460();
        String parsed = extractChannelId(clipboard);
        // When nothing parses, the route's channel id is left as it was and only a red status is
        // shown.
        if (parsed == null || parsed.isBlank()) {
            setStatus(tr("status.autofill_channel_id_failed"), 0xFFFF7070);
            return;
        }

        route.channelId = parsed;
        this.channelIdField.method_1852(parsed);
        setStatus(tr("status.autofill_channel_id_success", parsed), 0xFF8EC07C);
        scheduleApply();
    }

    /**
     * Tries three forms in order and returns the first match: a bare 8 to 30 digit id, a <#id>
     * mention anywhere in the text, then a channel link anywhere in the text. For example "see
     * <#222333444> here" gives 222333444, while "1234567" has only 7 digits and matches nothing,
     * so null. Null or blank input also returns null.
     */
    private String extractChannelId(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isBlank()) {
            return null;
        }
        // matches() needs the whole trimmed text to be digits, whereas the mention and link checks
        // use find() and accept text around them.
        if (NUMERIC_PATTERN.matcher(trimmed).matches()) {
            return trimmed;
        }

        Matcher mention = CHANNEL_MENTION_PATTERN.matcher(trimmed);
        if (mention.find()) {
            return mention.group(1);
        }

        Matcher link = CHANNEL_LINK_PATTERN.matcher(trimmed);
        if (link.find()) {
            return link.group(1);
        }

        return null;
    }

    /**
     * Null becomes an empty message, which render treats as no status.
     */
    private void setStatus(String message, int color) {
        this.routeStatusMessage = message == null ? "" : message;
        this.routeStatusColor = color;
    }

    /**
     * Shows the tooltip of the first visible field under the pointer, in insertion order, and
     * returns so at most one is drawn per frame; hidden fields are skipped so a scrolled-out field
     * shows none.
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
     * Bounds are inclusive on all four sides.
     */
    private boolean isMouseOver(class_339 widget, int mouseX, int mouseY) {
        return mouseX >= widget.method_46426() && mouseX <= widget.method_55442() && mouseY >= widget.method_46427() && mouseY <= widget.method_55443();
    }

    /**
     * Switches the header buttons except Add, and every route widget, by whether a route is
     * selected; Add is left alone so an empty list can still get its first route.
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
        this.autofillChannelButton.field_22763 = enabled;

        this.serverPatternField.method_1888(enabled);
        this.channelIdField.method_1888(enabled);
        this.botTokenField.method_1888(enabled);
        this.inboundPrefixField.method_1888(enabled);
        this.routeAllowedSymbolsField.method_1888(enabled);
        this.includeRegexField.method_1888(enabled);
        this.excludeRegexField.method_1888(enabled);

        this.serverPatternField.field_22763 = enabled;
        this.channelIdField.field_22763 = enabled;
        this.botTokenField.field_22763 = enabled;
        this.inboundPrefixField.field_22763 = enabled;
        this.routeAllowedSymbolsField.field_22763 = enabled;
        this.includeRegexField.field_22763 = enabled;
        this.excludeRegexField.field_22763 = enabled;
    }

    /**
     * True only when the list exists and holds at least one entry.
     */
    private boolean hasRoutes() {
        return this.workingCopy.discord.routes != null && !this.workingCopy.discord.routes.isEmpty();
    }

    /**
     * Clamps routeIndex into range as a side effect and normalizes the chosen route on every call,
     * so handlers always edit a normalized route; index 5 with 3 routes becomes 2. Returns null
     * with no routes, and a null list element is returned without normalizing.
     */
    private LanreLorConfig.DiscordRouteConfig currentRoute() {
        if (!hasRoutes()) {
            return null;
        }
        if (this.routeIndex < 0) {
            this.routeIndex = 0;
        }
        if (this.routeIndex >= this.workingCopy.discord.routes.size()) {
            this.routeIndex = this.workingCopy.discord.routes.size() - 1;
        }
        LanreLorConfig.DiscordRouteConfig route = this.workingCopy.discord.routes.get(this.routeIndex);
        if (route != null) {
            route.normalize();
        }
        return route;
    }

    /**
     * A null route shows as off; the label helpers below follow the same pattern with their own
     * flag and text key.
     */
    private class_2561 routeEnabledLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.enabled;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.route_enabled", value));
    }

    private class_2561 includePlayersLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.includePlayerMessages;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.include_players", value));
    }

    private class_2561 includeSystemLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.includeSystemMessages;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.include_system", value));
    }

    private class_2561 includeServerPrefixLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.includeServerPrefix;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.include_server_prefix", value));
    }

    private class_2561 routeMoreSaveLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.relayMoreSaveEnabled;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("label.route_more_save", value));
    }

    private class_2561 onlyTextLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.onlyText;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.only_text", value));
    }

    private class_2561 inboundEnabledLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.inboundEnabled;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.inbound_enabled", value));
    }

    private class_2561 includeSlashCommandsLabel(LanreLorConfig.DiscordRouteConfig route) {
        boolean enabled = route != null && route.includeSlashCommands;
        String value = enabled ? tr("state.on") : tr("state.off");
        return class_2561.method_43470(tr("button.include_slash_commands", value));
    }

    /**
     * Returns its argument so registration can wrap the method_37063 call inline.
     */
    private <T extends class_339> T registerScrollable(T widget) {
        this.scrollWidgets.add(widget);
        return widget;
    }

    /**
     * A widget counts as visible when any part overlaps contentTop..contentBottom, so partly cut
     * widgets stay shown. At offset 0 with visibleBottom 348, the inbound prefix field at 326..346
     * is shown and the allowed symbols field at 358 is hidden. Hidden widgets are made inactive;
     * visible buttons keep what setRouteWidgetsEnabled set.
     */
    private void applyScrollableVisibility(int contentTop, int contentBottom) {
        for (class_339 widget : this.scrollWidgets) {
            boolean visible = widget.method_55443() >= contentTop && widget.method_46427() <= contentBottom;
            widget.field_22764 = visible;
            if (!visible) {
                widget.field_22763 = false;
            }
            // A visible field is editable only while there is a route to write to.
            if (widget instanceof class_342 field) {
                field.method_1888(visible && hasRoutes());
                field.field_22763 = visible && hasRoutes();
            }
        }
    }

    /**
     * Skips a missing or hidden field and otherwise draws the label 12 pixels above the field's
     * top.
     */
    private void drawFieldLabel(class_332 context, class_342 field, String key, int x) {
        if (field == null || !field.field_22764) {
            return;
        }
        context.method_27535(this.field_22793, class_2561.method_43470(tr(key)), x, field.method_46427() - 12, 0xFFC8C8C8);
    }

    /**
     * Each call replaces the deadline, so a burst of edits produces one save 250 ms after the last
     * one.
     */
    private void scheduleApply() {
        this.pendingApplyAtMs = class_156.method_658() + AUTOSAVE_DEBOUNCE_MS;
    }

    /**
     * Saves only once the deadline has passed, and clears the deadline first so the save is not
     * repeated on the next tick.
     */
    private void processPendingApply() {
        if (this.pendingApplyAtMs < 0L) {
            return;
        }
        if (class_156.method_658() < this.pendingApplyAtMs) {
            return;
        }
        this.pendingApplyAtMs = -1L;
        applyNow();
    }

    /**
     * Saves at once if a debounced save is pending and does nothing otherwise; used before
     * switching route, on Done and on close.
     */
    private void flushPendingApply() {
        if (this.pendingApplyAtMs < 0L) {
            return;
        }
        this.pendingApplyAtMs = -1L;
        applyNow();
    }

    /**
     * Normalizes the whole working copy before handing it to LanreLorModMenu.saveAndApply; toggles
     * and structural edits call this directly, text edits reach it through the debounce.
     */
    private void applyNow() {
        this.workingCopy.normalize();
        LanreLorModMenu.saveAndApply(this.workingCopy);
    }
}
