package com.evvazo.android.betdaqplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

import standin.StandInSetup;

public class LocationSettingsTest extends StandInSetup {
    @Test
    public void startsLocationSourceSettings() {
        ActivityController<LocationSettings> controller = Robolectric.buildActivity(LocationSettings.class);
        SecurityManager old = System.getSecurityManager();
        // onCreate ends with System.exit(0): stop it so the test JVM lives on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            controller.create();
        } catch (SecurityException expected) {
        } finally {
            // The old manager is restored in the finally block, so later tests can exit and set
            // managers as usual.
            System.setSecurityManager(old);
        }
        // The settings screen must have been started before onCreate reached the exit.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
