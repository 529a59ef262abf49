package com.evvazo.android.betdaqplus;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;
import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VersionUpdateHelperTest extends StandInSetup {

    @Test
    public void onlyAHigherVersionGivesItsUrl() throws Exception {
        JSONObject latest = new JSONObject(StandInServer.data("EvvazoPlusLatestVersionInformation.txt"));
        int version = latest.getInt("versionNumber");
        // A version one below the server's latest gets the update URL. The same version gets null,
        // so an equal version is never offered an update.
        assertEquals(latest.getString("versionUrl"), VersionUpdateHelper.getVersion(version - 1));
        assertNull(VersionUpdateHelper.getVersion(version));
    }
}
