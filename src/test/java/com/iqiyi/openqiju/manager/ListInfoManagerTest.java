/*
 * Checks ListInfoManager's alias listeners without Android. A listener registered under "t" gets
 * setAlias's alias and id, and after unregistering it must keep the first values.
 */
package com.iqiyi.openqiju.manager;

import static org.junit.Assert.assertEquals;

import com.iqiyi.openqiju.listener.AliasUpdateListener;

import org.junit.Test;

public class ListInfoManagerTest {

    @Test
    public void aNewAliasReachesTheListenerWithTheUserItBelongsTo() {
        // One-element arrays let the anonymous listener store values the test reads afterwards.
        final String[] got = new String[1];
        final long[] id = new long[1];
        ListInfoManager.getInstance().registerListener("t", new AliasUpdateListener() {
            @Override
            public void onUpdate(String alias, long clientId) {
                got[0] = alias;
                id[0] = clientId;
            }
        });
        ListInfoManager.getInstance().setAlias("Boss", 42L);
        ListInfoManager.getInstance().unregisterListener("t");
        ListInfoManager.getInstance().setAlias("Other", 7L);

        assertEquals("Boss", got[0]);
        assertEquals(42L, id[0]);
    }
}
