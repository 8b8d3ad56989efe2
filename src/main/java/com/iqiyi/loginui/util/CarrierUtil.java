/*
 * Sorts a phone-number string into one of two codes by regular expression, returning -1 when
 * neither pattern matches, and also turns null strings into empty ones.
 */
package com.iqiyi.loginui.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarrierUtil {

    public static int getCarrierType(String inputVal){
        if(matches2("^([+]|(00))?(86)?[-\\s]?((1[-\\s]?[3578]{1}\\d{2}[-\\s]?\\d{3})|(1[3578]{1}\\d{1}[-\\s]?\\d{4}))"
                + "[-\\s]?\\d{4}$", inputVal)){//中国手机号
            return 10086;
        }else if(matches2("^((([+]|(00))?(886)?[-\\s]?)|0)9\\d{8}$",inputVal)){
            return 100886;
        }
        return -1;
    }

    private static boolean matches2(String pattern,String realContent) {
        Pattern patternObj = Pattern.compile(pattern);
        Matcher patternMatcher = patternObj.matcher(realContent);
        // matches() requires the whole input to fit the pattern, not just a prefix, and the
        // pattern is recompiled on every call.
        return patternMatcher.matches();
    }
    public static String emptyIfNull(String str) {
        if( str == null ) {
            return "";
        }
        return str;
    }
}
