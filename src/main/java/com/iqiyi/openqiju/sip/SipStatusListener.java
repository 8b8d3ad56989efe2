package com.iqiyi.openqiju.sip;

import com.renvaza.sip.SipStatusManager.SipStatus;

/**
 * Hears the SIP status of the peer being queried.
 */
public interface SipStatusListener {
    /**
     * Called with UNREGISTERED as soon as a query starts, then once for each matching answer.
     */
    void onSipQueryStatusUpdate(SipStatus status);
}
