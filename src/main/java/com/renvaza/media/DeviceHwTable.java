/*
 * Maps exact device model strings to a hardware codec flag, which MediaUtils uses as the fallback
 * when no flag is stored.
 */
package com.renvaza.media;

import java.util.HashMap;
import java.util.Map;

public class DeviceHwTable {
    private static Map<String, Integer> hwModels = new HashMap<String, Integer>();
    static {
        hwModels.put("MHA-AL00", 0);
        hwModels.put("BLN-AL20", 0);
        hwModels.put("OPPO R9tm", 0);
        hwModels.put("OPPO R7", 0);
        hwModels.put("OPPO A57t", 0);
    }

    /**
     * The lookup is exact and case-sensitive: a listed model gets 0, and any other model (or null)
     * gets -1.
     */
    public static int getHwFlag(String model) {
        Integer flag = hwModels.get(model);
        if (flag != null) {
            return flag;
        }

        return -1;
    }
}
