/*
 * Robolectric tests of MeetingEventDao on the database opened for user "1001". One checks that
 * deleting a saved meeting leaves the other meeting in place. The other checks that a repeat query
 * returns a series' meetings from the given start time onward, in ascending start order.
 */
package com.iqiyi.openqiju.analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iqiyi.openqiju.database.dao.LiteOrmHolder;
import com.iqiyi.openqiju.model.BookedMeeting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingEventDaoTest {

    @Before
    public void setUp() {
        LiteOrmHolder.init(RuntimeEnvironment.getApplication(), "1001");
    }

    @Test
    public void aDeletedMeetingIsGoneAndTheOtherStays() {
        BookedMeeting kept = meeting("us-1", "r", 1000);
        BookedMeeting gone = meeting("us-2", "r", 2000);
        MeetingEventDao.save(kept);
        MeetingEventDao.save(gone);

        // Deletes by the saved object, while the checks below look meetings up by us id.
        MeetingEventDao.delete(gone);

        assertTrue(MeetingEventDao.queryByUserId("us-2").isEmpty());
        assertEquals(1, MeetingEventDao.queryByUserId("us-1").size());
    }

    @Test
    public void repeatQueryKeepsTheMeetingStartingAtTheGivenTime() {
        MeetingEventDao.save(meeting("us-1", "r", 1000));
        MeetingEventDao.save(meeting("us-2", "r", 2000));
        MeetingEventDao.save(meeting("us-3", "r", 3000));

        // The bound is inclusive: us-2, starting at 2000, is returned and us-1, starting at 1000,
        // is not.
        List<BookedMeeting> from2000 = MeetingEventDao.queryByRepeatId("r", 2000);

        assertEquals(2, from2000.size());
        assertEquals("us-2", from2000.get(0).getUsId());
        assertEquals("us-3", from2000.get(1).getUsId());
    }

    /**
     * Fills every field a meeting needs. Only usId, repeatId and startTime vary between meetings,
     * and each one ends 600 after its start.
     */
    private static BookedMeeting meeting(String usId, String repeatId, long startTime) {
        BookedMeeting m = new BookedMeeting();
        m.setUsId(usId);
        m.setUid(1);
        m.setInitiator(1);
        m.setNickname("Ann");
        m.setTopic("Weekly");
        m.setSessionId("s-" + usId);
        m.setRoomId("room");
        m.setRepeatId(repeatId);
        m.setRepeatType("week");
        m.setStartTime(startTime);
        m.setEndTime(startTime + 600);
        return m;
    }
}
