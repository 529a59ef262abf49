package com.evvazo.android.betdaqplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LocationSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opens system location settings, then ends the process.
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        System.exit(0);
    }
}
