/*
 * Runs on the service's timer thread once the end-of-session delay passes: it turns the captured
 * start and end dates into a whole-second length, folds that into the stored average through
 * SessionUtils, and hands both, with the captured device payload and pHash, to
 * SessionService.sessionEnd.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionEndTimerTask extends TimerTask {
    private Settings settings;
    private JSONObject device;
    private String phash;
    private Date startSessionDate;
    /**
     * Captured when the task is scheduled, so the reported length runs to the moment of the pause
     * rather than to when the task fires.
     */
    private Date endSessionDate;
    private SessionService sessionService;

    public SessionEndTimerTask(Settings settings, JSONObject device, String pHash, Date startSessionDate, Date endSessionDate, SessionService sessionService) {
        this.settings = settings;
        this.device = device;
        this.phash = pHash;
        this.startSessionDate = startSessionDate;
        this.endSessionDate = endSessionDate;
        this.sessionService = sessionService;
    }

    @Override
    public void run() {
        int sessionLength = getSessionLength(startSessionDate, endSessionDate);
        int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);

        sessionService.sessionEnd(device, phash, sessionLength, averageSessionLength);
    }

    private int getSessionLength(Date startSessionDate, Date endSessionDate) {
        long diffInMillies = endSessionDate.getTime() - startSessionDate.getTime();
        int seconds = (int) TimeUnit.SECONDS.convert(diffInMillies,TimeUnit.MILLISECONDS);
        return seconds;
    }
}
