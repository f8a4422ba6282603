/*
 * Main settings screen with seven on/off toggles, links to the Telegram, Discord, logs, language
 * and help screens, and Done. Each toggle flips a field on workingCopy, refreshes its own label
 * and calls applyNow immediately. Each navigation button and method_25419 call flushPendingApply
 * first. A debounce path sits beside this: scheduleApply sets pendingApplyAtMs 250 ms ahead,
 * method_25393 applies once that time passes, and flushPendingApply applies early. method_25394
 * draws the titles, two section headers at fixed y values tied to the button layout, and any
 * tooltip registered in manualTooltips.
 */
package com.lanrelor.config;

import com.lanrelor.lang.LanguageService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main settings screen. Every edit lands in workingCopy and reaches the manager's config only
 * through LanreLorModMenu.saveAndApply.
 */
public class LanreLorConfigScreen extends class_437 {
	/**
	 * Delay that scheduleApply adds to the class_156.method_658() clock.
	 */
	private static final long AUTOSAVE_DEBOUNCE_MS = 250L;

	private final class_437 parent;
	private final LanreLorConfig workingCopy;
	/**
	 * Extra tooltip lines keyed by widget. Insertion order decides which entry wins where widgets
	 * overlap, because only the first hovered visible one is drawn.
	 */
	private final Map<class_339, List<class_2561>> manualTooltips = new LinkedHashMap<>();
	/**
	 * -1 means no apply is pending; otherwise it is the clock time at which processPendingApply
	 * fires.
	 */
	private long pendingApplyAtMs = -1L;

	public LanreLorConfigScreen(class_437 parent) {
		super(class_2561.method_43473());
		this.parent = parent;
		this.workingCopy = LanreLorConfigManager.get().deepCopy();
		this.workingCopy.normalize();
		// Initialized from the copy before method_25426 builds any label through
		// LanguageService.tr.
		LanguageService.initialize(this.workingCopy);
	}

