package com.iqiyi.openqiju.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Sort and search keys for names: each Chinese character becomes its lower-case toneless pinyin
 * (the first reading of a polyphone), other characters stay as they are; one tab-separated
 * syllable per character, the form SearchUtils matches spans of the name in.
 */
public class PinyinUtils {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * initialsOnly keeps just the first letter of each character's pinyin ("张三" gives "z\ts",
     * otherwise "zhang\tsan"). A null name gives "".
     */
    public static String toPinyin(String name, boolean initialsOnly) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            // A tab goes before every character but the first, so there is none at either end.
            if (sb.length() > 0) {
                sb.append('\t');
            }
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // the format above is a valid combination
            }
            // Characters with no Chinese reading, such as Latin letters, digits or punctuation,
            // are kept as they are.
            if (readings == null || readings.length == 0) {
                sb.append(c);
            } else {
                // An initial is one letter, so "zhang" gives "z", not "zh".
                sb.append(initialsOnly ? readings[0].substring(0, 1) : readings[0]);
            }
        }
        return sb.toString();
    }
}
