package com.iqiyi.openqiju.utils;

import static org.junit.Assert.assertEquals;

import com.iqiyi.openqiju.model.CallRecord;
import com.iqiyi.openqiju.model.ContactInfo2;
import com.iqiyi.openqiju.model.MergedCallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The call history folds consecutive calls with one peer into one row, as HistoryCallListFragment
 * shows them; a call with another peer, or the same peer on another day, starts a new row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsCallRecordsTest {

    /**
     * Names equal ids, and duration and type are fixed, so only peer, time and accepted state vary
     * between calls.
     */
    private static CallRecord call(String id, String peers, long time, int accepted) {
        CallRecord r = new CallRecord();
        r.setCallId(id);
        r.setPeerIds(peers);
        r.setPeerNames(peers);
        r.setTimestamp(time);
        r.setDuration(60);
        r.setType(1);
        r.setCallAccepted(accepted);
        return r;
    }

    @Test
    public void consecutiveCallsWithOnePeerMerge() {
        // Calls are listed newest first, one minute apart, except the last, three days earlier.
        long t = 1700000000000L;
        List<CallRecord> calls = Arrays.asList(
                call("1", "7", t, 1), call("2", "7", t - 60000, 1),   // same peer, same day
                call("3", "8", t - 120000, 1),                          // another peer
                call("4", "7", t - 180000, 1),                          // peer 7 again, not next to the first
                call("5", "7", t - 240000, 0),                          // missed: another state
                call("6", "7", t - 3L * 24 * 3600 * 1000, 0));          // missed, days before
        List<MergedCallRecord> rows = ShareUtils.mergeRecords(calls);
        // Six calls give five rows: only calls 1 and 2 are consecutive with the same peer, state
        // and day.
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList("1", "2"), rows.get(0).getCallIdList());
        // A merged row keeps every call's timestamp, one per call.
        assertEquals(2, rows.get(0).getTimestampList().size());
        assertEquals(Arrays.asList("3"), rows.get(1).getCallIdList());
        assertEquals(Arrays.asList("4"), rows.get(2).getCallIdList());
        assertEquals(Arrays.asList("5"), rows.get(3).getCallIdList());
        assertEquals(Arrays.asList("6"), rows.get(4).getCallIdList());
    }

    private static ContactInfo2 contact(String name, String pinyin) {
        ContactInfo2 c = new ContactInfo2();
        c.setNickname(name);
        c.setPinyin(pinyin);
        return c;
    }

    /** The side bar's letters map to the first contact under each, "#" for names outside A-Z. */
    @Test
    public void letterMapPointsAtFirstContactOfEachLetter() {
        // Anna comes before Alex, so the map must keep the first index per letter rather than
        // sort; "9lives" falls under "#".
        List<ContactInfo2> sorted = Arrays.asList(contact("Anna", "anna"), contact("Alex", "alex"),
                contact("Bo", "bo"), contact("Chen", "chen"), contact("Cai", "cai"), contact("9lives", "9lives"));
        Map<String, Integer> map = ShareUtils.buildLetterMap(sorted);
        // Letters come out in the order they first appear, with "#" for the digit name after C.
        assertEquals(Arrays.asList("A", "B", "C", "#"), Arrays.asList(ShareUtils.buildLetters(map)));
        // Anna's index 0, not Alex's 1.
        assertEquals(Integer.valueOf(0), map.get("A"));
        assertEquals(Integer.valueOf(2), map.get("B"));
        assertEquals(Integer.valueOf(3), map.get("C"));
        assertEquals(Integer.valueOf(5), map.get("#"));
    }
}
