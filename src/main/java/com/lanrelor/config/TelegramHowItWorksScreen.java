/*
 * Opens the Markdown guide viewer fixed to the telegram platform and its own title key.
 */
package com.lanrelor.config;

import net.minecraft.class_437;

public class TelegramHowItWorksScreen extends MarkdownHowItWorksScreen {
	public TelegramHowItWorksScreen(class_437 parent) {
		super(parent, "telegram", "screen.title.telegram_how_it_works");
	}
}
