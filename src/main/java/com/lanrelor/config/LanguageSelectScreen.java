/*
 * Shows the available language codes as a column of buttons, one per visible row, starting at
 * scrollOffset. Mouse-wheel scrolling moves that offset one row at a time and calls method_41843
 * so the rows are laid out from the new offset. Clicking a code saves a copy of the config with
 * that language and opens LanreLorConfigScreen. The back button opens the same screen, and both
 * pass returnParent along.
 */
package com.lanrelor.config;

import com.lanrelor.lang.LanguageService;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class LanguageSelectScreen extends class_437 {
	private final class_437 returnParent;
	private List<String> languages = List.of();
	/**
	 * Index of the first language drawn as a button. It is kept between 0 and maxScroll.
	 */
	private int scrollOffset;
	/**
	 * How many languages can sit above the first visible row. It is 0 when every language fits.
	 */
	private int maxScroll;

	public LanguageSelectScreen(class_437 returnParent) {
		super(class_2561.method_43473());
		this.returnParent = returnParent;
	}

	@Override
	protected void method_25426() {
		this.languages = LanguageService.getAvailableLanguages();
		int left = this.field_22789 / 2 - 140;
		int y = 44;
		// Rows are 24 px apart, and 100 px is left for the top and the back button. For example, a
		// height of 340 gives (340-100)/24 = 10 rows, so 15 languages give maxScroll 5.
		int maxRows = Math.max(1, (this.field_22790 - 100) / 24);
		this.maxScroll = Math.max(0, this.languages.size() - maxRows);
		// Clamped again because the screen height or the language list may have shrunk since the
		// offset was stored.
		this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.maxScroll));
		int end = Math.min(this.languages.size(), this.scrollOffset + maxRows);

		for (int i = this.scrollOffset; i < end; i++) {
			String code = this.languages.get(i);
			this.method_37063(class_4185.method_46430(class_2561.method_43470(code), button -> {
				// The change goes into a copy, so the current config only changes through
				// saveAndApply.
				LanreLorConfig cfg = LanreLorConfigManager.get().deepCopy();
				cfg.language = code;
				LanreLorModMenu.saveAndApply(cfg);
				if (this.field_22787 != null) {
					this.field_22787.method_1507(new LanreLorConfigScreen(this.returnParent));
				}
			}).method_46434(left, y, 280, 20).method_46436(TooltipUtil.ofLang("tooltip.language")).method_46431());
			y += 24;
		}

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.back")), button -> {
			if (this.field_22787 != null) {
				this.field_22787.method_1507(new LanreLorConfigScreen(this.returnParent));
			}
		}).method_46434(left, this.field_22790 - 28, 280, 20).method_46436(TooltipUtil.ofLang("tooltip.back")).method_46431());
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Nothing to scroll, or a horizontal-only event, so the event is passed on.
		if (this.maxScroll <= 0 || verticalAmount == 0.0D) {
			return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
		}
		// A positive amount (wheel up) moves one row toward the top of the list.
		int next = this.scrollOffset + (verticalAmount > 0.0D ? -1 : 1);
		next = Math.max(0, Math.min(this.maxScroll, next));
		// Already at an end, so the event is passed on instead of being consumed.
		if (next == this.scrollOffset) {
			return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
		}
		this.scrollOffset = next;
		this.method_41843();
		return true;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The gradient is drawn before super so the buttons appear over it, and the title is drawn
		// after.
		context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.language_select")), this.field_22789 / 2, 14, 0xFFFFFF);
	}
}
