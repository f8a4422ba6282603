/*
 * Edits Telegram settings on a normalised deep copy of the live config. The enabled toggle saves
 * and applies the copy at once. Buttons open the how-it-works guide, the docs screen and a routes
 * editor that receives this same copy, so edits made there land in it. Applying is also delayed:
 * pendingApplyAtMs marks when an apply is due, each tick applies it once that time is reached, and
 * each navigation away flushes it first.
 */
package com.lanrelor.config;

import com.lanrelor.lang.LanguageService;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class TelegramSettingsScreen extends class_437 {
	private static final long AUTOSAVE_DEBOUNCE_MS = 250L;
	private final class_437 parent;
	/**
	 * Shared by reference with TelegramRoutesScreen. applyNow normalises it before each save.
	 */
	private final LanreLorConfig workingCopy;
	/**
	 * -1 means no apply is pending. Otherwise it is the clock value at which processPendingApply
	 * should run it.
	 */
	private long pendingApplyAtMs = -1L;

	public TelegramSettingsScreen(class_437 parent) {
		super(class_2561.method_43473());
		this.parent = parent;
		// A copy, so edits touch the live config only when applyNow saves it.
		this.workingCopy = LanreLorConfigManager.get().deepCopy();
		this.workingCopy.normalize();
	}

	@Override
	protected void method_25426() {
		// The panel is 40 px narrower than the screen, kept between 300 and 420. At 420, each
		// half-width button is (420-8)/2 = 206 px, and the second starts at left+214, leaving an 8
		// px gap.
		int panelWidth = Math.min(420, Math.max(300, this.field_22789 - 40));
		int left = this.field_22789 / 2 - panelWidth / 2;
		int y = 32;

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.how_it_works")), button -> {
			// A pending change is saved before leaving, so the next screen sees it.
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new TelegramHowItWorksScreen(this));
			}
		}).method_46434(left, y, (panelWidth - 8) / 2, 20).method_46436(TooltipUtil.ofLang("tooltip.how_it_works")).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("screen.title.telegram_docs")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new TelegramDocsScreen(this));
			}
		}).method_46434(left + (panelWidth + 8) / 2, y, (panelWidth - 8) / 2, 20).method_46436(TooltipUtil.ofLang("tooltip.how_it_works")).method_46431());
		y += 24;

		this.method_37063(class_4185.method_46430(this.telegramEnabledLabel(), button -> {
			this.workingCopy.telegram.enabled = !this.workingCopy.telegram.enabled;
			button.method_25355(this.telegramEnabledLabel());
			// The toggle applies right away instead of waiting for the delay.
			this.applyNow();
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.telegram_enabled")).method_46431());

		y += 30;
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.routes_editor")), button -> {
			this.flushPendingApply();
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new TelegramRoutesScreen(this, this.workingCopy));
			}
		}).method_46434(left, y, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.routes_editor")).method_46431());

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
		// Runs every tick so a pending apply goes out once its time arrives.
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
		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.telegram_settings")), this.field_22789 / 2, 14, 0xFFFFFFFF);
	}

	private class_2561 telegramEnabledLabel() {
		String value = this.workingCopy.telegram.enabled ? LanguageService.tr("state.on") : LanguageService.tr("state.off");
		return class_2561.method_43470(LanguageService.tr("label.telegram_enabled", value));
	}

	/**
	 * Does nothing until the clock from class_156.method_658 reaches the due time. The marker is
	 * cleared before applying, so each pending apply runs once.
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
	 * Applies a pending change at once, whatever its due time. It does nothing when none is
	 * pending.
	 */
	private void flushPendingApply() {
		if (this.pendingApplyAtMs < 0L) {
			return;
		}
		this.pendingApplyAtMs = -1L;
		this.applyNow();
	}

	private void applyNow() {
		this.workingCopy.normalize();
		LanreLorModMenu.saveAndApply(this.workingCopy);
	}
}
