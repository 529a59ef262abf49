package com.evvazo.android.betdaqplus;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.StandInSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneInfoTest extends StandInSetup {

    @Test
    public void withoutADeviceIdARandomIdIsMadeStoredAndReused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The id is cached in a static field, which outlives a test.
        Field cached = PhoneInfo.class.getDeclaredField("imei");
        cached.setAccessible(true);
        // The id is cached in a static field. With that field cleared and no device id set yet,
        // getImeiNumber has to make a random id.
        cached.set(null, null);
        String id = PhoneInfo.getImeiNumber(context);
        assertTrue(id, id.matches("RA\\d{3,15}"));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(context).getString("uniqueId", null));
        // Clearing the field again means the second call must read the id back from the "uniqueId"
        // preference, not from the field.
        cached.set(null, null);
        assertEquals(id, PhoneInfo.getImeiNumber(context));

        // A cached all-zero id is looked up again, and a real device id wins.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        cached.set(null, "000000000000000");
        assertEquals("356938035643809", PhoneInfo.getImeiNumber(context));
    }
}
