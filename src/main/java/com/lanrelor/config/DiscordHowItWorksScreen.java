/*
 * Passes the "discord" key and its title key to MarkdownHowItWorksScreen.
 */
package com.lanrelor.config;

import net.minecraft.class_437;

public class DiscordHowItWorksScreen extends MarkdownHowItWorksScreen {
	public DiscordHowItWorksScreen(class_437 parent) {
		super(parent, "discord", "screen.title.discord_how_it_works");
	}
}
