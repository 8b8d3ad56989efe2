/*
 * Routes pattern parsing through ExPatternParser instead of log4j's stock parser; both
 * constructors simply defer to PatternLayout's.
 */
package org.bradarex.apprtc.ExLog4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * 
 * 类描述：扩展的PatternLayout
 */
public class ExPatternLayout extends PatternLayout {
	@Override
	protected PatternParser createPatternParser(String pattern) {
		return new ExPatternParser(pattern);
	}

	public ExPatternLayout(String pattern){
		super(pattern);
	}
	public ExPatternLayout() {
		super();
	}
}
