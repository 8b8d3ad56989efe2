/*
 * Holds one Uri, built from "ContactInfo" by QijuDbHelper.buildUri when the class loads.
 */
package com.iqiyi.openqiju.provider;

import android.net.Uri;

import com.iqiyi.openqiju.analytics.QijuDbHelper;

public class ContactUris {
    /**
     * C-联系人：URI
     */
    public static final Uri contactInfoUri = QijuDbHelper.buildUri("ContactInfo");
}