	@Override
	protected void method_25426() {
		// Cleared first so widgets from an earlier layout pass do not stay on as tooltip keys.
		this.manualTooltips.clear();

		// Uses the same clamp as method_25394, and the two must match so the headers line up with
		// the buttons. field_22789 - 40 is limited to 300..420, so 1000 gives 420 and 300 gives
		// 300.
		int panelWidth = Math.min(420, Math.max(300, this.field_22789 - 40));
		int left = (this.field_22789 / 2) - (panelWidth / 2);
		// The first toggle sits 14 px below the general header drawn at y 42.
		int y = 56;

		this.method_37063(class_4185.method_46430(this.modEnabledLabel(), button -> {
			// Negates isModEnabled(), the same accessor modEnabledLabel reads, rather than the raw
			// field.
			this.workingCopy.modEnabled = !this.workingCopy.isModEnabled();
			button.method_25355(this.modEnabledLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.mod_enabled")).method_46431());
		// Each toggle row takes 26 px: a 20 px button and a 6 px gap.
		y += 26;

		this.method_37063(class_4185.method_46430(this.logServerChatsLabel(), button -> {
			this.workingCopy.logServerChatsEnabled = !this.workingCopy.logServerChatsEnabled;
			button.method_25355(this.logServerChatsLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_server_chats")).method_46431());
		y += 26;

		this.method_37063(class_4185.method_46430(this.logServerMoreSaveLabel(), button -> {
			this.workingCopy.logServerMoreSaveEnabled = !this.workingCopy.logServerMoreSaveEnabled;
			button.method_25355(this.logServerMoreSaveLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_server_more_save")).method_46431());
		y += 26;

		this.method_37063(class_4185.method_46430(this.logServerCommandsLabel(), button -> {
			this.workingCopy.logServerCommandsEnabled = !this.workingCopy.logServerCommandsEnabled;
			button.method_25355(this.logServerCommandsLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_server_commands")).method_46431());
		y += 26;

		this.method_37063(class_4185.method_46430(this.logSingleChatsLabel(), button -> {
			this.workingCopy.logSingleChatsEnabled = !this.workingCopy.logSingleChatsEnabled;
			button.method_25355(this.logSingleChatsLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_single_chats")).method_46431());
		y += 26;

		this.method_37063(class_4185.method_46430(this.logSingleMoreSaveLabel(), button -> {
			this.workingCopy.logSingleMoreSaveEnabled = !this.workingCopy.logSingleMoreSaveEnabled;
			button.method_25355(this.logSingleMoreSaveLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_single_more_save")).method_46431());
		y += 26;

		this.method_37063(class_4185.method_46430(this.logSingleCommandsLabel(), button -> {
			this.workingCopy.logSingleCommandsEnabled = !this.workingCopy.logSingleCommandsEnabled;
			button.method_25355(this.logSingleCommandsLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.log_single_commands")).method_46431());
		// Leaves room for the bridge header below the last toggle, which six 26 px steps from 56
		// put at 212 to 232. The bridge buttons sit at y 248, 14 px below the header drawn at 234,
		// as the first toggle row sits 14 px below the general header.
		y += 36;

		int halfGap = 8;
		// Two halves with an 8 px gap. A panelWidth of 420 gives 206 px each, with the Discord
		// button at left + 214; 300 gives 146 px, at left + 154.
		int halfWidth = (panelWidth - halfGap) / 2;
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.link_telegram")), button -> {
			// Flushes before switching screens, since processPendingApply only runs from this
			// screen's method_25393.
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new TelegramSettingsScreen(this));
			}
		}).method_46434(left, y, halfWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.link_telegram")).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.link_discord")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new DiscordSettingsScreen(this));
			}
		}).method_46434(left + halfWidth + halfGap, y, halfWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.link_discord")).method_46431());
		// The logs viewer row lands at y 274, 26 px under the bridge buttons at 248.
		y += 26;

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_logs_viewer")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new ChatLogsViewerScreen(this));
			}
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.open_logs_viewer")).method_46431());

		// Placed at field_22789 - 146 with width 138, which leaves an 8 px right margin to match
		// the help button's 8 px from the left edge.
		this.method_37063(class_4185.method_46430(this.languageCornerLabel(), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				// The language screen receives this screen's parent, not this screen.
				this.field_22787.method_1507(new LanguageSelectScreen(this.parent));
			}
		}).method_46434(
			this.field_22789 - 146,
			8,
			138,
			20
		).method_46436(TooltipUtil.ofLang("tooltip.language")).method_46431());

		// Mirrors the language button in the top-left corner.
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("screen.title.help")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new LanreLorHelpScreen(this));
			}
		}).method_46434(8, 8, 138, 20).method_46436(TooltipUtil.ofLang("tooltip.help")).method_46431());

		// Done is pinned 28 px above the bottom edge (field_22790 - 28), independent of y.
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.done")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(this.parent);
			}
		}).method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.done")).method_46431());
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// Polled on every method_25393 call so a debounced apply fires once its deadline passes.
		this.processPendingApply();
	}

	@Override
	public void method_25419() {
		this.flushPendingApply();
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
		super.method_25394(context, mouseX, mouseY, delta);

		int panelWidth = Math.min(420, Math.max(300, this.field_22789 - 40));
		int left = (this.field_22789 / 2) - (panelWidth / 2);
		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("mod.title")), this.field_22789 / 2, 10, 0xFFFFFF);
		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.main")), this.field_22789 / 2, 22, 0xFFE0E0E0);

		context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("section.general")), left, 42, 0xF9E2AF);
		// 234 sits 14 px above the bridge row at 248. Changing the row spacing means moving this
		// too.
		context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("section.bridge")), left, 234, 0x89B4FA);
		// Drawn last so a manual tooltip appears over the headers and widgets.
		this.renderManualTextFieldTooltip(context, mouseX, mouseY);
	}

	/**
	 * Walks manualTooltips in insertion order and skips widgets whose field_22764 is false or that
	 * are not under the cursor. It draws the first match's lines at the cursor and then stops, so
	 * at most one tooltip shows.
	 */
	private void renderManualTextFieldTooltip(class_332 context, int mouseX, int mouseY) {
		for (var entry : this.manualTooltips.entrySet()) {
			class_339 widget = entry.getKey();
			if (!widget.field_22764 || !isMouseOver(widget, mouseX, mouseY)) {
				continue;
			}
			context.method_51434(this.field_22793, entry.getValue(), mouseX, mouseY);
			return;
		}
	}

	/**
	 * Bounds are inclusive on all four sides, method_46426 to method_55442 horizontally and
	 * method_46427 to method_55443 vertically, so a cursor exactly on an edge counts.
	 */
	private boolean isMouseOver(class_339 widget, int mouseX, int mouseY) {
		return mouseX >= widget.method_46426()
			&& mouseX <= widget.method_55442()
			&& mouseY >= widget.method_46427()
			&& mouseY <= widget.method_55443();
	}

	/**
	 * Each label helper picks the translated state.on or state.off from the current field and
	 * passes it into its own label key, so relabelling after a toggle shows the new value.
	 */
	private class_2561 logServerChatsLabel() {
		String value = this.workingCopy.logServerChatsEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_server_chats", value));
	}

	private class_2561 modEnabledLabel() {
		String value = this.workingCopy.isModEnabled() ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.mod_enabled", value));
	}

	private class_2561 logSingleChatsLabel() {
		String value = this.workingCopy.logSingleChatsEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_single_chats", value));
	}

	private class_2561 logServerMoreSaveLabel() {
		String value = this.workingCopy.logServerMoreSaveEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_server_more_save", value));
	}

	private class_2561 logSingleMoreSaveLabel() {
		String value = this.workingCopy.logSingleMoreSaveEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_single_more_save", value));
	}

	private class_2561 logServerCommandsLabel() {
		String value = this.workingCopy.logServerCommandsEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_server_commands", value));
	}

	private class_2561 logSingleCommandsLabel() {
		String value = this.workingCopy.logSingleCommandsEnabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.log_single_commands", value));
	}

	private class_2561 languageCornerLabel() {
		return class_2561.method_43470(LanguageService.tr("button.select_mod_language"));
	}

	/**
	 * Overwrites any earlier deadline. Calls at 1000 and 1100 on the method_658 clock give one
	 * apply at 1350, not two.
	 */
	private void scheduleApply() {
		this.pendingApplyAtMs = class_156.method_658() + AUTOSAVE_DEBOUNCE_MS;
	}

	/**
	 * Skips when nothing is pending or the clock is still below the deadline. Otherwise it clears
	 * the marker before applyNow, so the same change is not applied twice.
	 */
	private void processPendingApply() {
		if (this.pendingApplyAtMs < 0L) {
			return;
		}
		if (class_156.method_658() < this.pendingApplyAtMs) {
			return;
		}
		this.pendingApplyAtMs = -1L;
		this.applyNow();
	}

	/**
	 * Applies a pending change immediately, regardless of the deadline; does nothing at -1.
	 */
	private void flushPendingApply() {
		if (this.pendingApplyAtMs < 0L) {
			return;
		}
		this.pendingApplyAtMs = -1L;
		this.applyNow();
	}

	private void applyNow() {
		// Normalizes the copy before saveAndApply, which normalizes the manager's config again
		// after copyFrom.
		this.workingCopy.normalize();
		LanreLorModMenu.saveAndApply(this.workingCopy);
	}
}
