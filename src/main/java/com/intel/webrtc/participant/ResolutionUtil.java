package com.intel.webrtc.participant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolution parser.
 * Helper util for parsing and formatting video resolution in mixed stream layout.
 *
 */
public class ResolutionUtil {

    /**
     * Parse string to resolution.
     * @param res
     *            Input resolution string in format "r640x480".
     * @return
     *            A Resolution object. If unsuccessful, returns object with 0 width and 0 height.
     */
    public static Resolution parse(String res) {
        Resolution result = new Resolution(0, 0);
        try {
            // The whole string must match: "r640x480" gives 640x480, while "640x480" or null give
            // 0x0. Width is set before height is parsed, so "r640x99999999999" overflows only the
            // height and gives 640x0.
            Pattern pattern = Pattern.compile("r([0-9]+)x([0-9]+)");
            Matcher matcher = pattern.matcher(res);
            if(matcher.matches() && matcher.groupCount() == 2) {
                result.setWidth(Integer.valueOf(matcher.group(1)));
                result.setHeight(Integer.valueOf(matcher.group(2)));
            }
        } catch(java.lang.Throwable e) {
            // Ignore
        }
        return  result;
    }

    /**
     * Format resolution string.
     * @param width
     *            Width of resolution.
     * @param height
     *            Height of resolution.
     * @return
     *            A resolution string in format "r640x480".
     */
    public static String format(int width, int height) {
        // No validation is done: format(-1, 2) yields "r-1x2", which parse reads as 0x0.
        return "r" + width  + "x" + height;
    }
}
