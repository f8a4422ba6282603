/*
 * Lets the user toggle Discord and open the how-it-works, docs and routes screens. The enabled
 * toggle calls applyNow at once. Each navigation button and method_25419 first call
 * flushPendingApply, which applies only when pendingApplyAtMs marks a pending change. method_25393
 * polls processPendingApply, which applies once the class_156.method_658() clock reaches that
 * mark.
 */
package com.lanrelor.config;

import com.lanrelor.lang.LanguageService;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Discord settings: enable toggle, routes editor and how-it-works link. Edits go to workingCopy
 * and are saved through LanreLorModMenu.saveAndApply.
 */
public class DiscordSettingsScreen extends class_437 {
	private static final long AUTOSAVE_DEBOUNCE_MS = 250L;

	private final class_437 parent;
	private final LanreLorConfig workingCopy;
	/**
	 * -1 means nothing is pending; any other value is the method_658() reading at which
	 * processPendingApply applies. Both apply paths reset it to -1 before calling applyNow.
	 */
	private long pendingApplyAtMs = -1L;

	public DiscordSettingsScreen(class_437 parent) {
		super(class_2561.method_43473());
		this.parent = parent;
		this.workingCopy = LanreLorConfigManager.get().deepCopy();
		this.workingCopy.normalize();
	}

	@Override
	protected void method_25426() {
		// Clamps field_22789 - 40 into 300..420, so 800 gives 420, 320 gives 300 and 400 gives
		// 360. left then centres the panel.
		int panelWidth = Math.min(420, Math.max(300, this.field_22789 - 40));
		int left = (this.field_22789 / 2) - (panelWidth / 2);
		int y = 32;

		// The top row splits the panel into two (panelWidth - 8) / 2 halves with an 8 px gap. At
		// 420 each half is 206 wide and the second starts at left + 214.
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.how_it_works")), button -> {
			// Flushes before switching screens, since processPendingApply only runs from this
			// screen's method_25393.
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new DiscordHowItWorksScreen(this));
			}
		}).method_46434(left, y, (panelWidth - 8) / 2, 20).method_46436(TooltipUtil.ofLang("tooltip.how_it_works")).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("screen.title.discord_docs")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new DiscordDocsScreen(this));
			}
		}).method_46434(left + (panelWidth + 8) / 2, y, (panelWidth - 8) / 2, 20).method_46436(TooltipUtil.ofLang("tooltip.how_it_works")).method_46431());
		y += 24;

		this.method_37063(class_4185.method_46430(this.discordEnabledLabel(), button -> {
			// Flips the flag, relabels the button from the new state and saves at once, without
			// waiting for a deadline.
			this.workingCopy.discord.enabled = !this.workingCopy.discord.enabled;
			button.method_25355(this.discordEnabledLabel());
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.discord_enabled")).method_46431());
		y += 30;

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.discord_routes_editor")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new DiscordRoutesScreen(this, this.workingCopy));
			}
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.discord_routes_editor")).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.back")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(this.parent);
			}
		}).method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.back")).method_46431());
	}

	@Override
	public void method_25393() {
		super.method_25393();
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
		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.discord_settings")), this.field_22789 / 2, 14, 0xFFFFFFFF);
	}

	/**
	 * Rebuilt after every toggle so the on/off text matches workingCopy.discord.enabled.
	 */
	private class_2561 discordEnabledLabel() {
		String value = this.workingCopy.discord.enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.discord_enabled", value));
	}

	private void processPendingApply() {
		if (this.pendingApplyAtMs < 0L) {
			return;
		}
		// Waits while the clock is still before the deadline. A deadline of 1250 is skipped at
		// 1100 and applied at 1250.
		if (class_156.method_658() < this.pendingApplyAtMs) {
			return;
		}
		this.pendingApplyAtMs = -1L;
		this.applyNow();
	}

	/**
	 * Applies a pending change right away and ignores the deadline; does nothing at -1.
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
