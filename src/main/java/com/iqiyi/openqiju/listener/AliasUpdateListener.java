/*
 * Callback that receives an alias together with a numeric client id.
 */
package com.iqiyi.openqiju.listener;

public interface AliasUpdateListener {
    public void onUpdate(String alias, long clientId);
}
