/*
 * Robolectric tests of CallRecordDao on the database LiteOrmHolder opens for user "1001". They
 * cover paging one user's records newest first, replacing a record saved again under the same call
 * id, searching with text that holds a quote, and deleting one user's time range without touching
 * another user's rows.
 */
package com.iqiyi.openqiju.analytics.event;

import static org.junit.Assert.assertEquals;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.CallRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRecordDaoTest {

    @Before
    public void setUp() {
        // Opens the database before each test, so every DAO call has one.
        LiteOrmHolder.init(RuntimeEnvironment.getApplication(), "1001");
    }

    @Test
    public void aUsersRecordsAreListedNewestFirstPageByPage() {
        CallRecordDao.saveAll(Arrays.asList(record("a", 1, 100, "Ann"), record("b", 1, 300, "Bob"),
                record("c", 1, 200, "Cai"), record("d", 2, 400, "Dan")));

        // Sorted by descending timestamp, user 1's records at 300, 200 and 100 give b, c, a.
        // Offset 2 with a page size of 2 holds only a, and user 2's record never shows up in user
        // 1's pages.
        assertEquals(Arrays.asList("b", "c"), callIds(CallRecordDao.queryByUserPage(1, 0, 2)));
        assertEquals(Arrays.asList("a"), callIds(CallRecordDao.queryByUserPage(1, 2, 2)));
        assertEquals(Arrays.asList("d"), callIds(CallRecordDao.queryByUserPage(2, 0, 20)));
    }

    @Test
    public void savingARecordAgainReplacesIt() {
        CallRecordDao.saveAll(Arrays.asList(record("a", 1, 100, "Ann")));
        // The same call id saved with a new timestamp leaves one row, and that row holds 500.
        CallRecordDao.saveAll(Arrays.asList(record("a", 1, 500, "Ann")));

        List<CallRecord> records = CallRecordDao.queryByUserPage(1, 0, 20);
        assertEquals(1, records.size());
        assertEquals(500, records.get(0).getTimestamp());
    }

    @Test
    public void searchFindsANameHoldingAQuote() {
        CallRecordDao.saveAll(Arrays.asList(record("a", 1, 100, "Dan O'Neil"), record("b", 1, 200, "Ann")));

        // The apostrophe must match as a literal character. An empty peer-id set leaves only the
        // name search, which matches just a.
        assertEquals(Arrays.asList("a"), callIds(CallRecordDao.search(Collections.<Long>emptySet(), "O'Ne")));
    }

    @Test
    public void aPeerSearchLeavesOutUnsavedCallsAndADeleteKeepsOtherUsersRecords() {
        CallRecordDao.saveAll(Arrays.asList(record("null", 1, 100, "Ann"), record("b", 1, 200, "Bob"),
                record("c", 2, 150, "Cai")));

        // "zzz" matches no name, so the hits come from peer id 7 alone, newest first. The record
        // whose call id is the text "null" is left out.
        assertEquals(Arrays.asList("b", "c"), callIds(CallRecordDao.search(Collections.singleton(7L), "zzz")));
        // Removes user 1's records from 0 to 300; user 2's c at 150 lies inside that range but
        // must stay.
        CallRecordDao.deleteByTimeRange(1, 0, 300);
        assertEquals(Arrays.asList("c"), callIds(CallRecordDao.queryByUserPage(2, 0, 20)));
    }

    /**
     * Every record gets peer id 7, which the peer search test relies on.
     */
    private static CallRecord record(String callId, long userId, long timestamp, String peerNames) {
        CallRecord r = new CallRecord();
        r.setCallId(callId);
        r.setUserId(userId);
        r.setTimestamp(timestamp);
        r.setPeerNames(peerNames);
        r.setPeerIds("7");
        return r;
    }

    private static List<String> callIds(List<CallRecord> records) {
        List<String> ids = new ArrayList<>();
        for (CallRecord r : records) {
            ids.add(r.getCallId());
        }
        return ids;
    }
}
