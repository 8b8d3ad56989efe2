/*
 * Extends log4j's pattern parser so the conversion character T yields the Android thread id,
 * handing every other character back to the standard parser.
 */
package com.renvaza.core.log;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 将 %T 解析为当前线程ID
 */
public class ThreadIdPatternParser extends PatternParser {

    private static class ThreadIdConverter extends PatternConverter {
        public ThreadIdConverter(FormattingInfo fi) {
            super(fi);
        }

        @Override
        protected String convert(LoggingEvent event) {
            // The id comes from the thread running the conversion, not from the event, so it is
            // the logging thread only when the appender formats on that thread.
            return String.valueOf(android.os.Process.myTid());
        }
    }

    public ThreadIdPatternParser(String pattern) {
        super(pattern);
    }

    @Override
    protected void finalizeConverter(char c) {
        if (c == 'T') {
            // formattingInfo holds the width and alignment parsed for this specifier, so a pattern
            // such as %5T pads the id.
            addConverter(new ThreadIdConverter(formattingInfo));
        } else {
            super.finalizeConverter(c);
        }
    }
}
