/*
 * Checks the rating prompt rule on call records stored through CallRecordDao: two ten-minute calls
 * of the current user make shouldShowRating true, and setRatingDismissed(c, false) then makes it
 * false.
 */
package com.iqiyi.openqiju.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iqiyi.openqiju.analytics.event.CallRecordDao;
import com.iqiyi.openqiju.app.QijuApp;
import com.iqiyi.openqiju.model.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = QijuApp.class)
public class AppRatingManagerTest {

    @Test
    public void laterPutsThePromptOffAfterTwoLongCalls() {
        Context c = RuntimeEnvironment.getApplication();
        CallRecordDao.saveAll(Arrays.asList(longCall("a", 1), longCall("b", 2)));
        assertTrue(AppRatingManager.shouldShowRating(c));

        AppRatingManager.setRatingDismissed(c, false);
        assertFalse(AppRatingManager.shouldShowRating(c));
    }

    private static CallRecord longCall(String callId, long timestamp) {
        CallRecord r = new CallRecord();
        r.setCallId(callId);
        // The records belong to the user QijuApp currently holds.
        r.setUserId(QijuApp.getUserInfo().getUserId());
        r.setTimestamp(timestamp);
        // 600 seconds, ten minutes.
        r.setDuration(10 * 60);   // seconds
        return r;
    }
}
