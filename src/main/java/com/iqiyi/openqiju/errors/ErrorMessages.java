/*
 * Turns server and client error codes into user-facing text from string resources. A static
 * initializer fills the shared map the first time the class is used, so QijuApp.getContext() must
 * already return a context by then. getErrorMessage looks codes up and falls back to a generic
 * unknown-error string. Numeric codes map to their own errno resource, while the named network and
 * generic failure codes share two hint strings.
 */
package com.iqiyi.openqiju.errors;

import android.content.Context;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.utils.TimeAndTextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误Msg 列表
 */
public class ErrorMessages {
    /**
     * Keyed by the code as text, so a numeric code must be passed as a string such as "200".
     */
    public static Map<String, String> messages = new HashMap<>();

    static {
        // Strings are resolved once here, so they keep the language in effect when the class
        // loaded; a later locale change does not update them.
        Context context = QijuApp.getContext();

        messages.put("200", context.getString(R.string.errno_200));
        messages.put("201", context.getString(R.string.errno_201));
        messages.put("202", context.getString(R.string.errno_202));
        messages.put("203", context.getString(R.string.errno_203));
        messages.put("204", context.getString(R.string.errno_204));
        messages.put("205", context.getString(R.string.errno_205));
        messages.put("206", context.getString(R.string.errno_206));
        messages.put("207", context.getString(R.string.errno_207));
        messages.put("208", context.getString(R.string.errno_208));
        messages.put("209", context.getString(R.string.errno_209));
        messages.put("210", context.getString(R.string.errno_210));
        messages.put("211", context.getString(R.string.errno_211));
        messages.put("212", context.getString(R.string.errno_212));
        messages.put("213", context.getString(R.string.errno_213));
        messages.put("214", context.getString(R.string.errno_214));
        messages.put("215", context.getString(R.string.errno_215));
        messages.put("216", context.getString(R.string.errno_216));
        messages.put("217", context.getString(R.string.errno_217));
        messages.put("218", context.getString(R.string.errno_218));
        messages.put("219", context.getString(R.string.errno_219));
        messages.put("220", context.getString(R.string.errno_220));
        messages.put("221", context.getString(R.string.errno_221));
        messages.put("222", context.getString(R.string.errno_222));
        messages.put("223", context.getString(R.string.errno_223));
        messages.put("224", context.getString(R.string.errno_224));
        messages.put("225", context.getString(R.string.errno_225));
        messages.put("226", context.getString(R.string.errno_226));
        messages.put("227", context.getString(R.string.errno_227));
        messages.put("228", context.getString(R.string.errno_228));
        messages.put("230", context.getString(R.string.errno_230));
        messages.put("256", context.getString(R.string.errno_256));
        messages.put("261", context.getString(R.string.errno_261));
        messages.put("267", context.getString(R.string.errno_267));
        messages.put("270", context.getString(R.string.errno_270));
        messages.put("301", context.getString(R.string.errno_301));
        messages.put("302", context.getString(R.string.errno_302));
        messages.put("269", context.getString(R.string.errno_269));
        messages.put("271", context.getString(R.string.errno_271));
        // Named codes reuse two hint resources: network failures show the network-error hint,
        // while generic, parameter and JSON failures show the try-later hint.
        messages.put("ERROR001", context.getString(R.string.qiju_hint_error_try_later));
        messages.put("NETWORK001", context.getString(R.string.qiju_hint_network_error));

        messages.put("HYDRA_NET001", context.getString(R.string.qiju_hint_network_error));
        messages.put("HYDRA_PARAM001", context.getString(R.string.qiju_hint_error_try_later));
        messages.put("HYDRA_JSON001", context.getString(R.string.qiju_hint_error_try_later));
    }

    public static String getErrorMessage(String errno) {
        String mapMessage;
        // A null or unmapped errno such as "999" gets the unknown-error text; no null key is put
        // into the map.
        if (messages.containsKey(errno)) {
            mapMessage = messages.get(errno);
        } else {
            mapMessage = QijuApp.getContext().getString(R.string.errno_unknown);
        }
        return TimeAndTextUtils.nullToEmpty(mapMessage);
    }
}
