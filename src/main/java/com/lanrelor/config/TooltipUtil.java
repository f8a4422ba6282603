/*
 * Static helpers that turn language keys into translated tooltip objects or line lists through
 * LanguageService. The private constructor blocks instances.
 */
package com.lanrelor.config;

import com.lanrelor.lang.LanguageService;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_7919;

public final class TooltipUtil {

	private TooltipUtil() {
	}

	public static class_7919 ofLang(String key) {
		return class_7919.method_47407(class_2561.method_43470(LanguageService.tr(key)));
	}

	public static List<class_2561> lines(String key) {
		return LanguageService.tooltip(key);
	}
}
