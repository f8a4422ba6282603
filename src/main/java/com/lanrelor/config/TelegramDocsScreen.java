/*
 * Shows the Telegram setup steps from docs metadata in the active language. Above them are a title
 * and the path of the platform README. Two buttons open the Telegram docs folder and the README
 * through class_156, and a back button returns to the parent. The metadata is loaded again on
 * every setup, and rendering falls back to translated defaults when it is null or has a blank
 * title.
 */
package com.lanrelor.config;

import com.lanrelor.LanreLorClient;
import com.lanrelor.docs.DocsService;
import com.lanrelor.lang.LanguageService;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class TelegramDocsScreen extends class_437 {
	private final class_437 parent;
	/**
	 * Null until setup runs. Rendering checks for null before reading titles or steps.
	 */
	private DocsService.DocsMeta meta;

	public TelegramDocsScreen(class_437 parent) {
		super(class_2561.method_43473());
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		DocsService.initialize();
		this.meta = DocsService.loadDocsMeta(LanguageService.getActiveLanguage());

		// Everything is laid out in a 340 px column centred on the screen.
		int left = this.field_22789 / 2 - 170;
		int bottomY = this.field_22790 - 28;

		// The two open buttons are 166 px wide with an 8 px gap (166+8+166 = 340), on a row 24 px
		// above the back button.
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_telegram_docs_folder")), button -> {
			// A failure to open is logged and otherwise ignored, so the screen stays usable.
			try {
				Path docsDir = DocsService.getPlatformDocsDir("telegram");
				class_156.method_668().method_60932(docsDir);
			} catch (Exception e) {
				LanreLorClient.LOGGER.warn("Failed to open Telegram docs folder", e);
			}
		}).method_46434(left, bottomY - 24, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.open_docs_folder")).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_telegram_readme")), button -> {
			try {
				Path readme = DocsService.getPlatformReadmePath("telegram", LanguageService.getActiveLanguage());
				class_156.method_668().method_60932(readme);
			} catch (Exception e) {
				LanreLorClient.LOGGER.warn("Failed to open Telegram README", e);
			}
		}).method_46434(left + 174, bottomY - 24, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.open_readme")).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.back")), button -> {
			if (this.field_22787 != null) {
				this.field_22787.method_1507(this.parent);
			}
		}).method_46434(left, bottomY, 340, 20).method_46436(TooltipUtil.ofLang("tooltip.back")).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
		super.method_25394(context, mouseX, mouseY, delta);

		int centerX = this.field_22789 / 2;
		int left = this.field_22789 / 2 - 170;
		int availableWidth = 340;
		// The metadata title is used only when it is present and not blank.
		String title = this.meta != null && !this.meta.telegramTitle.isBlank() ? this.meta.telegramTitle : LanguageService.tr("screen.title.telegram_docs");

		context.method_27534(this.field_22793, class_2561.method_43470(title), centerX, 14, 0xFFFFFF);
		// The README path is built again each frame from the active language, so it follows the
		// language setting.
		context.method_27535(this.field_22793, class_2561.method_43470(LanguageService.tr("label.telegram_docs_path", DocsService.getPlatformReadmePath("telegram", LanguageService.getActiveLanguage()).toString())), left, 30, 0x89B4FA);

		// Each step is wrapped to the column width and drawn line by line, 1 px of spacing below
		// the font height.
		List<String> lines = this.meta != null ? this.meta.telegramSteps : List.of();
		int y = 52;
		for (String line : lines) {
			List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(line), availableWidth);
			for (class_5481 ordered : wrapped) {
				context.method_35720(this.field_22793, ordered, left, y, 0xD8D8D8);
				// For example, at a height of 240 drawing stops as soon as y passes 170.
				y += this.field_22793.field_2000 + 1;
				// Stop before the text reaches the buttons at the bottom
				if (y > this.field_22790 - 70) {
					return;
				}
			}
		}
	}
}
