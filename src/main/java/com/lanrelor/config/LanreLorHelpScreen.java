/*
 * Help screen showing the translated help body and the README display path. Two buttons hand the
 * docs folder or README path from DocsService to class_156.method_668(), and a third goes back.
 * DocsService.initialize() runs on each layout pass and again inside each open handler before a
 * path is resolved.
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

public class LanreLorHelpScreen extends class_437 {
	private final class_437 parent;

	public LanreLorHelpScreen(class_437 parent) {
		super(class_2561.method_43473());
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		DocsService.initialize();

		// Two 166 px buttons with an 8 px gap span 340 px (166 + 8 + 166), the same width as Back
		// on the row below.
		int left = this.field_22789 / 2 - 170;
		int bottomY = this.field_22790 - 28;

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_docs_folder")), button -> {
			// An exception from initializing, resolving or opening is logged as a warning and is
			// not rethrown out of the click handler.
			try {
				DocsService.initialize();
				Path docsDir = DocsService.getDocsDir();
				class_156.method_668().method_60932(docsDir);
			} catch (Exception exception) {
				LanreLorClient.LOGGER.warn("Failed to open docs folder", exception);
			}
		}).method_46434(left, bottomY - 24, 166, 20).method_46436(TooltipUtil.ofLang("tooltip.open_docs_folder")).method_46431());

		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.open_readme")), button -> {
			try {
				DocsService.initialize();
				Path readmePath = DocsService.getReadmePath();
				class_156.method_668().method_60932(readmePath);
			} catch (Exception exception) {
				LanreLorClient.LOGGER.warn("Failed to open README", exception);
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

		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr("screen.title.help")), centerX, 14, 0xFFFFFF);
		context.method_27535(
			this.field_22793,
			class_2561.method_43470(LanguageService.tr("label.docs_path", DocsService.getReadmeDisplayPath())),
			left,
			30,
			0x89B4FA
		);

		// The translated help.body is split on newline characters, and each resulting paragraph is
		// wrapped separately to availableWidth.
		List<String> lines = List.of(LanguageService.tr("help.body").split("\n"));
		int y = 52;
		for (String line : lines) {
			List<class_5481> wrapped = this.field_22793.method_1728(class_2561.method_43470(line), availableWidth);
			for (class_5481 ordered : wrapped) {
				context.method_35720(this.field_22793, ordered, left, y, 0xD8D8D8);
				y += this.field_22793.field_2000 + 1;
				// Stops once y passes field_22790 - 70, which keeps text clear of the button row
				// at field_22790 - 52. With a 10 px line step and field_22790 of 300, the last
				// line drawn starts at y 222.
				if (y > this.field_22790 - 70) {
					return;
				}
			}
		}
	}
}
