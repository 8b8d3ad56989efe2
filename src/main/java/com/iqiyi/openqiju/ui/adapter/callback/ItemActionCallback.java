/*
 * Callback a list adapter uses to report edit or cancel requests for a contact.
 */
package com.iqiyi.openqiju.ui.adapter.callback;

import com.iqiyi.openqiju.model.Contact;

public interface ItemActionCallback {

    void onItemEdit(Contact appointment);

    void onItemCancel(Contact appointment);
}
