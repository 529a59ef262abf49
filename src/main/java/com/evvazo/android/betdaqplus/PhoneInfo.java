package com.evvazo.android.betdaqplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class PhoneInfo {
    private static String imei;

    public static String getImeiNumber(Context context)
    {
        // A cached value is reused unless it is null, empty or all zeros.
        if (imei == null || imei.compareTo("") == 0 || "000000000000000".equals(imei)) {
            //Use the IMEI number
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }

            //If there is no usable device id, then get the saved uniqueid
            if (imei == null || imei.compareTo("") == 0 || "000000000000000".equals(imei)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A stored id is used only if it is not the all-zero default.
                imei = prefs.getString("uniqueId", "000000000000000");

                if ("000000000000000".equals(imei)) {
                    //Generate a uniqueid based on three partitions.
                    int part1 = (int) Math.round(Math.random() * 10000);
                    // Each part is 0 to 10000 with no padding, so the id length varies, e.g. "RA"
                    // + 12 + 3456 + 789 gives "RA123456789".
                    int part2 = (int) Math.round(Math.random() * 10000);
                    int part3 = (int) Math.round(Math.random() * 10000);

                    //Prepend with RA, Random
                    imei = "RA" + part1 + part2 + part3;

                    //Save value to the shared preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("uniqueId", imei);
                    editor.commit();
                }

            }
        }
        return imei;
    }
}
