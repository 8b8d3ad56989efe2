/*
 * A PatternLayout whose pattern is parsed by ThreadIdPatternParser, so patterns may use %T for the
 * thread id alongside log4j's own specifiers.
 */
package com.renvaza.core.log;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

/**
 * 支持 %T（线程ID）的布局
 */
public class TimestampLayout extends PatternLayout {
    public TimestampLayout() {
        super();
    }

    public TimestampLayout(String pattern) {
        super(pattern);
    }

    @Override
    protected PatternParser createPatternParser(String pattern) {
        return new ThreadIdPatternParser(pattern);
    }
}
