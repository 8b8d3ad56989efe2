package com.iqiyi.openqiju.utils;

import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.ClientInfo;

/**
 * The client fields that the conference server's requests carry: the platform (0 is Android, as
 * the version check sends it), the app's version and the device id.
 */
public class RequestUtils {

    public static ClientInfo getClientInfo() {
        // Built anew on every call from the app's current version and device id.
        return new ClientInfo("0", TimeAndTextUtils.getAppVersionName(QijuApp.getContext()), QijuApp.getDeviceId_2());
    }
}
