/*
 * Shows a platform's Markdown guide as wrapped, scrollable text in a centred panel, with a back
 * button that returns to the parent screen. The guide lines are loaded during setup in the active
 * language, with a translated "no content" line as a fallback. Each render wraps them again to the
 * panel width, works out how many rows fit, caps the scroll value and draws only that slice. The
 * scroll handler only moves the stored start row, and rendering enforces its upper limit.
 */
package com.lanrelor.config;

import com.lanrelor.docs.DocsService;
import com.lanrelor.lang.LanguageService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class MarkdownHowItWorksScreen extends class_437 {
	private final class_437 parent;
	private final String platform;
	private final String titleKey;
	private List<String> lines = List.of();
	/**
	 * Index of the first wrapped line drawn.
	 */
	private int scroll;

	public MarkdownHowItWorksScreen(class_437 parent, String platform, String titleKey) {
		super(class_2561.method_43473());
		this.parent = parent;
		this.platform = platform;
		this.titleKey = titleKey;
	}

	@Override
	protected void method_25426() {
		// DocsService is initialised before the guide is read, so the read runs after
		// initialisation even when this screen opens first.
		DocsService.initialize();
		this.lines = DocsService.readMarkdownGuideLines(this.platform, LanguageService.getActiveLanguage());
		// A null or empty result becomes one translated line, so the panel never shows blank.
		if (this.lines == null || this.lines.isEmpty()) {
			this.lines = List.of(LanguageService.tr("docs.no_content"));
		}

		// The panel is 40 px narrower than the screen, kept between 320 and 760. For example, a
		// width of 500 gives a 460 px panel with left edge 20.
		int panelWidth = Math.min(760, Math.max(320, this.field_22789 - 40));
		int left = this.field_22789 / 2 - panelWidth / 2;
		this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageService.tr("button.back")), button -> {
			if (this.field_22787 != null) {
				this.field_22787.method_1507(this.parent);
			}
		}).method_46434(left, this.field_22790 - 28, panelWidth, 20).method_46436(TooltipUtil.ofLang("tooltip.back")).method_46431());
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Scrolls two wrapped lines per step. A negative amount scrolls down; a horizontal-only
		// event, with no vertical amount, is passed on.
		if (verticalAmount == 0.0D) {
			return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
		}
		int delta = verticalAmount > 0.0D ? -2 : 2;
		// Only the lower bound is clamped here. The upper bound depends on the wrap width, so
		// rendering caps the stored value at maxStart.
		this.scroll = Math.max(0, this.scroll + delta);
		return true;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25296(0, 0, this.field_22789, this.field_22790, 0xB0101010, 0xD0101010);
		super.method_25394(context, mouseX, mouseY, delta);

		// Same formula as in setup, so the text panel lines up with the back button.
		int panelWidth = Math.min(760, Math.max(320, this.field_22789 - 40));
		int left = this.field_22789 / 2 - panelWidth / 2;
		int right = left + panelWidth;
		int top = 34;
		int bottom = this.field_22790 - 36;
		// 10 px narrower than the panel, matching the 4 px left inset used when drawing.
		int drawWidth = right - left - 10;

		context.method_27534(this.field_22793, class_2561.method_43470(LanguageService.tr(this.titleKey)), this.field_22789 / 2, 12, 0xFFFFFFFF);
		context.method_25294(left - 2, top - 2, right + 2, bottom + 2, 0x60303030);

		// Wrapping again on every frame keeps the text correct after a resize without any cached
		// state.
		List<class_5481> wrapped = this.buildWrappedLines(drawWidth);
		// Fallback for when wrapping produces no lines at all.
		if (wrapped.isEmpty()) {
			wrapped = this.field_22793.method_1728(class_2561.method_43470(LanguageService.tr("docs.no_content")), drawWidth);
		}
		// With a font height of 9 a row is 10 px. A height of 240 gives (204-34)/10 = 17 visible
		// rows.
		int lineHeight = this.field_22793.field_2000 + 1;
		int visibleRows = Math.max(1, (bottom - top) / lineHeight);
		int maxStart = Math.max(0, wrapped.size() - visibleRows);
		// Stores the capped value, so later scroll steps start from a reachable position.
		this.scroll = Math.min(this.scroll, maxStart);
		int start = this.scroll;
		int end = Math.min(wrapped.size(), start + visibleRows);

		int y = top;
		for (int i = start; i < end; i++) {
			context.method_35720(this.field_22793, wrapped.get(i), left + 4, y, 0xFFD8D8D8);
			y += lineHeight;
		}
	}

	/**
	 * Turns the source lines into display rows by wrapping each one to the given width, in order.
	 */
	private List<class_5481> buildWrappedLines(int width) {
		List<class_5481> wrapped = new ArrayList<>();
		for (String line : this.lines) {
			// A null or empty line is wrapped as a single space, so a blank source line can still
			// take up a row and keep the gap between paragraphs.
			if (line == null || line.isEmpty()) {
				wrapped.addAll(this.field_22793.method_1728(class_2561.method_43470(" "), width));
			} else {
				wrapped.addAll(this.field_22793.method_1728(class_2561.method_43470(line), width));
			}
		}
		return wrapped;
	}
}
