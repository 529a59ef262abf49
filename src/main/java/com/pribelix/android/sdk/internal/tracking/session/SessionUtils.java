/*
 * Updates the stored session totals and returns their rounded-up mean in seconds.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SessionUtils {

    private SessionUtils() {
    }

    public static int getAverageSessionLength(Settings settings, Date startSessionDate, Date endSessionDate) {
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        int sessionLengthSeconds = (int) TimeUnit.SECONDS.convert(diffInMillies,TimeUnit.MILLISECONDS);

        // Each call counts one more session in Settings, so calling it twice for one session
        // counts that session twice.
        settings.incrementSessionCount();
        settings.incrementTotalSessionLength(sessionLengthSeconds);
        int sessionCount = settings.getSessionCount();
        int totalSessionLength = settings.getTotalSessionLength();
        // Float division, then ceiling: 25 seconds over 2 sessions gives 12.5, returned as 13.
        int averageSessionLength = (int) Math.ceil((float)totalSessionLength / sessionCount);
        return averageSessionLength;
    }
}
