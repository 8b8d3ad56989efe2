/*
 * Translates the channel code read from RtcConfig into another code string through a fixed table,
 * and every value not listed falls back to "0".
 */
package com.renvaza.stats;

import com.renvaza.api.RtcConfig;

public class ChannelCodeMapper {
    public static String mapCode() {
        String orgCode = RtcConfig.getInstance().getChannelCode();
        String newCode;
        // Matching is exact string equality, so "01" or " 1" also falls to the default; for
        // example "2" yields "52" and "4" yields "0".
        switch (orgCode) {
            case "0":
                newCode = "22";
                break;
            case "1":
                newCode = "32";
                break;
            case "2":
                newCode = "52";
                break;
            case "3":
                newCode = "62";
                break;
            case "6":
                newCode = "72";
                break;
            case "10":
                newCode = "82";
                break;
            case "11":
                newCode = "92";
                break;
            case "12":
                newCode = "102";
                break;
            default:
                newCode = "0";
        }
        return newCode;
    }
}
