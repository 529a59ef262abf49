package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import standin.StandInSetup;

import static org.junit.Assert.assertEquals;

public class SessionUtilsTest extends StandInSetup {

    @Test
    public void averageCountsTheNewSessionInWholeSecondsAndRoundsUp() {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        // This sets up two earlier sessions totalling 7 s.
        settings.incrementSessionCount();
        settings.incrementSessionCount();
        settings.incrementTotalSessionLength(7);
        // 3.999 s counts as 3 s: (7 + 3) / 3 sessions = 3.33, rounded up.
        assertEquals(4, SessionUtils.getAverageSessionLength(settings, new Date(50000L), new Date(53999L)));
        // Taking the average also records the new session, raising the count to 3 and the total to
        // 10.
        assertEquals(3, settings.getSessionCount());
        assertEquals(10, settings.getTotalSessionLength());
    }
}
